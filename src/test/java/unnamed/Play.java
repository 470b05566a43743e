package unnamed;

import java.lang.reflect.Field;

/**
 * Starts the game in MicroEmulator (no window) and plays it through the
 * canvas, as the phone's keys do.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static void start(String... properties) throws Exception {
		String[] args = { "--usesystemclassloader", "--rms", "memory", "--quiet", "--propertiesjad", "target/rps.jad",
				"unnamed.RpsMIDlet" };
		org.microemu.app.Headless.main(args);
		for (int i = 0; i < 200 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (GameCanvas) get(MicroEngine.class, null, "gameCanvas");
		}
	}

	static Object get(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int page() throws Exception {
		return ((Integer) get(MenuScreen.class, null, "currentPage")).intValue();
	}

	static int item() throws Exception {
		return ((Integer) get(MenuScreen.class, null, "currentItem")).intValue();
	}

	/** Waits until the menu shows the page, still and loaded. */
	static void waitPage(int page) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (!canvas.playing && canvas.ui.game instanceof MenuScreen && page() == page
					&& ((Integer) get(MenuScreen.class, null, "transitionMode")).intValue() == 0) {
				Thread.sleep(100);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("page " + page + " not shown, page " + page());
	}

	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		Thread.sleep(150);
	}
}
