package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The meeting of two pieces: the attacker jumps to the defender's cell, then
 * the fight is shown, and the listener is told when it is over.
 */
public final class Clash {
	// Fight animations: the winner's colour, then winner and loser type
	public static Sprite blueRsSprite, bluePrSprite, blueSpSprite;
	public static Sprite redRsSprite, redPrSprite, redSpSprite;
	// Ties, by type
	public static Sprite tieRSprite, tiePSprite, tieSSprite;
	public static Sprite winnerSprite;
	public static Sprite trapSprite;

	public GameScreen listener;

	// 0: won fight, 1: tie, 2: trap, 3: flag, 4: move into an empty cell
	public byte kind;
	public Piece attacker;
	public Piece defender;

	// 0: the attacker jumps, 1: the fight is shown, 2: over
	public byte phase;

	// The animation painted now
	public Sprite sprite;

	private boolean flipped;

	public Clash(byte kind, Piece attacker, Piece defender) {
		this.kind = kind;
		this.attacker = attacker;
		this.defender = defender;
		listener = null;
		start();
	}

	public final void start() {
		phase = 0;
		sprite = null;
		// Kind 4 is a step into an empty cell, so its defender is hidden; every other kind keeps
		// the defender visible during the jump.
		defender.visible = kind != 4;
		attacker.startMove(defender.position);
		// Only the plain step sounds at once; the other kinds play their effect when the fight
		// starts.
		if (kind == 4) DeviceControl.playEffect(9, 1);
	}

	/**
	 * The board was turned: the pieces of the clash turn with it.
	 */
	public final void toggleFlipped() {
		attacker.toggleFlipped();
		defender.toggleFlipped();
	}

	public final void update(long elapsed) {
		switch (phase) {
			case 0:
				attacker.update(elapsed);
				// The fight waits until the jump has reached 100.
				if (attacker.getProgress() < 100) return;
				phase = 1;
				Piece winner = attacker;
				int effect = -1;
				switch (kind) {
					case 0:
						// An outcome of 2 means the second piece wins; any other outcome leaves
						// the attacker as the winner.
						if (GameScreen.battleOutcome(attacker, defender) == 2) winner = defender;
						switch (winner.type) {
							case 1: sprite = winner.side == 0 ? blueRsSprite : redRsSprite; break;
							case 2: sprite = winner.side == 0 ? bluePrSprite : redPrSprite; break;
							default: sprite = winner.side == 0 ? blueSpSprite : redSpSprite; break;
						}
						// Won fights use effects 0..2 for winner types 1..3; ties use 3..5 and the
						// trap uses 6.
						effect = winner.type - 1;
						break;
					case 1:
						sprite = attacker.type == 1 ? tieRSprite : attacker.type == 2 ? tiePSprite : tieSSprite;
						effect = attacker.type + 2;
						break;
					case 2:
						sprite = trapSprite;
						effect = 6;
						break;
					case 3:
						sprite = winnerSprite;
						// The flag animation has one row per side.
						sprite.setRow(attacker.side);
						break;
				}
				// Kind 4 sets no sprite, so the clash ends here and never enters phase 1.
				if (sprite == null) {
					finish();
					return;
				}
				sprite.setFrame(0);
				if (effect != -1) DeviceControl.playEffect(effect, 1);
				return;
			case 1:
				int last = sprite.frame;
				sprite.updateAnimation();
				// The fight ends when the animation wraps from its last column back to frame 0, so
				// one full pass is shown.
				if (last == sprite.columns - 1 && sprite.frame == 0) finish();
				return;
		}
	}

	private void finish() {
		phase = 2;
		if (listener != null) listener.onClashEvent(new TaggedValue((byte) 0, this));
	}

	/**
	 * Paint the shadows of the clash's pieces.
	 *
	 * @param g Graphics for painting.
	 * @param flipped Is the board turned?
	 */
	public final void paint(Graphics g, boolean flipped) {
		// paintLayer reads this value, so paint has to run before it in each frame.
		this.flipped = flipped;
		// The pieces are painted only while the attacker jumps; from phase 1 on, paintLayer paints
		// the fight.
		if (phase != 0) return;
		attacker.paint(g);
		defender.paint(g);
	}

	/**
	 * Paint the fight in the defender's cell.
	 *
	 * @param g Graphics for painting.
	 * @param layer Side whose view is painted.
	 */
	public final void paintLayer(Graphics g, byte layer) {
		if (sprite == null || phase != 1) return;
		int x = flipped ? 6 - defender.position.x : defender.position.x;
		// Both branches give the bottom edge of the cell, because the sprite is anchored at its
		// bottom. On the 6-row board a flipped row is 5 - y plus 1, so y = 0 gives 6.
		int y = flipped ? 6 - defender.position.y : defender.position.y + 1;
		sprite.paint(g, x * GameScreen.cellSize + GameScreen.cellSize / 2, y * GameScreen.cellSize, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
