package unnamed;

import java.util.Hashtable;

/**
 * Screens of the game by id, and the one that the canvas runs.
 */
public final class GameContext {
	private GameCanvas canvas;
	private Hashtable screens;

	/*
	 * Screen shown now, and the one that the canvas loads and runs
	 */
	public Screen current;
	public Screen game;

	/*
	 * Screen left by a switch, unloaded when the canvas begins loading the new one
	 */
	private Screen left;

	public GameContext(GameCanvas canvas) {
		this.canvas = canvas;
		screens = new Hashtable();
		current = null;
		game = null;
	}

	public final void addScreen(int id, Screen screen) {
		// Ids are boxed as Hashtable keys; adding an id again replaces its screen.
		screens.put(new Integer(id), screen);
	}

	/**
	 * Leave the current screen and load the screen with the given id,
	 * step by step behind the loading painter. The screen left is unloaded
	 * by the canvas loop, after the step that asked for the switch.
	 *
	 * @param id Id of the new screen.
	 */
	public final void switchTo(int id) {
		Screen next = (Screen) screens.get(new Integer(id));
		// An unknown id leaves everything as it was.
		if (next == null) return;
		// If a second switch comes before the unload, the screen first left is still the one
		// unloaded, not the one passed through.
		if (left == null) left = current;
		current = next;
		game = next;
		canvas.startPlayback();
	}

	/**
	 * Unload the screen left by the last switch, if any.
	 */
	public final void unloadLeft() {
		Screen screen = left;
		// The field is cleared before unloading, so each screen is unloaded once.
		left = null;
		if (screen != null) screen.unload();
	}
}
