/*
 * Drives one started MIDlet through games against the computer at levels 0 to 2, reading and
 * changing the live game and board through the Play helper. The tests run in name order and rely
 * on it: b leaves a game in play that c and d continue, d and e record results that h reads, and f
 * resumes a level 2 game that g then abandons. The helpers find pieces, put a player's warrior
 * next to a target to attack it, and poll for game states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Games of one player against the computer at its three levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {
	/**
	 * Hint texts gathered by setUp across tests; b checks the first game's hints in it.
	 */
	static String hintsSeen = "";

	@BeforeClass
	public static void start() throws Exception {
		// One MIDlet run, started once from the built descriptor, serves every test.
		Play.startToMenu("target/rps.jad");
	}

	static Duel.Seat seat(int index) throws Exception {
		return ((Duel.Seat[]) Play.game("seats"))[index];
	}

	static Duel.Seat toPlay() throws Exception {
		// turn indexes the seats array, so this is the seat whose move it is.
		return seat(((Integer) Play.game("turn")).intValue());
	}

	static byte humanSide() throws Exception {
		// The human's seat is the one whose kind is 0; the other seat is the computer's.
		return seat(0).kind == 0 ? seat(0).side : seat(1).side;
	}

	/** From the opponent page: the level, the left soft key, then the army page's left soft key. */
	static void startGame(int level) throws Exception {
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(3);
		for (int i = 0; i < level; i++) Play.key(Play.RIGHT);
		Play.key(Play.SOFT_LEFT);
		Play.waitPage(4);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(0);
	}

	/** Plays the setup until the player's first move, reading the hints that come. */
	static void setUp() throws Exception {
		// Up to 200 polls 100 ms apart, about twenty seconds in all.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(100);
			// Skips polls while the canvas plays its loading steps or the game screen is not yet
			// the one run.
			if (Play.canvas.playing || !(Play.canvas.ui.game instanceof GameScreen)) continue;
			int state = Play.state();
			// Waits while the computer has the turn or the game is in state 5.
			if (toPlay().kind == 1 || state == 5) continue;
			int sub = ((Byte) Play.game("subState")).intValue();
			// State 1 with sub state 0 is the player's turn to move, where setUp stops.
			if (state == 1 && sub == 0) return;
			// Sub states 1, 3 and 4 show text, which is kept for the hint checks.
			if (sub == 1 || sub == 3 || sub == 4) hintsSeen += Play.shows();
			Play.key(state == 0 && sub == 2 ? Play.SOFT_LEFT : Play.FIRE);
			if (state == 0 && sub == 1) Play.key(Play.LEFT);
		}
		throw new AssertionError("no first move");
	}

	/**
	 * Returns the first piece of that side and type, or null when none is left.
	 */
	static Piece find(byte side, int type) throws Exception {
		Vector pieces = Play.board().collect(side);
		for (int i = 0; i < pieces.size(); i++) {
			if (((Piece) pieces.elementAt(i)).type == type) return (Piece) pieces.elementAt(i);
		}
		return null;
	}

	/** A neighbour cell of the target, empty or held by a computer warrior. */
	static Point nextTo(Point target) throws Exception {
		for (int d = 0; d < 4; d++) {
			// Same direction order as Duel's neighbour: x+1, x-1, y+1, y-1, kept on the 7 by 6
			// board.
			Point p = new Point(target.x + (d == 0 ? 1 : d == 1 ? -1 : 0), target.y + (d == 2 ? 1 : d == 3 ? -1 : 0));
			if (p.x < 0 || p.x >= 7 || p.y < 0 || p.y >= 6) continue;
			Piece q = Play.board().pieceAt(p);
			// Returns the first direction whose cell is empty or holds a computer piece below type
			// 4, so neither a player piece nor the computer's trap (4) or flag (5) is taken.
			if (q == null || q.side != humanSide() && q.type < 4) return p;
		}
		throw new AssertionError("no way to the target");
	}

	/** Puts a warrior of the player next to the computer's piece and attacks it. */
	static void attack(Piece target, int type) throws Exception {
		Board board = Play.board();
		Point next = nextTo(target.position);
		// A computer piece in that cell is removed outright to make room.
		if (board.pieceAt(next) != null) board.remove(next);
		// Takes a warrior of type 1, else 2, else 3, from the player's side.
		Piece warrior = find(humanSide(), 1);
		if (warrior == null) warrior = find(humanSide(), 2);
		if (warrior == null) warrior = find(humanSide(), 3);
		board.move(warrior.position, next);
		// Type 0 keeps the warrior's own type; another value forces it, as c does with 2 against a
		// type 2 target to force a tie.
		if (type != 0) warrior.setType((byte) type);
		GameTest.move(next.x, next.y, next.x, next.y);
		GameTest.cursorTo(target.position.x, target.position.y);
	}

	static void leaveEndScreen() throws Exception {
		Play.waitState(6);
		// In sub state 1 of the end state FIRE is pressed first; the right soft key then returns
		// to main menu page 1.
		if (((Byte) Play.game("subState")).intValue() == 1) Play.key(Play.FIRE);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
	}

	@Test
	public void a_masterIsLockedUntilTheFighterIsBeaten() throws Exception {
		Play.key(Play.FIRE);
		Play.waitPage(3);
		assertTrue(Play.shows().indexOf("Rookie|") >= 0);
		Play.key(Play.RIGHT);
		Play.key(Play.RIGHT);
		// Two RIGHT presses from level 0 select level 2, the Master.
		assertEquals(2, PlayerState.getInstance().mode);
		Play.shows();
		// The left soft key on the locked Master keeps the opponent page shown.
		Play.key(Play.SOFT_LEFT);
		Play.waitPage(3);
		// One more RIGHT wraps from 2 to 0, and LEFT wraps back to 2.
		Play.key(Play.RIGHT);
		assertEquals(0, PlayerState.getInstance().mode);
		Play.key(Play.LEFT);
		assertEquals(2, PlayerState.getInstance().mode);
		// Two LEFT presses return to level 0, the level the next tests start from.
		Play.key(Play.LEFT);
		Play.key(Play.LEFT);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
	}

	@Test
	public void b_rookieSetsUpMovesAndHintsShowOnce() throws Exception {
		startGame(0);
		setUp();
		// The two seats hold sides 0 and 1, so the computer's side is 1 minus the human's.
		byte computer = (byte) (1 - humanSide());
		// Duel.setUpArmy's split: one flag, one trap, four of type 2, four of type 1 and the
		// remaining four of type 3, fourteen pieces in all.
		assertEquals(1, GameTest.count(computer, 5));
		assertEquals(1, GameTest.count(computer, 4));
		assertEquals(4, GameTest.count(computer, 1));
		assertEquals(4, GameTest.count(computer, 2));
		assertEquals(4, GameTest.count(computer, 3));
		assertTrue(hintsSeen.indexOf("Your first game!") >= 0);
		assertTrue(hintsSeen.indexOf("Select a warrior") >= 0);
		// Finishing the first game's hints clears the pending flag.
		assertFalse(PlayerState.getInstance().isTutorialPending());

		Vector before = Play.board().collect(computer);
		String places = "";
		// Records each computer cell as "x,y " so that a later lookup can tell which pieces moved.
		for (int i = 0; i < before.size(); i++) places += ((Piece) before.elementAt(i)).position.x + "," + ((Piece) before.elementAt(i)).position.y + " ";
		Piece mine = find(humanSide(), 1);
		// Forward is toward lower y unless the board is flipped.
		int forward = Play.board().flipped ? 1 : -1;
		// Clears the cell ahead so that the player's type 1 warrior can step into it.
		Play.board().remove(new Point(mine.position.x, mine.position.y + forward));
		GameTest.move(mine.position.x, mine.position.y, mine.position.x, mine.position.y);
		GameTest.cursorTo(mine.position.x, mine.position.y + forward);
		waitMyMove();
		Vector after = Play.board().collect(computer);
		// one piece of the computer moved, or fought and left the board
		int moved = before.size() - after.size();
		for (int i = 0; i < after.size(); i++) {
			Point p = ((Piece) after.elementAt(i)).position;
			if (places.indexOf(p.x + "," + p.y + " ") < 0) moved++;
		}
		assertEquals(1, moved);
	}

	@Test
	public void c_afterATieTheComputerChoosesAgain() throws Exception {
		byte computer = (byte) (1 - humanSide());
		Piece target = find(computer, 2);
		// Kept to check this cell after the fight, since the warrior is placed here.
		Point next = nextTo(target.position);
		// A type 2 warrior against a type 2 target makes a tie.
		attack(target, 2);
		Play.waitState(4);
		// While state 4 follows the tie, FIRE answers it on the player's turn until play is back
		// in state 1, at most about ten seconds.
		for (int i = 0; i < 100 && Play.state() != 1; i++) {
			if (Play.state() == 4 && toPlay().kind == 0) Play.key(Play.FIRE);
			Thread.sleep(100);
		}
		assertEquals(1, Play.state());
		// one of the two is gone, or the fight moved on to the other cell
		Piece a = Play.board().pieceAt(target.position);
		Piece b = Play.board().pieceAt(next);
		assertTrue(a == null || b == null || a.side == b.side);
	}

	/** Waits for the player's turn to move. */
	static void waitMyMove() throws Exception {
		// Up to 100 polls of 100 ms; running out of polls does not fail the test.
		for (int i = 0; i < 100 && !(Play.state() == 1 && toPlay().kind == 0 && ((Byte) Play.game("subState")).intValue() == 0); i++) {
			if (Play.state() == 4 && toPlay().kind == 0) Play.key(Play.FIRE);
			Thread.sleep(100);
		}
	}

	@Test
	public void d_takingTheRookiesFlagCountsAWin() throws Exception {
		waitMyMove();
		// Attacks the computer's flag, type 5, with a warrior that keeps its type.
		attack(find((byte) (1 - humanSide()), 5), 0);
		Play.waitState(6);
		assertTrue(Play.shows().indexOf("wins!") >= 0);
		StatCounterSet rookie = StatCounters.getInstance().getCounter(0);
		// Counter 0 is the Rookie; index 0 counts wins, withTimer stays 0 as the timer is off by
		// default, and withTypes counts the game as type hints are on.
		assertEquals(1, rookie.allGames[0]);
		assertEquals(0, rookie.withTimer[0]);
		assertEquals(1, rookie.withTypes[0]);
		leaveEndScreen();
	}

	@Test
	public void e_beatingTheFighterUnlocksTheMasterWhoWins() throws Exception {
		startGame(1);
		setUp();
		// Winning at level 1 is what unlocks level 2 for the next start.
		attack(find((byte) (1 - humanSide()), 5), 0);
		Play.waitState(6);
		assertTrue(Play.shows().indexOf("You beat the Fighter!") >= 0);
		leaveEndScreen();

		startGame(2);
		assertEquals(2, ((Duel) Play.game("duel")).level);
		setUp();
		// the player's last warrior steps on the computer's trap
		Vector mine = Play.board().collect(humanSide());
		// Every other player piece below type 4 is removed, so only this type 1 warrior can still
		// move.
		Piece last = find(humanSide(), 1);
		for (int i = 0; i < mine.size(); i++) {
			Piece p = (Piece) mine.elementAt(i);
			if (p.type < 4 && p != last) Play.board().remove(p.position);
		}
		// Stepping on the trap loses the last warrior, so the game ends as a loss, counted in
		// allGames[1] of counter 2.
		attack(find((byte) (1 - humanSide()), 4), 0);
		Play.waitState(6);
		assertEquals(1, StatCounters.getInstance().getCounter(2).allGames[1]);
		leaveEndScreen();
	}

	@Test
	public void f_leftGameGoesOnWithTheSameOpponent() throws Exception {
		startGame(2);
		setUp();
		// The right soft key leaves to page 16, whose FIRE returns to the game in state 7, and
		// another FIRE goes on to play.
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(16);
		Play.key(Play.FIRE);
		Play.waitState(7);
		Play.key(Play.FIRE);
		waitMyMove();
		assertEquals(2, ((Duel) Play.game("duel")).level);
		// The resumed duel reports to the game screen that runs now.
		assertTrue(((Duel) Play.game("duel")).listener == Play.canvas.ui.game);
	}

	@Test
	public void g_newGameOverTheSavedOneCountsItAbandoned() throws Exception {
		// Starting a new game over the level 2 game left by f counts that one as abandoned for
		// counter 2.
		GameTest.leaveThenNewGameOverIt(0);
		Play.key(Play.SOFT_LEFT);
		Play.waitPage(3);
		assertEquals(1, StatCounters.getInstance().getCounter(2).allGames[2]);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
	}

	@Test
	public void h_resultsAreKeptAndShownOnTheStatisticsPages() throws Exception {
		// Saving, changing a counter and then restoring checks that the stored record replaces the
		// change in memory.
		RecordStorage.getInstance().save();
		// Adds a Rookie win in memory only; restore must undo it, so the page still shows 1.
		StatCounters.getInstance().increment(0, 1);
		RecordStorage.getInstance().restore();
		// Statistics is the fourth main entry, three steps down.
		for (int i = 0; i < 3; i++) Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(9);
		assertTrue(Play.shows().indexOf("Rookie|All games|Won:|1|Lost:|0|Abandoned:|0|") >= 0);
		// Each RIGHT turns one statistics page, from the Rookie's page 9 through page 21 to the
		// Master's page 22.
		Play.key(Play.RIGHT);
		Play.waitPage(21);
		Play.key(Play.RIGHT);
		Play.waitPage(22);
		// The Master shows the loss from e and the game abandoned in g.
		assertTrue(Play.shows().indexOf("Master|All games|Won:|0|Lost:|1|Abandoned:|1|") >= 0);
	}
}
