/*
 * Walks the menu pages in a fixed name order, as a user would after a first start, with each test
 * starting where the last one left the menu. Keys go through Play, and results are read from the
 * drawn texts, the menu's current page and item, and PlayerState, StatCounters and RecordStorage.
 * The settings chosen early on (language, sound, volume) carry into the later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu pages, played in order as a user does after a first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	@Test
	public void a_firstStartAsksLanguageThenSoundThenShowsMenu() throws Exception {
		// Page 5 offers the languages and FIRE takes English; page 6 asks about sound and
		// SOFT_RIGHT answers no.
		Play.waitPage(5);
		assertTrue(Play.shows().indexOf("English|Deutsch|") >= 0);
		Play.key(Play.FIRE);
		Play.waitPage(6);
		assertTrue(Play.shows().indexOf("Play with sound?") >= 0);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		assertFalse(PlayerState.getInstance().isMusicOn());
	}

	@Test
	public void b_menuMovesUpAndDownAndBack() throws Exception {
		// The items are numbered from 0, so three DOWN and one UP end on item 2, Settings.
		assertTrue(Play.shows().startsWith("One player|Two players|Settings|Statistics|Help|About|Exit|"));
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.key(Play.UP);
		Play.waitPage(1);
		assertEquals(2, Play.item());
		Play.key(Play.FIRE);
		Play.waitPage(7);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		// Going back from Settings keeps the item that was chosen.
		assertEquals(2, Play.item());
	}

	@Test
	public void c_settingsToggleAndAreSaved() throws Exception {
		PlayerState state = PlayerState.getInstance();
		Play.key(Play.FIRE);
		Play.waitPage(7);
		assertTrue(Play.shows().indexOf("Volume|Music|Vibration|Random start|Language|") >= 0);
		// the volume steps by 20: right up, left down, fire round to 0 after 100
		Play.key(Play.RIGHT);
		// Raising the volume from 30 to 50 also turns music on.
		assertEquals(50, state.volume);
		assertTrue(state.isMusicOn());
		Play.key(Play.LEFT);
		assertEquals(30, state.volume);
		String steps = "";
		for (int i = 0; i < 5; i++) {
			Play.key(Play.FIRE);
			steps += state.volume + " ";
		}
		// 90 plus 20 stops at 100 rather than 110, and the next press goes to 0, which turns music
		// off.
		assertEquals("50 70 90 100 0 ", steps);
		assertFalse(state.isMusicOn());
		Play.key(Play.DOWN);
		Play.waitPage(7);
		// FIRE on Music, Vibration and Random start toggles each one: music on, vibration off,
		// random start on.
		Play.key(Play.FIRE);
		Play.key(Play.DOWN);
		Play.waitPage(7);
		Play.key(Play.FIRE);
		Play.key(Play.DOWN);
		Play.waitPage(7);
		Play.key(Play.FIRE);
		Thread.sleep(200);
		assertTrue(state.isMusicOn());
		assertFalse(state.isVibrationOn());
		assertTrue(state.isRandomStart());

		// what closing the MIDlet stores is read back by a new start
		RecordStorage.getInstance().save();
		state.setMusicOn(false);
		state.setVibrationOn(true);
		state.setRandomStart(false);
		RecordStorage.getInstance().restore();
		assertTrue(state.isMusicOn() && !state.isVibrationOn() && state.isRandomStart());
	}

	@Test
	public void d_languagePageListsLanguagesAndReloadsTheMenu() throws Exception {
		// a volume chosen before is the one that the reloaded menu plays and keeps
		for (int i = 0; i < 3; i++) Play.key(Play.UP);
		// Three UP return to Volume, and RIGHT raises it from 0 to 20.
		Play.key(Play.RIGHT);
		assertEquals(20, PlayerState.getInstance().volume);
		for (int i = 0; i < 4; i++) Play.key(Play.DOWN);
		Play.waitPage(7);
		Play.key(Play.FIRE);
		Play.waitPage(5);
		assertTrue(Play.shows().indexOf("English|Deutsch|") >= 0);
		Play.key(Play.DOWN);
		Play.waitPage(5);
		Play.key(Play.FIRE);
		Play.waitPage(1);
		// Choosing Deutsch, index 1, reloads the menu texts in German.
		assertEquals(1, PlayerState.getInstance().getLocaleIndex());
		assertTrue(Play.shows().startsWith("Ein Spieler|Zwei Spieler|Einstellungen|"));
		assertEquals("de-DE", MenuScreen.texts.getLine(0));

		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		Play.waitPage(7);
		for (int i = 0; i < 4; i++) Play.key(Play.DOWN);
		Play.waitPage(7);
		Play.key(Play.FIRE);
		Play.waitPage(5);
		Play.key(Play.UP);
		Play.waitPage(5);
		Play.key(Play.FIRE);
		Play.waitPage(1);
		// Switching back to English reloads the texts while the volume stays 20 in both
		// DeviceControl and PlayerState.
		assertEquals("One player", MenuScreen.texts.getLine(11));
		assertEquals(20, DeviceControl.getVolume());
		assertEquals(20, PlayerState.getInstance().volume);
	}

	private static void choose(int item) throws Exception {
		// Only moves down, at most ten presses, so it reaches items below the current one.
		for (int i = 0; i < 10 && Play.item() < item; i++) Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
	}

	@Test
	public void e_statisticsShowEachOpponentsResults() throws Exception {
		// One win (result 0) is counted with the timer on and one abandon (result 2) with it off,
		// both for opponent 1.
		PlayerState.getInstance().setTimerOn(true);
		StatCounters.getInstance().increment(1, 0);
		PlayerState.getInstance().setTimerOn(false);
		StatCounters.getInstance().increment(1, 2);
		choose(3);
		Play.waitPage(9);
		assertTrue(Play.shows().indexOf("Rookie|All games|Won:|0|Lost:|0|") >= 0);
		// RIGHT moves from Rookie on page 9 to Fighter on page 21, which shows the two results.
		Play.key(Play.RIGHT);
		Play.waitPage(21);
		assertTrue(Play.shows().indexOf("Fighter|All games|Won:|1|Lost:|0|Abandoned:|1|") >= 0);
		// The Fighter page's wrapped lines also show these results grouped under Turn timer and
		// under Show types.
		String[] lines = MenuScreen.wrappedLines[7];
		assertEquals("Turn timer|Won:|1|Lost:|0|Abandoned:|0", join(lines, 8, 14));
		assertEquals("Show types|Won:|1|Lost:|0|Abandoned:|1", join(lines, 16, 22));
		Play.key(Play.RIGHT);
		Play.waitPage(22);
		assertTrue(Play.shows().indexOf("Master|") >= 0);
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		assertEquals(3, Play.item());
	}

	private static String join(String[] lines, int from, int to) {
		StringBuffer b = new StringBuffer(lines[from]);
		// Joins the lines from and to, both included, with '|', as shows() does.
		for (int i = from + 1; i <= to; i++) b.append('|').append(lines[i]);
		return b.toString();
	}

	@Test
	public void f_helpListOpensScrollingTexts() throws Exception {
		choose(4);
		Play.waitPage(10);
		assertTrue(Play.shows().indexOf("Rules|Fights|Controls|Demo|") >= 0);
		// DOWN picks Fights, item 1, and after one more DOWN the text has scrolled past its
		// heading.
		Play.key(Play.DOWN);
		Play.waitPage(10);
		Play.key(Play.FIRE);
		Play.waitPage(12);
		assertTrue(Play.shows().indexOf("Fights|A warrior that steps") >= 0);
		Play.key(Play.DOWN);
		assertTrue(Play.shows().indexOf("Fights|A warrior that steps") < 0);
		// Each SOFT_RIGHT goes back one level and keeps the item chosen there.
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(10);
		assertEquals(1, Play.item());
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		assertEquals(4, Play.item());
	}

	@Test
	public void g_aboutScrollsCreditsWithVersionAndReturns() throws Exception {
		choose(5);
		Play.waitPage(14);
		boolean version = false;
		// Polls for up to 300 times 50 ms while the credits scroll, catching the version line on
		// any frame; the page returns to the menu by itself.
		for (int i = 0; i < 300 && Play.page() == 14; i++) {
			version |= Play.shows().indexOf("version 1.0.0") >= 0;
			Thread.sleep(50);
		}
		assertTrue(version);
		Play.waitPage(1);
		assertEquals(5, Play.item());
	}

	@Test
	public void h_demoBannerUnderTheMenu() throws Exception {
		assertTrue(MenuScreen.isDemo());
		assertTrue(Play.shows().endsWith("DEMO|"));
	}

	@Test
	public void i_exitAsksShowsDemoPageThenEnds() throws Exception {
		choose(6);
		Play.waitPage(15);
		assertTrue(Play.shows().indexOf("DO YOU REALLY") >= 0);
		// SOFT_RIGHT cancels the exit and keeps item 6, and SOFT_LEFT confirms it.
		Play.key(Play.SOFT_RIGHT);
		Play.waitPage(1);
		assertEquals(6, Play.item());
		Play.key(Play.FIRE);
		Play.waitPage(15);
		Play.key(Play.SOFT_LEFT);
		// Confirming shows demo page 37, then page 34, and the canvas quits within about five
		// seconds.
		Play.waitPage(37);
		assertTrue(Play.shows().indexOf("This is a demo of the game.") >= 0);
		Play.waitPage(34);
		assertTrue(Play.shows().indexOf("Thanks for playing") >= 0);
		for (int i = 0; i < 100 && !Play.canvas.quit; i++) Thread.sleep(50);
		assertTrue(Play.canvas.quit);
	}
}
