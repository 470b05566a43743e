package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game run by the GameCanvas: loaded step by step, then
 * updated, painted and fed with keys until another screen replaces it.
 */
public abstract class Screen {
	/*
	 * Canvas that runs this screen (set by MicroEngine.addScreen)
	 */
	public GameCanvas canvas;

	/**
	 * Run one loading step (1 .. getDuration()).
	 */
	public abstract void setStep(int step);

	/**
	 * Number of loading steps.
	 */
	public abstract int getDuration();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void renderCommands(Graphics g, String left, String right);

	/**
	 * A key was pressed (key mask of GameCanvas).
	 */
	public abstract void onKey(int key);

	public abstract void pause(long currentTime);

	public abstract void resume();

	/**
	 * Free the resources of the screen when it is left.
	 */
	public abstract void unload();

	/**
	 * These sizes work only once canvas is set.
	 */
	public final int getWidth() { return canvas.screenWidth(); }

	public final int getHeight() { return canvas.screenHeight(); }

	public final int screenWidth() { return canvas.screenWidth(); }

	public final int screenHeight() { return canvas.screenHeight(); }
}
