package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: runs the update loop, paints the game or the playback scene
 * and queues key events.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	private Screen	     game;

	/*
	 * OK / Cancel commands
	 */
	public Command		 okCommand;
	public Command		 cancelCommand;

	/*
	 * OK / Cancel labels
	 */
	public String		 okLabel;
	public String 	     cancelLabel;

	/*
	 * Playback variables
	 */
	public boolean		 playing;
	public int   		 animStep;
	public ScreenPainter scene;
	public boolean       finished;

	/*
	 * Full screen mode
	 */
	public boolean fullScreen;

	/*
	 * User interface
	 */
	public GameContext ui;
	public Image	 buffer; // offscreen buffer, if set

	/*
	 * Task state
	 */
	public volatile boolean quit;
	public volatile boolean paused;

	/*
	 * MIDlet actions
	 */
	public int		 keyState;     // current key pressed state
	public Vector    pendingKeys;  // event queue


	/**
	 * kind uses the same codes as keyEvent().
	 */
	private static final class KeyEvent {
		public int key;      // key mask
		public byte kind;    // 0:pressed 1:released 2:rep

		KeyEvent (int key, byte kind) {
			this.key = key;
			this.kind = kind;
		}
	}

	/**
	 * Constructor
	 */
	public GameCanvas() {
		super();

		ui = new GameContext(this);
		game = null;
		okCommand = null;
		cancelCommand = null;
		okLabel = null;
		cancelLabel = null;

		playing = false;
		animStep = 0;
		scene = null;
		finished = false;
		fullScreen = false;
		buffer = null;

		quit = false;
		paused = false;

		keyState = 0;
		pendingKeys = new Vector();

		buffer = null;
	}


	/**
	 * Set screen mode
	 *
	 * @param newFullScreen Is the screen mode full screen mode.
	 * @return false if the screen mode was already set.
	 */
	public final boolean setFullScreen(boolean newFullScreen) {
		// setFullScreenMode is only called when the mode actually changes.
		if (fullScreen != newFullScreen) {
			setFullScreenMode(newFullScreen);
			fullScreen = newFullScreen;
			return true;
		} else
			return false;
	}

	/**
	 * Screen width
	 *
	 * @return Width of the screen
	 */
	public final int screenWidth() { return getWidth(); }

	/**
	 * Screen height
	 *
	 * @return Height of the screen
	 */
	public final int screenHeight() { return getHeight(); }

	/**
	 * Set current scene
	 *
	 * @param newScene New scene to be played.
	 */
	public final void setScene(ScreenPainter newScene) {
		scene = newScene;
		// newScene must not be null; the canvas attaches itself to the scene.
		scene.screen = this;
	}

	/**
	 * Draw screen (through the buffer if one is set)
	 *
	 * @param g Graphics to be drawn
	 */
	public final void paint(Graphics g) {
		// Buffered or not?
		Graphics G = (buffer == null) ? g : buffer.getGraphics();

		// During playback only the scene is drawn; the game screen and its command labels are not.
		if (playing) {
			// Playback scene
			if (scene != null) scene.paint(G, animStep, ui.game.getDuration());
		} else {
			if (game != null) {
				game.render(G);
				game.renderCommands(G, okLabel, cancelLabel);
			}
		}

		if (buffer != null) g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Thread loop (updates the current scene)
	 */
	public final void run() {
		while (!quit) {
			try {
				if (!paused) {
					if (playing) {
						// PLAYBACK ANIMATION

						// Keep reference up to date
						ui.unloadLeft();
						game = ui.game;

						// We will run one complete step
						animStep++;
						game.setStep(animStep);

						if (animStep >= game.getDuration()) {
							// Animation complete
							finished = true;
							playing = false;
							animStep = 0;

							// Keys pressed during playback are discarded rather than handled
							// afterwards.
							pendingKeys.removeAllElements();
						}

						if (scene != null) {
							scene.update();

							// Queued keys are dropped while playing
							if (playing) {
								pendingKeys.removeAllElements();
							}
						}

					} else if (game != null) {
						// STATIC SCREEN

						game.update();

						if (!playing) {
							// ***** USER INTERFACE (at keypress) *****

							int count = pendingKeys.size(); // keys queued meanwhile wait for the next frame
							for (int i = 0; i < count; i++) {
								KeyEvent e = (KeyEvent) pendingKeys.elementAt(i);

								switch (e.kind) {
									case 0: {
										// Pressed
										game.onKey(e.key);
									} break;
									case 1: {
										// Released
										// Nothing for now
									} break;
									case 2: {
										// Repeated
										// Nothing for now
									} break;
								}
							}

							for (int i = 0; i < count; i++) pendingKeys.removeElementAt(0);
						}
					}

					// ***** REPAINTING *****
					repaint();
				}
			} catch (Exception e) { e.printStackTrace(); }

			// Sleep after frame, except during playback
			if (!playing) {
				try { Thread.sleep(25); } catch (InterruptedException e) { }
			}
		}
	}


	/**
	 * Request quit. This thread will quit as soon as possible
	 */
	public final void requestQuit() { quit = true; }


	/**
	 * Start playback.
	 */
	public final void startPlayback() {
		playing = true;
	  	// Clear the flag and the held keys so the previous state does not carry into this
	  	// playback.
	  	finished = false;	// clear flag before animation

  		keyState = 0;
	}

	/**
	 * When the canvas is hidden, pause the game.
	 */
	public final void hideNotify() { if (!quit) pause(System.currentTimeMillis()); }


	/**
	 * When the canvas is shown again, resume the game.
	 */
	public final void showNotify() { if (!quit) resume(); }

	/**
	 * A suggestion that this MIDlet should enter the paused state.
	 *
	 * @param currentTime Time in the moment of pause.
	 */
	public final void pause(long currentTime) {
		// Pause requests during playback are ignored, so hiding the canvas mid-playback does not
		// pause it.
		if (paused || playing) return;

		if (game != null) game.pause(currentTime);
		paused = true;
	}


	/**
	 * A suggestion that this MIDlet should enter the resumed state.
	 */
	private void resume() {
		if (!paused || playing) return;

		if (game != null) game.resume();
		paused = false;

		// Clear current key state sum
		keyState = 0;
	}

	/**
	 * Each known key code maps to its own single bit, so masks can be ORed into keyState. Unknown
	 * codes give 0 and are still queued with mask 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		// Keys
		int key = 0;

		switch (keyCode) {
			case -99998:              key =      32; break;
			case -12:                 key =     512; break;
			case -11:                 key =     256; break;
			case -10:                 key =     128; break;
			case -8:                  key =      64; break;
			case -7:                  key =    2048; break;
			case -6:                  key =    1024; break;
			case -5:                  key =      16; break;
			case -4:                  key =       8; break;
			case -3:                  key =       4; break;
			case -2:                  key =       2; break;
			case -1:                  key =       1; break;
			case Canvas.KEY_POUND:    key = 4194304; break;
			case Canvas.KEY_STAR:    	key = 8388608; break;
			case Canvas.KEY_NUM0:     key =    4096; break;
			case Canvas.KEY_NUM1:    	key =    8192; break;
			case Canvas.KEY_NUM2:    	key =   16384; break;
			case Canvas.KEY_NUM3:    	key =   32768; break;
			case Canvas.KEY_NUM4:    	key =   65536; break;
			case Canvas.KEY_NUM5:    	key =  131072; break;
			case Canvas.KEY_NUM6:    	key =  262144; break;
			case Canvas.KEY_NUM7:    	key =  524288; break;
			case Canvas.KEY_NUM8:    	key = 1048576; break;
			case Canvas.KEY_NUM9:    	key = 2097152; break;
		}

		return key;
	}

	/**
	 * Handle keyPressed(), keyReleased() and keyRepeated().
	 *
	 * @param key ID of the pressed, released or repeated key.
	 * @param kind 0: key pressed, 1: key released, 2: key repeated.
	 */
	private final void keyEvent(int key, byte kind) {
		int mask = keyCodeToMask(key);

		switch (kind) {
			case 0: {
				// While paused, nothing is queued and keyState is not changed.
				if (paused) return; // no feedback while paused

				keyState |= mask;	// bitmask/bitflag cumulative state
				pendingKeys.addElement(new KeyEvent(mask, kind));
			} break;

			case 1: {
				if (paused) return; // no feedback while paused

				keyState &= ~mask;
				pendingKeys.addElement(new KeyEvent(mask, kind));
			} break;

			case 2: {
				if (paused) return; // no feedback while paused

				pendingKeys.addElement(new KeyEvent(mask, kind));
			} break;
		}
	}


	/**
	 * Key pressed.
	 *
	 * @param key ID of the keypress.
	 */
	public final void keyPressed (int key) { keyEvent(key, (byte) 0);	}


	/**
	 * Key released.
	 *
	 * @param key ID of the key release.
	 */
	public final void keyReleased(int key) { keyEvent(key, (byte) 1); }


	/**
	 * Key repeated.
	 *
	 * @param key ID of the key being pressed down.
	 */
	public final void keyRepeated(int key) {
		keyEvent(key, (byte) 2);
	}


	/**
	 * Called when the pointer is pressed on touch screen.
	 *
	 * @param posX X coordinate where the pointer was pressed.
	 * @param posY Y coordinate where the pointer was pressed.
	 */
	public final void pointerPressed(int posX, int posY) {
		if (paused) return; // no feedback while paused
	}


	/**
	 * Called when the pointer is released from touch screen.
	 *
	 * @param posX X coordinate where the pointer was released.
	 * @param posY Y coordinate where the pointer was released.
	 */
	public final void pointerReleased(int posX, int posY) {
		if (paused) return; // no feedback while paused
	}


	/**
	 * Called when the pointer is dragged on the touch screen.
	 *
	 * @param posX New X coordinate of the pointer.
	 * @param posY New Y coordinate of the pointer.
	 */
	public final void pointerDragged(int posX, int posY) {
		if (paused) return; // no feedback while paused
	}

	/**
	 * Set texts to the left / center buttons
	 *
	 * @param newOkLabel Title of the OK button.
	 * @param newCancelLabel Title of the Cancel button.
	 */
	public final void setTexts(String newOkLabel, String newCancelLabel) {
		// Null labels become empty strings, so renderCommands always gets non-null text.
		if (newOkLabel == null)   newOkLabel = "";
		if (newCancelLabel == null) newCancelLabel = "";

		okLabel = newOkLabel;
		cancelLabel = newCancelLabel;
	}

	/**
	 * When a command was pressed, forward it to the game as a key mask.
	 *
	 * @param c Command pressed.
	 * @param d Screen displaying the command.
	 */
	public final void commandAction(Command c, Displayable d) {
		// OK and Cancel reach the game as masks 1024 and 2048, the same masks as key codes -6 and
		// -7.
		if (c.equals(okCommand)) {
			game.onKey(1024);
		}

		if (c.equals(cancelCommand)) {
			game.onKey(2048);
		}
	}
}
