package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in MicroEmulator (no window) and plays it through the
 * canvas, as the phone's keys do.
 */
final class Play {
	/**
	 * Raw key codes as the canvas receives them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static void start() throws Exception {
		start("target/rps.jad");
	}

	static void start(String jad) throws Exception {
		// The system class loader lets the test and the MIDlet share classes, so the static fields
		// read here are the game's own; the memory record store makes each run a first start.
		String[] args = { "--usesystemclassloader", "--rms", "memory", "--quiet", "--propertiesjad", jad,
				"unnamed.RpsMIDlet" };
		org.microemu.app.Headless.main(args);
		// The MIDlet sets the canvas on its own thread; wait at most 200 times 50 ms.
		for (int i = 0; i < 200 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (GameCanvas) get(MicroEngine.class, null, "gameCanvas");
		}
	}

	/** Starts the game for the first time: English, no sound, the main menu. */
	static void startToMenu(String jad) throws Exception {
		start(jad);
		waitPage(5);
		key(FIRE);
		waitPage(6);
		key(SOFT_RIGHT);
		waitPage(1);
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
		// At most 400 times 50 ms, 20 s; a page counts only when nothing loads and no slide plays,
		// then gets 100 ms to settle.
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

	/** A field of the game screen. */
	static Object game(String name) throws Exception {
		return get(GameScreen.class, canvas.ui.game, name);
	}

	static int state() throws Exception {
		return ((Byte) game("state")).intValue();
	}

	static Board board() throws Exception {
		return (Board) game("board");
	}

	/** Waits until the game is in the state, loaded and still. */
	static void waitState(int state) throws Exception {
		// The same wait as waitPage, for a state of the game screen.
		for (int i = 0; i < 400; i++) {
			if (!canvas.playing && canvas.ui.game instanceof GameScreen && state() == state) {
				Thread.sleep(100);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("state " + state + " not reached, " + (canvas.ui.game instanceof GameScreen ? "state " + state() : "menu"));
	}

	/** Graphics that keeps the texts drawn with it. */
	static final class Texts extends Graphics {
		/**
		 * Every drawn text followed by '|', so a menu reads as "One player|Two players|".
		 */
		final StringBuffer drawn = new StringBuffer();

		public void drawString(String s, int x, int y, int anchor) {
			drawn.append(s).append('|');
		}

		public void drawImage(Image img, int x, int y, int anchor) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
		public void setClip(int x, int y, int w, int h) { }
		public void clipRect(int x, int y, int w, int h) { }
		public void setColor(int rgb) { }
		public void setFont(Font font) { }
		public void translate(int x, int y) { }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		/**
		 * A large clip, so drawing that tests against the clip still draws every text.
		 */
		public int getClipWidth() { return 1000; }
		public int getClipHeight() { return 1000; }
	}

	/** The texts that the current screen shows, with its soft keys' texts. */
	static String shows() throws Exception {
		Texts g = new Texts();
		Screen screen = canvas.ui.game;
		if (screen instanceof MenuScreen) {
			// The menu draws its page through a private method, other screens through render.
			Method paint = MenuScreen.class.getDeclaredMethod("paintPanel", new Class[] { Graphics.class });
			paint.setAccessible(true);
			paint.invoke(screen, new Object[] { g });
		} else {
			screen.render(g);
		}
		// The soft key labels come last.
		screen.renderCommands(g, canvas.okLabel, canvas.cancelLabel);
		return g.drawn.toString();
	}

	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		// Gives the canvas thread time to handle the key.
		Thread.sleep(150);
		// let a slide that the key started end
		for (int i = 0; i < 20 && ((Integer) get(MenuScreen.class, null, "transitionMode")).intValue() > 2; i++) Thread.sleep(50);
	}
}
