package unnamed;

import java.util.Vector;

/**
 * The computer opponent. It moves by the rules of a player and sees what a
 * player sees: an enemy's type only once that piece has fought.
 *
 * Level 0 sets its flag and trap anywhere and makes any legal move.
 * Level 1 hides its flag in its back row with the trap beside it, and weighs
 * each move: it takes known pieces that it beats, and leaves known pieces
 * that beat it and the known trap alone.
 * Level 2 puts the trap in front of its flag, keeps the flag's guards at home,
 * prefers to attack enemies that have moved (they are neither flag nor trap)
 * and does not step next to a known enemy that beats it.
 */
public final class Duel {
	/**
	 * A place at the board: the side that sits there, who plays it
	 * (0: player, 1: computer) and where its cursor is.
	 */
	public static final class Seat {
		public byte side;
		public byte kind;
		public Point position;
	}

	public GameScreen listener;

	// Level of play, 0..2
	public byte level;

	// The chosen move
	public Point from;
	public Point to;

	private Seat seat;
	private byte seatIndex;
	private Board board;

	public Duel(Seat seat, byte seatIndex, byte level, Board board) {
		this.seat = seat;
		this.seatIndex = seatIndex;
		this.level = level;
		this.board = board;
		listener = null;
		from = new Point();
		to = new Point();
	}

	/**
	 * Set up the army: flag, trap, four of type 2, four of type 1, the rest 3.
	 */
	public final void setUpArmy() {
		Vector own = board.collect(seat.side);
		// The back row is row 5 for seat 0 and row 0 for seat 1.
		int back = seatIndex == 0 ? 5 : 0;
		Piece flag = null;
		if (level > 0) {
			Vector row = new Vector();
			for (int i = 0; i < own.size(); i++)
				if (((Piece) own.elementAt(i)).position.y == back) row.addElement(own.elementAt(i));
			// Levels 1 and 2 pick the flag only from own pieces on the back row.
			flag = (Piece) row.elementAt(RandomSource.nextInt(row.size()));
		} else {
			flag = (Piece) own.elementAt(RandomSource.nextInt(own.size()));
		}
		flag.setType((byte) 5);
		own.removeElement(flag);

		Piece trap = null;
		if (level == 2) {
			// Takes the cell one row in front of the flag and relies on an own piece standing
			// there.
			trap = board.pieceAt(flag.position.x, seatIndex == 0 ? back - 1 : back + 1);
		} else if (level == 1) {
			// Takes the cell left of the flag, or column 1 when the flag is in column 0.
			trap = board.pieceAt(flag.position.x > 0 ? flag.position.x - 1 : 1, back);
		} else {
			trap = (Piece) own.elementAt(RandomSource.nextInt(own.size()));
		}
		trap.setType((byte) 4);
		own.removeElement(trap);

		// After flag and trap, the first four picks become type 2, the next four type 1 and the
		// rest type 3. With 14 pieces that gives 1 + 1 + 4 + 4 + 4.
		for (int n = 0; own.size() > 0; n++) {
			Piece p = (Piece) own.elementAt(RandomSource.nextInt(own.size()));
			p.setType(n < 4 ? (byte) 2 : n < 8 ? (byte) 1 : (byte) 3);
			own.removeElement(p);
		}
	}

	/**
	 * Every legal move of the side: one step into an empty cell or an enemy.
	 */
	public final Vector moves() {
		Vector result = new Vector();
		Vector own = board.collect(seat.side);
		for (int i = 0; i < own.size(); i++) {
			Piece p = (Piece) own.elementAt(i);
			// Trap (4) and flag (5) never move.
			if (p.type == 4 || p.type == 5) continue;
			for (int d = 0; d < 4; d++) {
				Point to = neighbour(p.position, d);
				if (to == null) continue;
				Piece q = board.pieceAt(to);
				// Cells held by own pieces are never targets. The start is copied so the move
				// keeps its cell if the piece later moves.
				if (q == null || q.side != seat.side) result.addElement(new Move(p.position.copy(), to));
			}
		}
		return result;
	}

	/**
	 * Choose the move of this turn and tell the listener.
	 */
	public final void chooseMove() {
		Vector candidates = moves();
		// With no legal move the listener is not told.
		if (candidates.size() == 0) return;
		Move best = null;
		int bestScore = Integer.MIN_VALUE;
		for (int i = 0; i < candidates.size(); i++) {
			Move move = (Move) candidates.elementAt(i);
			int score = level == 0 ? 0 : score(move);
			// At level 0 the random term alone decides; above it, a small random term only
			// separates close scores.
			score += RandomSource.nextInt(level == 0 ? 100 : 4);
			if (score > bestScore) {
				bestScore = score;
				best = move;
			}
		}
		// Copies are taken so from and to don't share points with the candidate list.
		from = best.from.copy();
		to = best.to.copy();
		if (listener != null) listener.markReady();
	}

	// What a move risks and wins, from what the board shows
	private int score(Move move) {
		Piece mine = board.pieceAt(move.from);
		Piece target = board.pieceAt(move.to);
		int score = 0;
		// Forward is -1 for seat 0, whose back row is 5, and +1 for seat 1.
		int forward = seatIndex == 0 ? -1 : 1;
		if (target == null) {
			if (move.to.y - move.from.y == forward) score += 2;
		} else if (!target.idle) {
			// A known trap scores below any other move, so it is picked only when nothing else is
			// legal.
			if (target.type == 4) return -1000;
			byte outcome = GameScreen.battleOutcome(mine, target);
			score += outcome == 1 ? 50 : outcome == 2 ? -50 : 0;
		} else {
			// An unknown enemy scores 8. At level 2 it scores 15 if it has moved, since it can be
			// neither flag nor trap.
			score += level == 2 && target.moved ? 15 : 8;
		}
		if (level == 2) {
			// Moving a guard away from the own flag costs 10.
			if (guardsFlag(move.from)) score -= 10;
			for (int d = 0; d < 4; d++) {
				Point p = neighbour(move.to, d);
				// The cell being left is skipped because it will be empty.
				if (p == null || p.sameAs(move.from)) continue;
				Piece q = board.pieceAt(p);
				// Each known enemy warrior next to the destination that beats this piece costs 40;
				// the target itself is not counted.
				if (q != null && q != target && q.side != seat.side && !q.idle && q.type < 4
						&& GameScreen.battleOutcome(mine, q) == 2) score -= 40;
			}
		}
		return score;
	}

	// The cell next to p in direction d (0..3), or null off the 7x6 board
	private static Point neighbour(Point p, int d) {
		int x = p.x + (d == 0 ? 1 : d == 1 ? -1 : 0);
		int y = p.y + (d == 2 ? 1 : d == 3 ? -1 : 0);
		// Columns run 0..6 and rows 0..5.
		return x < 0 || x >= 7 || y < 0 || y >= 6 ? null : new Point(x, y);
	}

	private boolean guardsFlag(Point p) {
		for (int d = 0; d < 4; d++) {
			Point n = neighbour(p, d);
			if (n == null) continue;
			Piece q = board.pieceAt(n);
			if (q != null && q.side == seat.side && q.type == 5) return true;
		}
		return false;
	}

	/**
	 * The weapon chosen after a tie (the enemy's new one is not shown).
	 */
	public final byte getAttack() {
		return (byte) (1 + RandomSource.nextInt(3));
	}
}
