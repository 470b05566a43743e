/*
 * Checks the game's rules apart from key play: fights, blocked sides, cursor steps and the
 * computer player's choices. Boards and pieces are built directly with put, and private members
 * are reached by reflection. seed replaces RandomSource's generator so that each computer choice
 * is repeatable. duelBoard sets up one board shape, and its shift changes only the types of side
 * 1's row 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the games rest on, on boards made for them. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Play.start();
		Play.waitPage(5);
		// Piece's static images are set here, since the tests make pieces outside any game.
		Piece.pieceImage = ResourceLoader.loadImage("warriors.png");
		Piece.selectorImage = ResourceLoader.loadImage("shadow.png");
		Piece.hintImage = ResourceLoader.loadImage("weapons.png");
	}

	static Piece put(Board board, int side, int type, int x, int y) {
		Piece p = new Piece((byte) side, (byte) type);
		board.place(p, new Point(x, y));
		return p;
	}

	static void seed(long seed) throws Exception {
		java.lang.reflect.Field f = RandomSource.class.getDeclaredField("random");
		f.setAccessible(true);
		// A fixed seed makes Duel.chooseMove give the same choice on the same board.
		f.set(null, new Random(seed));
	}

	@Test
	public void rockBeatsScissorsBeatPaperBeatsRock() throws Exception {
		Board board = new Board();
		String outcomes = "";
		for (int a = 1; a <= 3; a++)
			for (int d = 1; d <= 3; d++)
				outcomes += GameScreen.battleOutcome(put(board, 0, a, 0, 0), put(board, 1, d, 1, 0));
		// attacker rock, paper, scissors against defender rock, paper, scissors
		assertEquals("021102210", outcomes);
	}

	@Test
	public void aSideIsBlockedWithoutAWarriorThatCanMove() throws Exception {
		GameScreen screen = new GameScreen();
		Board board = new Board();
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("board");
		f.setAccessible(true);
		f.set(screen, board);
		Method blocked = GameScreen.class.getDeclaredMethod("isBlocked", new Class[] { Piece.class });
		blocked.setAccessible(true);

		// flag, trap and the warrior that dies: no warrior is left
		put(board, 0, 5, 1, 5);
		put(board, 0, 4, 0, 4);
		Piece dying = put(board, 0, 1, 6, 0);
		// The shown results: isBlocked gives false while the dying warrior is side 0's only
		// warrior or the other one cannot move, and true once another warrior can move or attack.
		assertFalse(((Boolean) blocked.invoke(screen, new Object[] { dying })).booleanValue());
		// the other warrior is shut in the corner by its flag and trap
		put(board, 0, 2, 0, 5);
		assertFalse(((Boolean) blocked.invoke(screen, new Object[] { dying })).booleanValue());
		// an enemy next to it can be attacked
		board.remove(new Point(0, 4));
		// With the trap moved to (3,3), an enemy scissors at (0,4) stands next to the paper in the
		// corner at (0,5).
		put(board, 0, 4, 3, 3);
		put(board, 1, 3, 0, 4);
		assertTrue(((Boolean) blocked.invoke(screen, new Object[] { dying })).booleanValue());
		// with two other warriors the side plays on
		board.remove(new Point(0, 4));
		put(board, 0, 4, 0, 4);
		put(board, 0, 3, 6, 5);
		assertTrue(((Boolean) blocked.invoke(screen, new Object[] { dying })).booleanValue());
	}

	@Test
	public void cursorMovesFreelyThenOneStepFromTheSelectedPiece() throws Exception {
		Board board = new Board();
		PieceCursor cursor = new PieceCursor(board, null);
		cursor.side = 0;
		// Code 3 lowers x and code 2 lowers y, each by one, so the cursor ends at (6,5) after
		// wrapping; that this wraps to the far corner shows it started at (0,0).
		cursor.move((byte) 3);
		cursor.move((byte) 2);
		// free moves wrap around the 7x6 board
		assertTrue(cursor.position.sameAs(new Point(6, 5)));

		put(board, 0, 5, 6, 5);
		cursor.updateHints();
		cursor.select();
		// Selecting the flag gives mode 1, and selecting the scissors, which has neighbours to go
		// to, gives mode 2.
		assertEquals(1, cursor.mode);

		put(board, 0, 2, 3, 4);
		put(board, 0, 1, 2, 4);
		put(board, 1, 3, 4, 4);
		cursor.setPosition(new Point(3, 4));
		cursor.updateHints();
		cursor.select();
		assertEquals(2, cursor.mode);
		// While a piece is selected, the cursor only goes to neighbours of (3,4) that are free or
		// held by the enemy: left is blocked by its own rock, right reaches the enemy at (4,4),
		// and the diagonal (4,3) is refused from (3,3).
		cursor.move((byte) 3);
		assertTrue(cursor.position.sameAs(new Point(3, 4)));
		cursor.move((byte) 1);
		assertTrue(cursor.position.sameAs(new Point(4, 4)));
		cursor.move((byte) 1);
		assertTrue(cursor.position.sameAs(new Point(4, 4)));
		cursor.move((byte) 3);
		cursor.move((byte) 2);
		cursor.move((byte) 2);
		assertTrue(cursor.position.sameAs(new Point(3, 3)));
		cursor.move((byte) 1);
		assertTrue(cursor.position.sameAs(new Point(3, 3)));

		// on the turned board the arrows go the other way
		cursor.move((byte) 0);
		cursor.toggleFlip();
		cursor.move((byte) 0);
		assertTrue(cursor.position.sameAs(new Point(3, 3)));
		cursor.select();
		cursor.move((byte) 0);
		assertTrue(cursor.position.sameAs(new Point(3, 2)));
	}

	/** A board in play: side 1 on top with shown and hidden pieces. */
	static Board duelBoard(int hiddenShift) {
		Board board = new Board();
		// Row 4 of side 1 is filled from this list, starting at the shift; shift 1, for example,
		// gives x 0 type 2.
		int[] hidden = { 1, 2, 3, 1, 2, 3, 1 };
		for (int x = 0; x < 7; x++) {
			put(board, 1, hidden[(x + hiddenShift) % 7], x, 4);
			put(board, 1, x == 3 ? 5 : x == 4 ? 4 : 2, x, 5);
			put(board, 0, x == 0 ? 5 : x == 1 ? 4 : 1 + x % 3, x, 0);
		}
		// Side 0's scissors at (2,3) faces an empty (2,4), and side 1's scissors at (1,2) stands
		// in the middle of the board.
		put(board, 0, 3, 2, 3);
		board.remove(new Point(2, 4));
		put(board, 1, 3, 1, 2);
		return board;
	}

	static void assertLegal(Duel duel, Board board) {
		Piece mover = board.pieceAt(duel.from);
		Piece target = board.pieceAt(duel.to);
		// One orthogonal step onto a cell of the 7x6 board, made by one of side 0's warriors onto
		// an empty cell or an enemy.
		assertEquals(1, Math.abs(duel.from.x - duel.to.x) + Math.abs(duel.from.y - duel.to.y));
		assertTrue(duel.to.x >= 0 && duel.to.x < 7 && duel.to.y >= 0 && duel.to.y < 6);
		assertEquals(0, mover.side);
		assertTrue(mover.type >= 1 && mover.type <= 3);
		assertTrue(target == null || target.side == 1);
	}

	@Test
	public void computerMovesLegallyAndNeverItsFlagOrTrap() throws Exception {
		for (byte level = 0; level < 3; level++) {
			Board board = duelBoard(0);
			Duel.Seat seat = new Duel.Seat();
			seat.side = 0;
			Duel duel = new Duel(seat, (byte) 1, level, board);
			for (int i = 0; i < 40; i++) {
				seed(i);
				duel.chooseMove();
				assertLegal(duel, board);
			}
		}
	}

	@Test
	public void computerDoesNotReadHiddenTypes() throws Exception {
		for (byte level = 0; level < 3; level++) {
			for (int i = 0; i < 20; i++) {
				String moves = null;
				// Only the hidden types differ between shifts, and the same seed must then give
				// the same move each time.
				for (int shift = 0; shift < 3; shift++) {
					Duel.Seat seat = new Duel.Seat();
					seat.side = 0;
					Duel duel = new Duel(seat, (byte) 1, level, duelBoard(shift));
					seed(i);
					duel.chooseMove();
					String move = duel.from.x + "," + duel.from.y + ">" + duel.to.x + "," + duel.to.y;
					if (moves == null) moves = move;
					assertEquals(moves, move);
				}
			}
		}
	}

	@Test
	public void strongerLevelsTakeAShownWeakerEnemyAndSetUpTheirFlagBehind() throws Exception {
		for (byte level = 1; level < 3; level++) {
			Board board = duelBoard(0);
			// a paper that has fought stands before a scissors
			Piece shown = board.pieceAt(1, 2);
			shown.setType((byte) 2);
			shown.idle = false;
			put(board, 0, 3, 1, 1);
			Duel.Seat seat = new Duel.Seat();
			seat.side = 0;
			Duel duel = new Duel(seat, (byte) 1, level, board);
			seed(level);
			duel.chooseMove();
			assertTrue(duel.to.sameAs(new Point(1, 2)));

			Board fresh = new Board();
			for (int x = 0; x < 7; x++) {
				put(fresh, 0, 0, x, 0);
				put(fresh, 0, 0, x, 1);
			}
			// setUpArmy arranges 14 undealt pieces on rows 0 and 1; at level 2 the trap must stand
			// at row 1 in front of the flag.
			new Duel(seat, (byte) 1, level, fresh).setUpArmy();
			Vector own = fresh.collect((byte) 0);
			int flagRow = -1, trapX = -1, trapY = -1, flagX = -1;
			for (int i = 0; i < own.size(); i++) {
				Piece p = (Piece) own.elementAt(i);
				if (p.type == 5) { flagRow = p.position.y; flagX = p.position.x; }
				if (p.type == 4) { trapX = p.position.x; trapY = p.position.y; }
			}
			assertEquals(0, flagRow);
			if (level == 2) assertTrue(trapX == flagX && trapY == 1);
		}
	}
}
