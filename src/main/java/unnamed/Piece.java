package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece {
	// Common images for all pieces
	public static Image pieceImage = null;
	public static Image selectorImage = null;
	public static Image hintImage = null;

	// The side that owns this piece
	public byte side;

	// The type of the piece
	public byte type;

	// Where is the piece currently?
	public Point position;

	// Sprite used for piece body
	private Sprite body;

	// Sprite used for piece selector
	private Sprite selector;

	// Animation variables.
	private	byte	 animState;
	private int 	 animTime;
	private Point	 moveDelta;

	// Is the piece idle?
	public boolean idle;

	// Hint management
	private Sprite hintSprite;
	private int hintFrame;

	// Is the piece moved?
	public boolean moved;

	// Is this piece visible?
	public boolean visible;

	// Flipped state
	private boolean flipped;
	private boolean flipView;

	// Special mode - always show hints
	public static boolean forceOverlay = false;
	public static boolean hintsOff = false;

	/**
	 * Constructor
	 *
	 * @param side Side of the new piece.
	 * @param type Type of the new piece.
	 */
	public Piece(byte side, byte type) {
		// pieceImage, selectorImage and hintImage must be loaded first, because Sprite reads the
		// image size.
		animState = 0;
		this.side = side;
		this.type = type;

		// Create graphics
		body = new Sprite(pieceImage, 3, 5, null);
		selector = new Sprite(selectorImage, 1, 1, null);

		// Hint system setup
		hintSprite = new Sprite(hintImage, 3, 6, null);
		// hintFrame is only set for types 1 to 3; other types keep 0.
		switch (this.type) {
			case 1:
				hintFrame = 2; break;
			case 2:
				hintFrame = 4; break;
			case 3:
				hintFrame = 0; break;
		}

		position = new Point();
		moveDelta = new Point();

		idle = true;
		moved = false;
		visible = true;
		flipped = false;
		flipView = false;
	}

	/*
	 * Copy constructor
	 */
	public Piece(Piece other) {
  	// Sprites and points are copied, so the copy animates and moves independently. The images stay
  	// shared through Sprite's copy.
  	animState = other.animState;
  	side = other.side;
  	type = other.type;
  	body = new Sprite(other.body);
  	hintSprite = new Sprite(other.hintSprite);
  	selector = new Sprite(other.selector);
  	hintFrame = other.hintFrame;
  	animTime = other.animTime;
  	position = new Point(other.position);
	  moveDelta = new Point(other.moveDelta);
  	idle = other.idle;
  	moved = other.moved;
  	visible = other.visible;
  	flipped = other.flipped;
  	flipView = other.flipView;
	}

	public void setViewFlipped(boolean viewFlipped) {
		flipView = viewFlipped; updateFrames();
	}

	private void updateFrames() {
		// When flipView matches flipped, types 5 and 4 use row 4, and others use row 2*side.
		// Otherwise row 2*side+1 is used, so side must be 0 or 1 to stay within the 5 rows.
		if ((flipView && flipped) || (!flipView && !flipped)) {
			if (type == 5) {
				body.setRow(4);
				body.setFrame(side);
			} else if (type == 4) {
				body.setRow(4);
				body.setFrame(2);
			} else {
				body.setRow(2 * side);
				body.setFrame(0);
			}
		} else {
			body.setRow(2 * side + 1);
			body.setFrame(0);
		}
	}

	public void toggleFlipped() {
		flipped = !flipped;
		updateFrames();
	}

	/**
	 * Change piece type.
	 *
	 * @param type New piece type.
	 */
	public void setType(byte type) {
		// Types 4 and 5 force idle; hintFrame keeps its old value for them.
		this.type = type;
		switch (this.type) {
			case 1:
				hintFrame = 2; break;
			case 2:
				hintFrame = 4; break;
			case 3:
				hintFrame = 0; break;
			case 4:
			case 5:
				idle = true;
				break;
		}

		updateFrames();
	}

	/**
	 * Set the new position for the piece.
	 *
	 * @param pos Position of the piece on the board.
	 */
	public final void setPosition(Point pos) { position = pos.copy(); }


	/**
	 * Get the animation progress
	 *
	 * @return The current progress of the animation (0 - 100)
	 */
	public final int getProgress() { return animTime / 10; }

	/**
	 * Update the animation.
	 *
	 * @param timeDelta Elapsed time.
	 */
	public final void update(long timeDelta) {
		switch (animState)
		{
			case 0: // Idle
				break;
			case 1: // Moving
				// Frames go 0 below 150 ms, 1 up to 300, 2 up to 700, 1 up to 850, then 0. Time is
				// clamped at 1000, which ends the move.
				animTime += timeDelta;
				int frame;

				// Update body frame
				// Order: 0, 1, 2, 1, 0
				if (animTime < 150) frame = 0;
				else if (animTime < 300) frame = 1;
				else if (animTime < 700) frame = 2;
				else if (animTime < 850) frame = 1;
				else frame = 0;
				body.setFrame(frame);
				hintSprite.setFrame(frame);

				if (animTime >= 1000)
				{
					animTime = 1000;
					animState = 0;
				}
				break;
		}
	}

	/**
	 * Start a move.
	 *
	 * @param newPos New position of the piece on the board.
	 */
	public final void startMove(Point newPos) {
		// The delta is in pixels, e.g. one column right with a cell size of 20 gives x = 20.
		moveDelta.x = (newPos.x - position.x) * GameScreen.cellSize;
		moveDelta.y = (newPos.y - position.y) * GameScreen.cellSize;
		animTime = 0;
		animState = 1;
	}

	/**
	 * Paint selector.
	 *
	 * @param g Graphics for painting.
	 */
	public final void paint(Graphics g) {
		if (!visible) return;

		Point corner;

		if (!flipped) {
			corner = new Point(
		 		position.x * GameScreen.cellSize + GameScreen.cellSize / 2,
		 		(position.y + 1) * GameScreen.cellSize
	 		);

			if (animState == 1) {
				// Linear slide: at animTime 500 the piece is halfway along moveDelta.
				corner.x += animTime * moveDelta.x / 1000;
				corner.y += animTime * moveDelta.y / 1000;
			}
		} else {
			// Flipped mirrors both axes, x to 6-x and y to 5-y; (6 - y) * cellSize is the bottom
			// edge of the mirrored row. Deltas are therefore subtracted.
			corner = new Point(
		 		(7 - position.x - 1) * GameScreen.cellSize + GameScreen.cellSize / 2,
		 		(6 - position.y) * GameScreen.cellSize
	 		);

			if (animState == 1) {
				corner.x -= animTime * moveDelta.x / 1000;
				corner.y -= animTime * moveDelta.y / 1000;
			}
		}

		// Draw focus square
		selector.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Paint piece in the correct layer.
	 *
	 * @param g Graphics for painting.
	 * @param layer Depth layer to be painted.
	 */
	public final void paintLayer(Graphics g, byte layer) {
		if (!visible) return;

		Point corner;

		if (!flipped) {
			corner = new Point(
	 			position.x * GameScreen.cellSize + GameScreen.cellSize / 2,
	 			(position.y + 1) * GameScreen.cellSize
			);
		} else {
			corner = new Point(
	 			(7 - position.x - 1) * GameScreen.cellSize + GameScreen.cellSize / 2,
	 			(6 - position.y) * GameScreen.cellSize
			);
		}

		if (animState == 1) {
			if (!flipped) {
				corner.x += animTime * moveDelta.x / 1000;
				corner.y += animTime * moveDelta.y / 1000;
			} else {
				corner.x -= animTime * moveDelta.x / 1000;
				corner.y -= animTime * moveDelta.y / 1000;
			}

			// Jump arc: highest at the middle of the move
			int deltaT = (int) (2 * Math.abs(animTime - 500));
			int deltaY = 1000 - (deltaT * deltaT) / 1000;
			corner.y -= deltaY * GameScreen.cellSize / 2 / 1000;
		}

		if (layer == side) {
			// Draw normally
			switch (type) {
				case 0: {
					body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
				} break;
				// Row and frame are set again here because the other-layer branch below overwrites
				// them for types 4 and 5.
				case 4: {
					body.setRow(4);
					body.setFrame(2);
					body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
				} break;
				case 5: {
					body.setRow(4);
					body.setFrame(side);
					body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
				} break;
				default: {
					if (!idle && !hintsOff) {
						// Piece is in action: hint first, body on top
						hintSprite.setRow(hintFrame + 1);
						hintSprite.paint(g, corner.x - body.frameWidth / 2, corner.y - body.frameHeight, Graphics.TOP | Graphics.LEFT);
						body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
						hintSprite.setRow(hintFrame);
						hintSprite.paint(g, corner.x - body.frameWidth / 2, corner.y - body.frameHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			// Other layer
			if ((!idle && type != 4 && !hintsOff) || forceOverlay) {
				// Hints are on
				body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);

				if (type != 5 && type != 4) {
					hintSprite.setRow(hintFrame);
					hintSprite.paint(g, corner.x - body.frameWidth / 2, corner.y - body.frameHeight, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Hints are not interesting
				if (type == 5 || type == 4) {
					// This overwrites what updateFrames set, so the own-layer branch must restore
					// it.
					body.setFrame(0);
				}
				if ((flipView && flipped) || (!flipView && !flipped)) {
					body.setRow(2 * side);
				} else {
					body.setRow(2 * side + 1);
				}
				body.paint(g, corner.x, corner.y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
}
