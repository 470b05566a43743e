/*
 * Plays a two-player game through the phone keys, with each test continuing from the board and
 * turn that the test before it left. cursorTo and move steer the game's PieceCursor, and several
 * tests rewrite the board directly through Board.move, remove and setType to stage a fight before
 * playing it. The game states waited for show, by their texts, set-up (0), play (1), a tie's
 * weapon choice (4), passing the phone (5), the end (6) and the start of a continued game (7).
 * Later tests also reach the menu pages for leaving, continuing and restarting a saved game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game of two players on one phone, played turn by turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void start() throws Exception {
		Play.startToMenu("target/rps.jad");
	}

	static PieceCursor cursor() throws Exception {
		// The game screen's private cursor field, read by reflection.
		return (PieceCursor) Play.game("cursor");
	}

	/** Moves the cursor with the arrows, as the side to play sees the board. */
	static void cursorTo(int x, int y) throws Exception {
		PieceCursor c = cursor();
		// On the turned board the arrows run the other way, so the wanted direction is inverted;
		// for example, at x 1 going to 3 with flipped true, LEFT is sent, which raises x there.
		boolean flipped = c.flipped;
		while (c.position.x != x) Play.key((c.position.x < x) != flipped ? Play.RIGHT : Play.LEFT);
		while (c.position.y != y) Play.key((c.position.y < y) != flipped ? Play.DOWN : Play.UP);
	}

	/** Selects the piece at the cursor's cell and moves it to a neighbour. */
	static void move(int fromX, int fromY, int toX, int toY) throws Exception {
		// Calling move with the same from and to cells only selects the piece; the tests then step
		// the cursor onto the target, which makes the move without another FIRE.
		cursorTo(fromX, fromY);
		cursor().updateHints(); // the test may have changed the board under the cursor
		Play.key(Play.FIRE);
		cursorTo(toX, toY);
	}

	static int count(byte side, int type) throws Exception {
		// collect returns the pieces of one side, which are then counted by type.
		Vector pieces = Play.board().collect(side);
		int n = 0;
		for (int i = 0; i < pieces.size(); i++) if (((Piece) pieces.elementAt(i)).type == type) n++;
		return n;
	}

	static Piece at(int x, int y) throws Exception {
		return Play.board().pieceAt(x, y);
	}

	/** The side to play hides its flag and trap, keeps the dealt army and passes the phone. */
	static void setUpSide() throws Exception {
		// FIRE places the flag at the offered cell (3,5), LEFT then FIRE places the trap at (2,5),
		// and SOFT_LEFT keeps the dealt army without dealing again.
		Play.key(Play.FIRE);
		Play.key(Play.LEFT);
		Play.key(Play.FIRE);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(5);
		// FIRE on the pass screen hands the turn to the other side.
		Play.key(Play.FIRE);
	}

	@Test
	public void a_eachSideSetsUpThenPassesThePhone() throws Exception {
		// DOWN picks Two players, and SOFT_LEFT on page 4 starts the game.
		Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(4);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(0);
		assertTrue(Play.shows().startsWith("Choose your flag|"));
		Play.key(Play.FIRE);
		assertEquals(5, at(3, 5).type);
		assertTrue(Play.shows().startsWith("Choose your trap|"));
		Play.key(Play.LEFT);
		Play.key(Play.FIRE);
		assertEquals(4, at(2, 5).type);
		// Each FIRE deals the army again, and each deal keeps four each of types 1, 2 and 3 for
		// blue, while red has none yet.
		for (int deal = 0; deal < 2; deal++) {
			assertEquals(4, count((byte) 0, 1));
			assertEquals(4, count((byte) 0, 2));
			assertEquals(4, count((byte) 0, 3));
			assertEquals(0, count((byte) 1, 1));
			Play.key(Play.FIRE);
		}
		// Dealing again leaves the flag where it was placed.
		assertEquals(5, at(3, 5).type);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(5);
		assertTrue(Play.board().flipped);
		assertTrue(Play.shows().indexOf("Red army's turn. Pass") >= 0);
		Play.key(Play.FIRE);
		Play.waitState(0);
		setUpSide();
		Play.waitState(1);
		assertEquals(4, count((byte) 1, 3));
		// Red makes the same choices on the turned board, so its flag lands at (3,0), opposite
		// blue's at (3,5).
		assertEquals(5, at(3, 0).type);
		assertFalse(Play.board().flipped);
	}

	@Test
	public void b_moveIntoEmptyCellIsShownToBothSides() throws Exception {
		move(0, 4, 0, 4);
		Piece mover = at(0, 4);
		cursorTo(0, 3);
		Play.waitState(5);
		assertTrue(Play.board().flipped);
		Play.key(Play.FIRE);
		Play.waitState(1);
		assertTrue(at(0, 3) == mover || at(0, 3).type == mover.type);
		assertNull(at(0, 4));
		// Red (1) is to play after blue's move.
		assertEquals(1, ((Integer) Play.game("turn")).intValue());
	}

	@Test
	public void c_attackRemovesTheLoserAndShowsTheWinnersType() throws Exception {
		// The test stages a fight: red's piece is moved next to blue's mover and made paper (2),
		// and blue's is made rock (1), so red attacks and wins.
		Play.board().move(new Point(0, 1), new Point(0, 2));
		at(0, 2).setType((byte) 2);
		at(0, 3).setType((byte) 1);
		move(0, 2, 0, 2);
		cursorTo(0, 3);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(1);
		assertNull(at(0, 2));
		assertEquals(1, at(0, 3).side);
		assertEquals(2, at(0, 3).type);
		// A piece that has fought has idle false, which keeps its type shown.
		assertFalse(at(0, 3).idle);
		// Blue started with 14 pieces and lost one.
		assertEquals(13, Play.board().collect((byte) 0).size());
	}

	@Test
	public void d_tieIsFoughtAgainWithNewWeapons() throws Exception {
		// Blue's paper attacks red's paper at (0,3), a tie; blue then takes scissors with RIGHT,
		// and after the phone passes red takes paper with LEFT.
		Play.board().move(new Point(1, 4), new Point(0, 4));
		at(0, 4).setType((byte) 2);
		move(0, 4, 0, 4);
		cursorTo(0, 3);
		Play.waitState(4);
		assertTrue(Play.shows().indexOf("Tie! Choose a new") >= 0);
		Play.key(Play.RIGHT);
		Play.key(Play.FIRE);
		assertEquals(3, at(0, 4).type);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(4);
		Play.key(Play.LEFT);
		Play.key(Play.FIRE);
		assertEquals(2, at(0, 3).type);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(1);
		// Blue's scissors beat red's paper and take its cell.
		assertEquals(0, at(0, 3).side);
		assertEquals(3, at(0, 3).type);
		assertNull(at(0, 4));
	}

	@Test
	public void e_trapKillsTheAttackerAndStaysShown() throws Exception {
		// A red warrior is staged on blue's (2,4) next to blue's trap at (2,5).
		Play.board().remove(new Point(2, 4));
		Play.board().move(new Point(2, 1), new Point(2, 4));
		move(2, 4, 2, 4);
		cursorTo(2, 5);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(1);
		assertNull(at(2, 4));
		assertEquals(4, at(2, 5).type);
		assertFalse(at(2, 5).idle);
		// After red's failed attack it is blue's (0) turn.
		assertEquals(0, ((Integer) Play.game("turn")).intValue());
	}

	@Test
	public void f_takingTheFlagWins() throws Exception {
		// A blue piece is staged at (3,1) next to red's flag at (3,0).
		Play.board().remove(new Point(3, 1));
		Play.board().move(new Point(3, 4), new Point(3, 1));
		move(3, 1, 3, 1);
		cursorTo(3, 0);
		Play.waitState(6);
		String shows = Play.shows();
		assertTrue(shows.indexOf("Blue army wins!") >= 0);
		assertTrue(shows.indexOf("Left: play again") >= 0);
	}

	@Test
	public void g_endScreenLeftKeyPlaysAgain() throws Exception {
		Play.key(Play.SOFT_LEFT);
		Play.waitState(0);
		// A new game starts with 14 undealt pieces (type 0) per side.
		assertEquals(14, count((byte) 0, 0));
		assertEquals(14, count((byte) 1, 0));
	}

	@Test
	public void h_sideWithoutMovesLosesAndRightKeyGoesToMenu() throws Exception {
		setUpSide();
		Play.waitState(0);
		setUpSide();
		Play.waitState(1);
		move(0, 4, 0, 4);
		cursorTo(0, 3);
		Play.waitState(5);
		Play.key(Play.FIRE);
		Play.waitState(1);
		// red keeps its flag, its trap and one warrior, which steps on the blue trap
		Vector red = Play.board().collect((byte) 1);
		for (int i = 0; i < red.size(); i++) {
			Piece p = (Piece) red.elementAt(i);
			// Everything of red below type 4 is removed except the warrior at (2,1), which is then
			// staged on the blue trap.
			if (p.type < 4 && !p.position.sameAs(new Point(2, 1))) Play.board().remove(p.position);
		}
		Play.board().remove(new Point(2, 4));
		Play.board().move(new Point(2, 1), new Point(2, 4));
		move(2, 4, 2, 4);
		cursorTo(2, 5);
		Play.waitState(6);
		// Red loses once its only warrior dies, even with its flag still standing.
		assertTrue(Play.shows().indexOf("Red army is beaten!") >= 0);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		// Leaving a finished game keeps no saved state.
		assertFalse(SaveData.getInstance().hasState);
	}

	@Test
	public void i_turnTimerPassesTheTurn() throws Exception {
		// DOWN and FIRE on page 4 turn the timer on before the game starts.
		Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(4);
		Play.key(Play.DOWN);
		Play.waitPage(4);
		Play.key(Play.FIRE);
		assertTrue(PlayerState.getInstance().isTimerOn());
		Play.key(Play.SOFT_LEFT);
		Play.waitState(0);
		setUpSide();
		Play.waitState(0);
		setUpSide();
		Play.waitState(1);
		// The turn timer shows 15 at the start of a turn.
		assertTrue(Play.shows().indexOf("15|") >= 0);
		CountdownTimer timer = (CountdownTimer) Play.game("timer");
		// The timer's start is shifted so that the turn runs out during the sleep, and the turn
		// passes to red.
		timer.shiftStartTime(System.currentTimeMillis() + 14000);
		Thread.sleep(1500);
		Play.waitState(5);
		assertEquals(1, ((Integer) Play.game("turn")).intValue());
		Play.key(Play.FIRE);
		Play.waitState(1);
	}

	@Test
	public void j_hiddenGameIsSavedAndContinuedWithItsClash() throws Exception {
		// Red's rock (1) is staged to attack blue's scissors (3), and the game is hidden while
		// that clash waits on the pass screen.
		Play.board().move(new Point(0, 1), new Point(0, 3));
		at(0, 3).setType((byte) 1);
		at(0, 4).setType((byte) 3);
		move(0, 3, 0, 3);
		cursorTo(0, 4);
		Play.waitState(5);
		Play.canvas.hideNotify();
		Play.canvas.showNotify();
		Play.waitPage(16);
		assertTrue(SaveData.getInstance().hasState);
		assertTrue(Play.shows().indexOf("Continue game") >= 0);
		// the game is read back from the record store
		SaveData.getInstance().pieces = new Vector();
		SaveData.getInstance().pendingClash = null;
		RecordStorage.getInstance().restore();
		Play.key(Play.FIRE);
		Play.waitState(7);
		assertTrue(Play.shows().indexOf("Blue army's turn") >= 0);
		// The rock waits at (0,3) until the clash resumes, then wins and takes (0,4).
		assertEquals(1, at(0, 3).type);
		Play.key(Play.FIRE);
		Play.waitState(1);
		assertNull(at(0, 3));
		assertEquals(1, at(0, 4).side);
		assertEquals(0, ((Integer) Play.game("turn")).intValue());
	}

	/** Leaves the game, goes to the main menu and chooses a new game of the menu item over the saved one. */
	static void leaveThenNewGameOverIt(int menuItem) throws Exception {
		// SOFT_RIGHT leaves to page 16, three DOWN and FIRE reach the main menu, and DOWN and FIRE
		// on page 2 lead to the warning on page 19.
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(16);
		for (int i = 0; i < 3; i++) Play.key(Play.DOWN);
		Play.waitPage(16);
		Play.key(Play.FIRE);
		Play.waitPage(1);
		for (int i = 0; i < menuItem; i++) Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(2);
		Play.key(Play.DOWN);
		Play.waitPage(2);
		Play.key(Play.FIRE);
		Play.waitPage(19);
	}

	@Test
	public void k_newGameAsksThenDropsTheSavedOne() throws Exception {
		leaveThenNewGameOverIt(1);
		assertTrue(Play.shows().indexOf("WILL BE LOST") >= 0);
		// SOFT_LEFT accepts the warning, dropping the saved game.
		Play.key(Play.SOFT_LEFT);
		Play.waitPage(4);
		assertFalse(SaveData.getInstance().hasState);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(0);
		assertEquals(14, count((byte) 0, 0));
	}

	@Test
	public void l_demoGoesBackToTheMenuAfterTenTurns() throws Exception {
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			playDemoToItsEnd();
		} finally {
			System.setErr(stderr);
		}
		// no exception but the host's, where the machine has no sound line
		String errors = printed.toString().replaceAll(".*(MidiUnavailable|SourceDataLine).*", "");
		assertTrue(errors, errors.indexOf("Exception") < 0);
	}

	private static void playDemoToItsEnd() throws Exception {
		setUpSide();
		Play.waitState(0);
		setUpSide();
		Play.waitState(1);
		// A static field of GameScreen, set to 10 before the move.
		GameScreen.idleTicks = 10;
		move(0, 4, 0, 4);
		cursorTo(0, 3);
		Play.waitState(5);
		Play.key(Play.FIRE);
		// After one move and its pass, the game ends on page 37 with MenuScreen.pendingRewind set.
		Play.waitPage(37);
		assertTrue(MenuScreen.pendingRewind);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
	}
}
