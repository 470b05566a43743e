package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
	private Sprite   sprite;
	private Point    position;
	private byte	 direction;

	public boolean   running;

	/**
	 * Constructor
	 *
	 * @param sprite Sprite to be used.
	 */
	public SpriteAnimation(Sprite sprite) {
		this.sprite = sprite;
		position = new Point();
		running = false;
	}

	/**
	 * Set the position of the animation
	 *
	 * @param newPos New position.
	 */
	public final void setPosition(Point newPos) { position = newPos.copy();	}

	/**
	 * Start animation.
	 *
	 * @param newDirection Direction (0 - back, 1 - forward).
	 */
	public final void start(byte newDirection) {
		direction = newDirection;
		running = true;
	}

	/**
	 * Do one step in the animation.
	 */
	public final void step() {
		// It moves one frame toward the first or last frame and stops there instead of wrapping.
		// running only clears on the call after the end frame is reached.
		if (direction == 0) {
			if (sprite.frame != 0) sprite.prevFrame();
			else running = false;
		} else {
			if (sprite.frame != (sprite.columns - 1)) sprite.nextFrame();
			else running = false;
		}
	}

	/**
	 * Paint the animation
	 */
	public final void paint(Graphics g) {
		// The frame is centred on the stored position.
		sprite.paint(g, position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
