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

	public GameContext(GameCanvas canvas) {
		this.canvas = canvas;
		screens = new Hashtable();
		current = null;
		game = null;
	}

	public final void addScreen(int id, Screen screen) {
		screens.put(new Integer(id), screen);
	}

	/**
	 * Leave the current screen and load the screen with the given id,
	 * step by step behind the loading painter.
	 *
	 * @param id Id of the new screen.
	 */
	public final void switchTo(int id) {
		Screen next = (Screen) screens.get(new Integer(id));
		if (next == null) return;
		if (current != null) current.unload();
		current = next;
		game = next;
		canvas.startPlayback();
	}
}
