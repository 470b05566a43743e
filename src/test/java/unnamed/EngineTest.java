/*
 * Checks that the engine switches between screens and that a game canvas can run before it has a
 * screen. Probe records, in order, each step it is asked to load, each key it receives and its
 * unload, so whole call sequences can be compared as one string. waitLoaded polls the shared
 * canvas until it has stopped playing a switch and holds the wanted screen. The fresh-canvas test
 * runs a separate GameCanvas loop on its own thread, while the switch test drives the canvas that
 * Play started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
	// A screen that records what the engine asks of it
	static final class Probe extends Screen {
		/**
		 * Vector's toString gives "[a, b]", which the assertions compare against.
		 */
		final Vector calls = new Vector();

		public void setStep(int step) { calls.addElement("step" + step); }
		/**
		 * The switch test expects setStep calls for 1 through 4, matching this duration of 4.
		 */
		public int getDuration() { return 4; }
		public void update() { }
		public void render(Graphics g) { }
		public void renderCommands(Graphics g, String left, String right) { }
		public void onKey(int key) { calls.addElement("key" + key); }
		public void pause(long time) { }
		public void resume() { }
		public void unload() { calls.addElement("unload"); }
	}

	private static void waitLoaded(Screen screen) throws Exception {
		// Gives up after 100 polls of 50 ms, about five seconds, without failing, so a screen that
		// never loads shows up as a failed assertion afterwards; the extra 100 ms lets the first
		// frames settle.
		for (int i = 0; i < 100 && (Play.canvas.playing || Play.canvas.ui.game != screen); i++) Thread.sleep(50);
		Thread.sleep(100);
	}

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
		Play.waitPage(5);
	}

	@Test
	public void beforeItsFirstScreenTheCanvasIdlesAndPauses() throws Exception {
		GameCanvas fresh = new GameCanvas();
		fresh.hideNotify();
		assertTrue(fresh.paused);
		fresh.showNotify();
		assertFalse(fresh.paused);
		// The loop's thread prints any exception to stderr, so stderr is captured to check that no
		// NullPointerException appears while there is no screen.
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			Thread loop = new Thread(fresh);
			loop.start();
			Thread.sleep(200);
			// The loop ends after requestQuit, which is what lets join return.
			fresh.requestQuit();
			loop.join();
		} finally {
			// Restored in finally so a failure here does not leave stderr redirected for later
			// tests.
			System.setErr(stderr);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("NullPointerException") < 0);
	}

	@Test
	public void switchLoadsEveryStepThenKeysReachTheScreen() throws Exception {
		Probe first = new Probe();
		Probe second = new Probe();
		MicroEngine.addScreen(8, first);
		MicroEngine.addScreen(9, second);

		MicroEngine.setStartScreen(8);
		waitLoaded(first);
		Play.key(Play.FIRE);
		Play.key(Play.SOFT_RIGHT);
		Play.key(Play.LEFT);
		// The raw codes FIRE -5, SOFT_RIGHT -7 and LEFT -3 reach onKey as 16, 2048 and 4, after
		// all four steps were loaded.
		assertEquals("[step1, step2, step3, step4, key16, key2048, key4]", first.calls.toString());

		MicroEngine.setStartScreen(9);
		waitLoaded(second);
		// By the time the second screen is loaded, the first screen has been unloaded.
		assertTrue(first.calls.lastElement().equals("unload"));
		assertEquals("[step1, step2, step3, step4]", second.calls.toString());
		assertTrue(Play.canvas.ui.current == second);
	}
}
