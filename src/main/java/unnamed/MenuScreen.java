/*
 * Runs the game's menu: a static table of pages and items, a numbered loader, a per-frame update,
 * and a renderer that paints into an offscreen image. Key codes from onKey are only stored, and
 * update passes them to handleKey on the next frame. It then runs any action code left by
 * scheduleAction, advances the slide or item animation, sets the soft-key labels and times the
 * menu music. Page changes go through setPage, which first starts a 300 ms slide-out; when update
 * sees the slide finish it calls setPage again with the stored target. Nearly all state is static
 * and shared by these methods, so pages edited at load time and the flags keep their values
 * between loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that owns the menu page table, the loader stages, key handling, the action dispatcher and
 * all menu painting.
 */
public final class MenuScreen extends Screen {
	/**
	 * Zero in any action field means no action; handleKey then falls back to the matching page
	 * field of the same item or page.
	 */
	public static final int ACTION_NONE = 0;

	public static final int SCREEN_TRANS_NONE = 0;		// no transition, just render the screen
	public static final int SCREEN_TRANS_IN = 1;		// slide in
	public static final int SCREEN_TRANS_OUT = 2;		// slide out
	public static final int ITEM_TRANS_NEXT = 3;		// activate the next button in the list
	public static final int ITEM_TRANS_PREV = 4;		// activate the previous button in the list

	/**
	 * Set by setPage when page 34 or 37 is entered; paintScreen compares it with the clock to move
	 * on after 5000 ms, or 2000 ms for page 34 in demo mode.
	 */
	private long pageStartTime = 0; // start time of the splash and status pages
	/**
	 * Holds the four-item settings list of pages[10] from before stage 6 appends the buy entry.
	 * Stage 4 puts it back before stage 6 runs, so each load starts again from four items and the
	 * five-slot copy never overflows.
	 */
	public MenuItem[] savedMenuItems = null;

	// For story / HelpState / Credits texts rewind
	public static boolean pendingRewind = false;

	/**
	 * Row height of list menus: the largest of 10, middle font height plus 2 and arrow frame
	 * height plus 2 (stages 13 and 14).
	 */
	private static int lineHeight;
	private static long transitionStart;
	/**
	 * Computed as elapsed ms times 100 divided by 300 and capped at 100, so 150 ms after the start
	 * gives 50.
	 */
	private static int transitionProgress; // 0..100%
	/**
	 * Clock time after which update handles the menu music. The value 1000 serves as a marker: it
	 * lies in the past, so the next update sees it and plays track 1 once.
	 */
	private static long timerDeadline;
	/**
	 * Index into pages of the page shown now; page 0 is never painted.
	 */
	private static int currentPage;
	/**
	 * Selected item on the current page; for page ids of 256 and above it comes from the low byte.
	 */
	private static int currentItem;
	/**
	 * First visible text line on text pages, pixel offset on credit pages, first visible row on
	 * list pages. setPage writes -10000 to mark a fresh page.
	 */
	private static int listScroll;
	private static int transitionMode;
	/**
	 * 1 or 2 for the two game entries; action 5 adds 10 to mark that the overwrite question was
	 * answered, and parity keeps which entry it was.
	 */
	private static int selectedMode;
	/**
	 * Action code that update runs on its next call; handleKey, paintScreen and renderCommands
	 * leave it here.
	 */
	private static int pendingAction;
	/**
	 * Last key code given to onKey, 0 when none; a second key before the next update replaces the
	 * first.
	 */
	private static int queuedPage;
	/**
	 * Page that setPage opens when a slide-out finishes; scheduleAction also writes its page
	 * argument here.
	 */
	private static int transitionTarget;
	/**
	 * Page under the open dialog (or under page 29), 0 when none; action 22 picks its link by this
	 * value and action 23 returns to it.
	 */
	private static int returnPage;
	/**
	 * Scroll of the page under the dialog, restored when the dialog closes.
	 */
	private static int savedScroll;

	/**
	 * Text table of the current language, set in stage 6.
	 */
	public static ResourceText texts = null;
	/**
	 * Player settings singleton bound in stage 5; stage 6 reads its locale, so stage 5 must run
	 * first.
	 */
	public static PlayerState playerState = null;
	public static StatCounters statsTable = null;
	public static SaveData turnState = null;

	/**
	 * When set, stage 6 loads string table entry 0 and stage 8 opens the language page instead of
	 * the main menu.
	 */
	public static boolean languageChoicePending = false;
	/**
	 * Set by action 20 so that the next unload keeps all resources and only clears the flag.
	 */
	public static boolean skipNextUpdate = false;
	/**
	 * Makes stage 8 open page 6 with sound off; while set, pause does not save storage and update
	 * plays no menu music.
	 */
	public static boolean soundQuestionPending = false;
	/**
	 * Stage 8 opens page 16 when this is set and a saved game state exists, then clears it.
	 */
	public static boolean chainPending = false;
	/**
	 * Set by pause and resume so that paintPanel repaints the page under a dialog once.
	 */
	public static boolean repaintNeeded = false;
	/**
	 * Picks which of the last lines of the text table fills text -13: the fourth from the end when
	 * set, else the fifth.
	 */
	public static boolean tutorialDone = false;
	/**
	 * True when some language name needs two lines; the -18 entry of wrappedLines then holds two
	 * strings per language.
	 */
	public static boolean hasWrappedText = false;
	/**
	 * Wrapped lines for each entry of textKeys at the same index; rebuilt in stage 22 and
	 * overwritten for -10 to -12 by action 19.
	 */
	public static String[][] wrappedLines = null;

	// text ids that get wrapped in advance
	public static final int[] textKeys = {54, 50, 41, 43, 45, 46, -10, -11, -12, 12, -13, -14, -15, -16, 74, 75, -18, 18,
			84, 86, 94, 95, 99, 100};

	// 2 - middle font, upper case
	// 1 - small font
	public static final int[] textKeyKinds = {2, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1};

	/**
	 * Box used by dialog pages (type 1); stage 11 limits its height to the screen above the
	 * command bar.
	 */
	public static TextScroller dialogueBox;

	/**
	 * The four link targets below are opened by action 22 for return pages 30 to 33; stage 4
	 * resets all of them to null.
	 */
	private static String firstLinkUrl;
	private static String secondLinkUrl;
	private static String thirdLinkUrl;
	private static String fourthLinkUrl;

	/**
	 * Set by the constructor; every app property read and platformRequest call goes through it.
	 */
	public static MIDlet midlet;

	public static ExtendedFont bigFont;
	public static ExtendedFont middleFont;
	public static ExtendedFont smallFont;
	/**
	 * Alias of smallFont, used for the text of type 6 pages.
	 */
	public static ExtendedFont menuFont;

	public static Sprite arrowSprites;
	public static Sprite commandSprites;
	public static Sprite checkboxSprites;
	public static Sprite volumeSprites;
	public static Sprite selectSprites;
	public static Sprite blueBarSprites;

	/**
	 * Images loaded in stages 15 to 19 and released in unload; the three gmg images are drawn only
	 * when they are not null.
	 */
	public static Image rbImage;
	public static Image icqImage;
	public static Image menuBgImage;
	public static Image captionImage;
	public static Image appImage;
	public static Image lockedImage;
	public static Image gmg1Image;
	public static Image gmg2Image;
	public static Image gmg3Image;

	/**
	 * Table indexed by page id. Slots 1 and 5 are filled at load time (stages 4, 6 and 7) and
	 * several pages and items are edited while the menu runs. Types in use: 0 list menu, 1 dialog,
	 * 3, 5 and 6 text pages with a caption, 4 scrolling credits, 7 full-screen status pages. Page
	 * ids from 256 up carry the page in the high byte and the item in the low byte, so 1795 opens
	 * page 7 with item 3 selected.
	 */
	private static MenuPage[] pages = {
		new MenuPage(0, 0, 15, 1, 0, 0, new MenuItem[] {
			new MenuItem(1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0), new MenuItem(1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		null,
		new MenuPage(0, 12, 0, 256, 0, 0, new MenuItem[] {
			new MenuItem(1, 13, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0), new MenuItem(1, 14, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0)}),
		new MenuPage(0, 22, 4, 256, 0, 0, new MenuItem[] {new MenuItem(2, 23, 4, 0, 0, 0, 0, 0, 0, 0, 7, 6)}),
		new MenuPage(0, 26, 0, 256, 1, 0, new MenuItem[] {
			new MenuItem(3, 31, 0, 0, 0, 0, 0, 1, 0, 0, 8, 8), new MenuItem(5, 36, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0),
			new MenuItem(6, 37, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0)}),
		null,
		new MenuPage(1, 32, 1, 1, 11, 12, null),
		new MenuPage(0, 15, 0, 258, 0, 0, new MenuItem[] {
			new MenuItem(4, 33, 0, 0, 0, 0, 0, 14, 0, 0, 18, 17),
			new MenuItem(7, 34, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0), new MenuItem(8, 35, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0),
			new MenuItem(9, 82, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0), new MenuItem(1, 38, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(0, 38, 0, 1795, 0, 0, null),
		new MenuPage(5, 16, 0, 259, 0, 0, new MenuItem[] {
			new MenuItem(1, 23, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0), new MenuItem(1, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(0, 17, 0, 260, 0, 0, new MenuItem[] {
			new MenuItem(1, 59, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 60, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 62, 13, 13, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 98, 39, 39, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 59, 0, 2560, 0, 0, new MenuItem[] {
			new MenuItem(1, 59, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 60, 0, 2561, 0, 0, new MenuItem[] {
			new MenuItem(1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 62, 0, 2562, 0, 0, new MenuItem[] {
			new MenuItem(1, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(4, 18, 0, 261, 0, 0, new MenuItem[] {new MenuItem(1, 95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(1, 50, 0, 262, 27, 0, null),
		new MenuPage(0, 52, 0, 0, 0, 0, new MenuItem[] {
			new MenuItem(1, 53, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0), new MenuItem(1, 15, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 17, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 21, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(0, 15, 0, 4097, 0, 0, new MenuItem[] {
			new MenuItem(7, 34, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0), new MenuItem(8, 35, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0)}),
		new MenuPage(0, 17, 0, 4098, 0, 0, new MenuItem[] {
			new MenuItem(1, 59, 24, 24, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 60, 25, 25, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 62, 26, 26, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(1, 54, 0, 256, 16, 0, null),
		new MenuPage(3, 17, 0, 2563, 0, 0, new MenuItem[] {
			new MenuItem(1, 61, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0), new MenuItem(1, 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(5, 16, 0, 259, 0, 0, new MenuItem[] {
			new MenuItem(1, 24, 0, 0, 0, 9, 22, 0, 0, 0, 0, 0), new MenuItem(1, -11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(5, 16, 0, 259, 0, 0, new MenuItem[] {
			new MenuItem(1, 25, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0), new MenuItem(1, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(1, 50, 0, 4100, 27, 0, null),
		new MenuPage(3, 59, 0, 4608, 0, 0, new MenuItem[] {
			new MenuItem(1, 59, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 60, 0, 4609, 0, 0, new MenuItem[] {
			new MenuItem(1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 62, 0, 4610, 0, 0, new MenuItem[] {
			new MenuItem(1, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(0, 21, 0, 0, 0, 21, new MenuItem[] {
			new MenuItem(1, 11, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0), new MenuItem(1, 10, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0),
			new MenuItem(1, 15, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 16, 0, 0, 0, 0, 0, 19, 19, 0, 0, 0),
			new MenuItem(1, 17, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 18, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 20, 0, 0, 0, 0, 0, 21, 21, 0, 0, 0)}),
		new MenuPage(0, 21, 0, 0, 0, 21, new MenuItem[] {
			new MenuItem(1, 11, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0), new MenuItem(1, 10, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0),
			new MenuItem(1, 15, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 16, 0, 0, 0, 0, 0, 19, 19, 0, 0, 0),
			new MenuItem(1, 17, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 18, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0),
			new MenuItem(1, 19, 35, 35, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 20, 0, 0, 0, 0, 0, 21, 21, 0, 0, 0)}),
		new MenuPage(6, 19, 0, 0, 22, 23, new MenuItem[] {
			new MenuItem(1, -17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[] {
			new MenuItem(1, -17, 0, 0, 0, 33, 0, 0, 0, 0, 0, 0), new MenuItem(1, -13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[] {
			new MenuItem(1, -17, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0), new MenuItem(1, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[] {
			new MenuItem(1, -17, 0, 0, 0, 31, 33, 0, 0, 0, 0, 0), new MenuItem(1, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(6, 19, 0, 262, 0, 0, new MenuItem[] {
			new MenuItem(1, -17, 0, 0, 0, 32, 30, 0, 0, 0, 0, 0), new MenuItem(1, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(7, 19, 0, 261, 26, 2, null),
		new MenuPage(1, 84, 0, 262, 26, 0, null),
		new MenuPage(3, 19, 0, 2564, 0, 0, new MenuItem[] {
			new MenuItem(1, 86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(7, 11, 0, 261, 26, 25, null),
		new MenuPage(3, 19, 0, 2563, 0, 0, new MenuItem[] {
			new MenuItem(1, 94, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 94, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)}),
		new MenuPage(3, 98, 0, 2563, 0, 0, new MenuItem[] {
			new MenuItem(1, 98, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new MenuItem(1, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)})
	};

	/**
	 * Back buffer of screen size made in stage 1; render paints here and then copies it to the
	 * screen.
	 */
	public Image offscreenImage;

	/**
	 * Cached app property results, null until isBuyEnabled or isDemo first reads them.
	 */
	private static Boolean buyMenuEnabled = null;
	private static Boolean buyExitEnabled = null;
	private static Boolean demoCache = null;

	/**
	 * Area left for painting; shrinks as the page paints its parts.
	 */
	private static final class PaintRegion {
		public int x;
		public int y;
		public int width;
		public int height;

		PaintRegion(final int x, final int y, final int width, final int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * Moves the origin and shrinks the size by how far it moved, capped by the given maxima.
		 * Example: region (0,0,240,300) and set(12,80,216,200) give width min(228,216)=216 and
		 * height min(220,200)=200.
		 */
		public final void set(final int newX, final int newY, final int maxWidth, final int maxHeight) {
			width = Math.min(width - (newX - x), maxWidth);
			height = Math.min(height - (newY - y), maxHeight);
			x = newX;
			y = newY;
		}
	}

	/**
	 * The midlet is kept in a static field, so the static property helpers work only after a
	 * MenuScreen has been built.
	 */
	public MenuScreen(final MIDlet midlet) {
		MenuScreen.midlet = midlet;
	}

	/**
	 * Runs the next stage of initialization.
	 */
	public final void setStep(int stage) {
		// Stages run in rising order; later stages use what earlier ones set up, such as the fonts
		// of stages 9 to 12 and the texts of stage 6 that stage 22 wraps.
		switch (stage) {
			case 1:
				// The back buffer must exist before render is called.
				offscreenImage = Image.createImage(screenWidth(), screenHeight());
				ResourceLoader.loadImage("load_fighters.png");
				ResourceLoader.loadImage("flower.png");
				ResourceLoader.loadImage("load_referee.png");
				return;
			case 2:
				return;
			case 3:
				return;
			case 4:
				// Stage 4 puts back the defaults of pages that are edited during a session: main
				// menu is the seven-item page 27, credit page 14 returns to page 1 item 5, and the
				// four link pages lose their fire targets.
				tutorialDone = false;
				pages[1] = pages[27];
				pages[14].nextPage = 261;
				pages[29].items[1].labelId = 75;
				pages[30].items[0].firePage = 0;
				pages[30].items[0].softLeftPage = 0;
				pages[31].items[0].firePage = 0;
				pages[31].items[0].softLeftPage = 0;
				pages[32].items[0].firePage = 0;
				pages[32].items[0].softLeftPage = 0;
				pages[33].items[0].firePage = 0;
				pages[33].items[0].softLeftPage = 0;

				fourthLinkUrl = null;
				thirdLinkUrl = null;
				secondLinkUrl = null;
				firstLinkUrl = null;

				if (savedMenuItems != null) {
					pages[10].items = savedMenuItems;
				}

				// Item 6 of the eight-item main menu runs action 27 in demo mode; otherwise all
				// three of its action fields are cleared, so it works only through its page
				// fields.
				if (isDemo()) {
					pages[28].items[6].fireAction = 27;
					pages[28].items[6].softLeftAction = 27;
					return;
				}
				pages[28].items[6].fireAction = ACTION_NONE;
				pages[28].items[6].softRightAction = ACTION_NONE;
				pages[28].items[6].softLeftAction = ACTION_NONE;
				return;
			case 5:
				// Binds the shared singletons and clears every cached label so that labels are
				// read again in the chosen language.
				playerState = PlayerState.getInstance();
				statsTable = StatCounters.getInstance();
				turnState = SaveData.getInstance();

				resetItemCache();
				return;
			case 6: // load texts
				// Entry 0 of the string table is used while the language is still being chosen.
				if (languageChoicePending) {
					StringTable.getInstance().setCurrent(0);
				} else {
					StringTable.getInstance().setCurrent(playerState.getLocaleIndex());
				}

				texts = StringTable.getInstance().getCurrentEntry();

				// With the buy option enabled for menus and a URL for the player's locale, the
				// main menu becomes page 28 and the settings list gets a fifth entry. After stage
				// 4 the list has four items, so the copy fills indices 0 to 3 and the new entry
				// takes index 4; it opens page 38 in demo mode, page 36 otherwise.
				if (isBuyEnabled(true) && readUrl() != null) {
					pages[1] = pages[28];
					pages[14].nextPage = 261;

					// append the buy entry to the settings list
					MenuItem extendedItems[] = new MenuItem[5];
					System.arraycopy(pages[10].items, 0, extendedItems, 0, pages[10].items.length);

					if (isDemo()) {
						extendedItems[pages[10].items.length] = new MenuItem(1, 19, 38, 38, 0, 0, 0, 0, 0, 0, 0, 0);
					} else {
						extendedItems[pages[10].items.length] = new MenuItem(1, 19, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0);
					}

					// Only the first original list is remembered, so stage 4 can always restore
					// it.
					if (savedMenuItems == null)
						savedMenuItems = pages[10].items;
					pages[10].items = extendedItems;
					return;
				}
				break;
			case 7:
				// Builds the language page once, with one item per string table entry whose label
				// id is 1000 plus the entry index and whose action is 20.
				if (pages[5] == null) {
					MenuItem langItems[] = new MenuItem[StringTable.getInstance().size()];

					for (int i = 0; i < StringTable.getInstance().size(); i++) {
						langItems[i] = new MenuItem(1, 1000 + i, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0);
					}

					pages[5] = new MenuPage(0, 38, 0, 1, 20, 0, langItems);
					return;
				}
				break;
			case 8:
				// Page 0 is never painted. The slide-out start is set 300 ms in the past, so the
				// first update sees progress 100 and opens transitionTarget at once.
				repaintNeeded = false;
				currentPage = 0;
				transitionMode = SCREEN_TRANS_OUT;
				transitionStart = System.currentTimeMillis() - 300L;

				if (languageChoicePending) {
					DeviceControl.setSoundEnabled(false);
					chainPending = false;
					pendingRewind = false;
					transitionTarget = 5;
					pages[5].nextPage = 0;
				}
				else if (soundQuestionPending) {
					DeviceControl.setSoundEnabled(false);
					chainPending = false;
					pendingRewind = false;
					transitionTarget = 6;
					soundQuestionPending = false;
					// The sound question page returns to the last item of page 7: with five items
					// the id is 1792+4=1796, that is page 7 item 4.
					pages[5].nextPage = 1792 + pages[7].items.length - 1;
				}
				else {
					// With a rewind pending the status page 37 opens directly and pendingAction is
					// left as it is.
					if (pendingRewind) {
						transitionTarget = 37;
						return;
					}
					if (chainPending && turnState.hasState) {
						chainPending = false;
						transitionTarget = 16;
					}
					else {
						transitionTarget = 1;
					}
				}

				pendingAction = ACTION_NONE;
				return;
			case 9:
				// A bitmap font that fails to load is replaced by the large system font; the same
				// fallback is used for the middle and small fonts.
				try {
					bigFont = new ExtendedFont(ResourceLoader.loadImage("font_big.png"), "/res/font_big.des");
				}
				catch (final Exception e) {
					bigFont = new ExtendedFont(Font.getFont(
							Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
							0x7f7f7f);
				}

				bigFont.setSpacing(-1);
				return;
			case 10:
				commandSprites = new Sprite(ResourceLoader.loadImage("commands.png"), 5, 1, null);

				MicroEngine.setCommandsStrings(null, null);
				return;
			case 11:
				try {
					middleFont = new ExtendedFont(ResourceLoader.loadImage("font_middle.png"), "/res/font_middle.des");
				}
				catch (final Exception e) {
					middleFont = new ExtendedFont(Font.getFont(
							Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
							0x7f7f7f);
				}

				middleFont.setSpacing(-1);

				final Sprite dialogueSprite = new Sprite(ResourceLoader.loadImage("dialogue.png"), 1, 2, null);
				// Dialog height is the screen height minus the command bar and its 2-pixel border.
				dialogueBox = new TextScroller(dialogueSprite, middleFont, screenHeight() - commandSprites.frameHeight - 2);
				return;
			case 12:
				try {
					smallFont = new ExtendedFont(ResourceLoader.loadImage("font_small.png"), "/res/font_small.des");
				}
				catch (final Exception e) {
					smallFont = new ExtendedFont(Font.getFont(
							Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
							0x7f7f7f);
				}

				menuFont = smallFont;
				return;
			case 13:
				// Needs middleFont from stage 11; stage 14 may raise the value further for taller
				// arrow frames.
				lineHeight = Math.max(10, middleFont.getLineHeight() + 2);
				return;
			case 14:
				arrowSprites = new Sprite(ResourceLoader.loadImage("arrows.png"), 1, 5, null);
				lineHeight = Math.max(arrowSprites.frameHeight + 2, lineHeight);
				return;
			case 15:
				menuBgImage = ResourceLoader.loadImage("menubg.png");
				return;
			case 16:
				icqImage = ResourceLoader.loadImage("icq_ig.png");
				return;
			case 17:
				rbImage = ResourceLoader.loadImage("rb_ig.png");
				selectSprites = new Sprite(ResourceLoader.loadImage("sel.png"), 2, 2, null);
				return;
			case 18:
				captionImage = ResourceLoader.loadImage("caption_ig.png");
				blueBarSprites = new Sprite(ResourceLoader.loadImage("bluePR.png"), 5, 1, null);
				return;
			case 19:
				appImage = ResourceLoader.loadImage("app_ig.png");
				lockedImage = ResourceLoader.loadImage("locked.png");
				return;
			case 20:
				checkboxSprites = new Sprite(ResourceLoader.loadImage("checkbox.png"), 1, 2, null);
				return;
			case 21:
				volumeSprites = new Sprite(ResourceLoader.loadImage("volume.png"), 1, 2, null);
				return;
			case 22:
				// precalculate wrapping for some of the UI texts
				hasWrappedText = false;

				// skip trailing empty lines
				int last;
				// Counts back from the end until a non-empty line is found, so last is the count
				// of lines up to the last non-empty one; with 120 lines of which the last two are
				// empty, last is 118.
				for (last = texts.getLineCount(); texts.getLine(last - 1).equals(""); last--) {}

				wrappedLines = new String[textKeys.length][];
				for (int i = 0; i < textKeys.length; i++) {
					String line = texts.getLine(textKeys[i]);

					// Texts 46 and 95 have the placeholder "x.x.x" replaced by the MIDlet-Version
					// property; the line must contain it.
					if (textKeys[i] == 46 || textKeys[i] == 95) {
						int sharp = line.indexOf("x.x.x");
						line = line.substring(0, sharp) +
							this.midlet.getAppProperty("MIDlet-Version") +
							line.substring(sharp + 5);
					}

					// Texts -13 to -16 are taken from the end of the table, relative to last:
					// last-5 or last-4, then last-3, last-2 and last-1.
					if (textKeys[i] == -13) {
						line = texts.getLine(last - (tutorialDone ? 4 : 5));
					}

					if (textKeys[i] == -14) {
						line = texts.getLine(last - 3)
							 + (pages[31].items[0].firePage != 0 ? "\n"
							 + texts.getLine(76)
							 : "");
					}

					if (textKeys[i] == -15) {
						line = texts.getLine(last - 2)
							 + (pages[32].items[0].firePage != 0 ? "\n"
							 + texts.getLine(76)
							 : "");
					}

					if (textKeys[i] == -16) {
						line = texts.getLine(last - 1)
							 + (pages[33].items[0].firePage != 0 ? "\n"
							 + texts.getLine(76)
							 : "");
					}

					// Language list: column 0 of each string table entry, one per line.
					if (textKeys[i] == -18) {
						line = "";
						for (int j = 0; j < StringTable.getInstance().size(); j++) {
							line += StringTable.getInstance().getString(0, j) + "\n";
						}
					}

					String label = readLabel();

					if (textKeys[i] == 86) {
						if (label == null) {
							line = texts.getLine(85) + " " +
								texts.getLine(19) + " " +
								texts.getLine(86);
						}
						else {
							line = texts.getLine(85) + " " +
								label + " " +
								texts.getLine(86);
						}
					}

					if (textKeys[i] == 94) {
						int id = 94;
						if (isDemo()) id = 100;

						if (label == null) {
							line = texts.getLine(85) + " " +
								texts.getLine(91) + " " +
								texts.getLine(id);
						}
						else {
							line = texts.getLine(85) + " " +
								label + " " +
								texts.getLine(id);
						}
					}

					if (line == null) line = "";

					// Kind 1 wraps in the small font to 79% of the screen minus 2; on a 240-pixel
					// screen that is 187. Kind 2 wraps upper case in the middle font to 80% minus
					// 2 minus the width of "0", that is 190 minus that width.
					if (textKeyKinds[i] == 1)
					wrappedLines[i] = smallFont.wrap(line, screenWidth() * Math.min(79, 90) / 100  - 2);
					if (textKeyKinds[i] == 2)
					wrappedLines[i] = middleFont.wrap(line.toUpperCase(), screenWidth() * Math.min(80, 90) / 100  - 2 - middleFont.stringWidth("0"));
					if (textKeyKinds[i] == 3)
					wrappedLines[i] = bigFont.wrap(line, screenWidth());

					// language names that do not fit one line get two lines each
					if (textKeys[i] == -18 &&
							wrappedLines[i].length > StringTable.getInstance().size()) {
						hasWrappedText = true;
						wrappedLines[i] = new String[StringTable.getInstance().size() * 2];

						for (int j = 0; j < StringTable.getInstance().size(); j++) {
							String langName = StringTable.getInstance().getString(0, j);

							String[] temp = middleFont.wrap(langName.toUpperCase(),
													 screenWidth() * Math.min(80, 90) / 100  - 2 - middleFont.stringWidth("0"));
							wrappedLines[i][j*2  ] = temp[0];
							wrappedLines[i][j*2+1] = (temp.length > 1) ? temp[1] : "";
						}
					}
				}
				return;
			case 23:
				// Applies the saved volume and music setting; the first music check comes 4 s
				// after loading.
				DeviceControl.loadSounds(Resources.menuTracks, Resources.menuTypes);
				DeviceControl.setVolume(playerState.volume);
				DeviceControl.setSoundEnabled(playerState.isMusicOn());

				timerDeadline = System.currentTimeMillis() + 4000L;
				break;
			default:
				break;
		}
	}

	/**
	 * Number of stages run by runStage.
	 */
	public final int getDuration() {
		// Matches the highest stage number handled by setStep.
		return 23;
	}

	/**
	 * Destroy non permanent resources
	 */
	public final void unload() {
		// The first unload after a language change keeps all resources; the flag is cleared so the
		// next one runs in full.
		if (skipNextUpdate) {
			skipNextUpdate = false;
			return;
		}

		// The device volume is copied back into the player settings before all sound is stopped.
		playerState.volume = (byte) DeviceControl.getVolume();
		DeviceControl.stopAll();

		arrowSprites = null; ResourceLoader.unloadImage("arrows.png");
		commandSprites = null; ResourceLoader.unloadImage("commands.png");
		menuBgImage = null; ResourceLoader.unloadImage("menubg.png");
		icqImage = null; ResourceLoader.unloadImage("icq_ig.png");
		rbImage = null; ResourceLoader.unloadImage("rb_ig.png");
		captionImage = null; ResourceLoader.unloadImage("caption_ig.png");
		appImage = null; ResourceLoader.unloadImage("app_ig.png");
		checkboxSprites = null; ResourceLoader.unloadImage("checkbox.png");
		volumeSprites = null; ResourceLoader.unloadImage("volume.png");
		selectSprites = null; ResourceLoader.unloadImage("sel.png");
		blueBarSprites = null;
		lockedImage = null; ResourceLoader.unloadImage("locked.png");
		gmg1Image = null; ResourceLoader.unloadImage("gmg1.png");
		gmg2Image = null; ResourceLoader.unloadImage("gmg2.png");
		gmg3Image = null; ResourceLoader.unloadImage("gmg3.png");

		smallFont = null; ResourceLoader.unloadImage("font_small.png");
		middleFont = null;
		bigFont = null;

		// Rebuilt by stage 22 on the next load.
		wrappedLines = null;

		// Forces each item to measure its label again on the next paint.
		resetItemCache();
	}

	public final void update() {
		// The key is handled first, so an action it schedules runs further down in the same
		// update.
		if (queuedPage != 0) {
			handleKey(queuedPage);
			queuedPage = 0;
		}

		if (pendingAction != ACTION_NONE) {
			switch (pendingAction) {
				case 1:
					pendingAction = ACTION_NONE;
					DeviceControl.stopPlayback();
					// Action 1 leaves the menu for start screen 3.
					MicroEngine.setStartScreen(3);
					return;
				// Action 3 starts the first game entry. Unconfirmed, with a saved state in which a
				// seat has kind 1, page 2 asks first; any other saved state leads to page 19; with
				// no state the player's mode and side are reset and page 3 opens, with page 4 set
				// to go back to 3. Trace: page 2 answered leads to action 5, selectedMode 11 and
				// action 3 again; that skips page 2 and opens page 19 with selectedMode 1, and
				// action 16 there clears the state and schedules action 3 for a fresh start.
				case 3:
					pendingAction = ACTION_NONE;
					if (selectedMode != 11) {
						selectedMode = 1;
					}
					if (selectedMode < 10 && turnState.hasState && (turnState.seatKinds[0] == 1 || turnState.seatKinds[1] == 1)) {
						setPage(2);
						return;
					}
					if (turnState.hasState) {
						selectedMode = 1;
						setPage(19);
						return;
					}
					selectedMode = 1;
					playerState.mode = 0;
					playerState.side = 0;
					pages[4].nextPage = 3;
					setPage(3);
					return;
				case 4:
					pendingAction = ACTION_NONE;
					if (selectedMode != 12) {
						selectedMode = 2;
					}
					// The second entry asks on page 2 only when both seats have kind 0; a fresh
					// start sets mode -1 and makes page 4 return to page 1 item 1 (id 257).
					if (selectedMode < 10 && turnState.hasState && turnState.seatKinds[0] == 0 && turnState.seatKinds[1] == 0) {
						setPage(2);
						return;
					}
					if (turnState.hasState) {
						selectedMode = 2;
						setPage(19);
						return;
					}
					selectedMode = 2;
					playerState.mode = -1;
					playerState.side = 0;
					pages[4].nextPage = 257;
					setPage(4);
					return;
				case 5:
					pendingAction = ACTION_NONE;
					// Adding 10 marks the question as answered; parity chooses the entry again, 11
					// odd giving action 3 and 12 even giving action 4.
					selectedMode += 10;
					if (selectedMode % 2 == 0) {
						scheduleAction(4, 0);
						return;
					}
					scheduleAction(3, 0);
					return;
				case 6:
					pendingAction = ACTION_NONE;
					// Steps the mode forward 0, 1, 2, 0; action 7 steps it backward 2, 1, 0, 2.
					if (playerState.mode == 0) {
						playerState.mode = 1;
						return;
					}
					if (playerState.mode == 1) {
						playerState.mode = 2;
						return;
					}
					if (playerState.mode == 2) {
						playerState.mode = 0;
					}
					return;
				case 7:
					pendingAction = ACTION_NONE;
					if (playerState.mode == 0) {
						playerState.mode = 2;
						return;
					}
					if (playerState.mode == 1) {
						playerState.mode = 0;
						return;
					}
					if (playerState.mode == 2) {
						playerState.mode = 1;
					}
					return;
				case 8:
					pendingAction = ACTION_NONE;
					if (playerState.side == 0) {
						playerState.side = 1;
						return;
					}
					if (playerState.side == 1) {
						playerState.side = 0;
					}
					return;
				case 9:
					pendingAction = ACTION_NONE;
					playerState.setTimerOn(!playerState.isTimerOn());
					return;
				case 10:
					pendingAction = ACTION_NONE;
					playerState.setHintsOn(!playerState.isHintsOn());
					return;
				case 11:
					pendingAction = ACTION_NONE;
					// Actions 11 and 12 answer the sound question with on or off and then open the
					// main menu.
					playerState.setMusicOn(true);
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					setPage(1);
					return;
				case 12:
					pendingAction = ACTION_NONE;
					playerState.setMusicOn(false);
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					setPage(1);
					return;
				case 13:
					pendingAction = ACTION_NONE;
					// Turning music on also sets device volume 30 and stores the 1000 marker so
					// that the next update plays track 1 once.
					playerState.setMusicOn(!playerState.isMusicOn());
					if (playerState.isMusicOn()) {
						DeviceControl.setVolume(30);
					}
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					timerDeadline = System.currentTimeMillis();
					if (playerState.isMusicOn()) {
						timerDeadline = 1000L;
					}
					return;
				case 14:
					// cycle the volume in steps of 20
					pendingAction = ACTION_NONE;
					// Volume cycles in steps of 20 and wraps: 90 becomes min(110,100)=100, and the
					// press after that gives 0.
					if (playerState.volume >= 100) {
						playerState.volume = 0;
					} else {
						playerState.volume = (byte) Math.min(playerState.volume + 20, 100);
					}
					// The deadline set to now makes the music check run on the next update.
					if (playerState.volume != DeviceControl.getVolume()) {
						DeviceControl.setVolume(playerState.volume);
						timerDeadline = System.currentTimeMillis();
					}
					// Music is kept on exactly when the volume is above 0.
					if (playerState.volume <= 0 && playerState.isMusicOn()) {
						playerState.setMusicOn(false);
					}
					if (playerState.volume > 0 && !playerState.isMusicOn()) {
						playerState.setMusicOn(true);
					}
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					if (playerState.isMusicOn()) {
						timerDeadline = 1000L;
					}
					return;
				case 15:
					pendingAction = ACTION_NONE;
					playerState.setVibrationOn(!playerState.isVibrationOn());
					MicroEngine.setVibrationEnabled(playerState.isVibrationOn());
					MicroEngine.vibrate(200);
					return;
				case 16:
					pendingAction = ACTION_NONE;
					// When either seat has kind 1, counter column 2 of the saved duel is
					// incremented before the saved state is dropped and the chosen entry restarts.
					if (turnState.seatKinds[0] == 1 || turnState.seatKinds[1] == 1) {
						statsTable.increment(turnState.duelIndex, 2);
					}
					turnState.hasState = false;
					if (selectedMode % 2 == 0) {
						scheduleAction(4, 0);
						return;
					}
					scheduleAction(3, 0);
					return;
				case 17:
					pendingAction = ACTION_NONE;
					// Actions 17 and 18 raise or lower the volume by 20, clamped to 0..100, and
					// sync music the same way as action 14.
					playerState.volume = (byte) Math.min(playerState.volume + 20, 100);
					if (playerState.volume != DeviceControl.getVolume()) {
						DeviceControl.setVolume(playerState.volume);
						timerDeadline = System.currentTimeMillis();
					}
					if (playerState.volume <= 0 && playerState.isMusicOn()) {
						playerState.setMusicOn(false);
					}
					if (playerState.volume > 0 && !playerState.isMusicOn()) {
						playerState.setMusicOn(true);
					}
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					if (playerState.isMusicOn()) {
						timerDeadline = 1000L;
					}
					return;
				case 18:
					pendingAction = ACTION_NONE;
					playerState.volume = (byte) Math.max(playerState.volume - 20, 0);
					if (playerState.volume != DeviceControl.getVolume()) {
						DeviceControl.setVolume(playerState.volume);
						timerDeadline = System.currentTimeMillis();
					}
					if (playerState.volume <= 0 && playerState.isMusicOn()) {
						playerState.setMusicOn(false);
					}
					if (playerState.volume > 0 && !playerState.isMusicOn()) {
						playerState.setMusicOn(true);
					}
					DeviceControl.setSoundEnabled(playerState.isMusicOn());
					if (playerState.isMusicOn()) {
						timerDeadline = 1000L;
					}
					return;
				case 19:
					// build the statistics texts
					pendingAction = ACTION_NONE;
					// Builds the three statistics texts -10, -11 and -12 from records 0, 1 and 2;
					// the index is found by a linear search, so -11 lands at index 7. Each has 23
					// lines: three blocks (all games, with timer, with types) of a heading, three
					// label and value pairs and a blank separator, the last block without the
					// blank.
					for (int key = -10; key >= -12; key--) {
						int index;
						for (index = 0; index < textKeys.length && textKeys[index] != key; index++) {}
						int record = 0;
						if (key == -11) {
							record = 1;
						}
						if (key == -12) {
							record = 2;
						}
						wrappedLines[index] = new String[23];
						wrappedLines[index][0] = "" + texts.getLine(55);
						wrappedLines[index][1] = "" + texts.getLine(56);
						wrappedLines[index][2] = "" + statsTable.getCounter(record).allGames[0];
						wrappedLines[index][3] = "" + texts.getLine(57);
						wrappedLines[index][4] = "" + statsTable.getCounter(record).allGames[1];
						wrappedLines[index][5] = "" + texts.getLine(58);
						wrappedLines[index][6] = "" + statsTable.getCounter(record).allGames[2];
						wrappedLines[index][7] = "";
						wrappedLines[index][8] = "" + texts.getLine(36);
						wrappedLines[index][9] = "" + texts.getLine(56);
						wrappedLines[index][10] = "" + statsTable.getCounter(record).withTimer[0];
						wrappedLines[index][11] = "" + texts.getLine(57);
						wrappedLines[index][12] = "" + statsTable.getCounter(record).withTimer[1];
						wrappedLines[index][13] = "" + texts.getLine(58);
						wrappedLines[index][14] = "" + statsTable.getCounter(record).withTimer[2];
						wrappedLines[index][15] = "";
						wrappedLines[index][16] = "" + texts.getLine(37);
						wrappedLines[index][17] = "" + texts.getLine(56);
						wrappedLines[index][18] = "" + statsTable.getCounter(record).withTypes[0];
						wrappedLines[index][19] = "" + texts.getLine(57);
						wrappedLines[index][20] = "" + statsTable.getCounter(record).withTypes[1];
						wrappedLines[index][21] = "" + texts.getLine(58);
						wrappedLines[index][22] = "" + statsTable.getCounter(record).withTypes[2];
					}
					setPage(9);
					return;
				case 20:
					pendingAction = ACTION_NONE;
					DeviceControl.stopPlayback();
					// The highlighted item index becomes the locale index, because the language
					// page has one item per string table entry.
					playerState.setLocaleIndex((byte) currentItem);
					if (languageChoicePending) {
						MicroEngine.setStartScreen(1);
					} else {
						MicroEngine.setStartScreen(2);
					}
					languageChoicePending = false;
					skipNextUpdate = true;
					return;
				case 21:
					pendingAction = ACTION_NONE;
					// Page 15's back target becomes page 1 with the current item selected, e.g.
					// item 3 gives 259.
					pages[15].nextPage = 256 + currentItem;
					setPage(15);
					return;
				case 22:
					pendingAction = ACTION_NONE;
					// Opens the link of the page under the dialog; any failure of the request is
					// ignored, and action 23 then returns to that page.
					if (returnPage == 30) {
						try {
							midlet.platformRequest(firstLinkUrl);
						} catch (Throwable t) {}
					} else if (returnPage == 31) {
						try {
							midlet.platformRequest(secondLinkUrl);
						} catch (Throwable t) {}
					} else if (returnPage == 32) {
						try {
							midlet.platformRequest(thirdLinkUrl);
						} catch (Throwable t) {}
					} else if (returnPage == 33) {
						try {
							midlet.platformRequest(fourthLinkUrl);
						} catch (Throwable t) {}
					}
					scheduleAction(23, 0);
					return;
				case 23:
					pendingAction = ACTION_NONE;
					setPage(returnPage);
					return;
				case 24:
					pendingAction = ACTION_NONE;
					playerState.setRandomStart(!playerState.isRandomStart());
					return;
				case 27:
					// In demo mode action 27 opens status page 37; from the main menu it also sets
					// pendingRewind, which stops the status page from moving on by itself.
					if (isDemo()) {
						if (currentPage == 1) {
							pendingRewind = true;
						}
						pendingAction = ACTION_NONE;
						setPage(37);
						return;
					}
					// fall through
				case 25:
					pendingAction = ACTION_NONE;
					if (pendingRewind) {
						pendingRewind = false;
						setPage(262);
						return;
					}
					DeviceControl.stopPlayback();
					setPage(34);
					return;
				case 26:
					// Action 26 opens the buy URL, ignoring failures, and then falls through to
					// leave the application.
					try {
						midlet.platformRequest(readUrl());
					} catch (Throwable t) {}
					// fall through
				case 2:
					// leave the application
					pendingAction = ACTION_NONE;
					DeviceControl.stopPlayback();
					MicroEngine.exit();
					return;
				default:
					break;
			}
		}

		// Credit pages scroll one pixel per update; type 3 pages always keep item 0 selected.
		if (pages[currentPage].type == 4) {
			listScroll++;
		}
		if (pages[currentPage].type == 3) {
			currentItem = 0;
		}

		switch (transitionMode) {
			case SCREEN_TRANS_IN:
				// Only list pages (type 0) animate; on any other type the slide-in ends on its
				// first update.
				transitionProgress = (int) Math.min((System.currentTimeMillis() - transitionStart) * 100L / 300L, 100L);
				if (transitionProgress < 100 && pages[currentPage].type == 0) {
					break;
				}
				transitionMode = SCREEN_TRANS_NONE;
				transitionProgress = 0;
				break;
			case SCREEN_TRANS_OUT:
				transitionProgress = (int) Math.min((System.currentTimeMillis() - transitionStart) * 100L / 300L, 100L);
				if (transitionProgress < 100 && pages[currentPage].type == 0) {
					break;
				}
				// Mode is still SCREEN_TRANS_OUT here, so setPage switches pages right away
				// instead of starting another slide.
				setPage(transitionTarget);
				transitionMode = SCREEN_TRANS_IN;
				transitionStart = System.currentTimeMillis();
				transitionProgress = 0;
				break;
			case ITEM_TRANS_NEXT:
			case ITEM_TRANS_PREV:
				// An item move is committed only after the full 300 ms; until then currentItem
				// keeps the old index.
				transitionProgress = (int) Math.min((System.currentTimeMillis() - transitionStart) * 100L / 300L, 100L);
				if (transitionProgress >= 100) {
					if (transitionMode == ITEM_TRANS_NEXT) {
						currentItem = nextItemIndex();
					}
					if (transitionMode == ITEM_TRANS_PREV) {
						currentItem = prevItemIndex();
					}
					transitionMode = SCREEN_TRANS_NONE;
				}
				break;
			default:
				break;
		}

		String commandLeft = null;
		String commandRight = null;
		// The right soft key shows "C" on dialogs, the main menu and page 29, and "B" on other
		// pages that have a next action or page.
		if (pages[currentPage].nextAction != 0 || pages[currentPage].nextPage != 0) {
			if (pages[currentPage].type != 1 && pages[currentPage] != pages[1] && pages[currentPage] != pages[29]) {
				commandRight = "B";
			} else {
				commandRight = "C";
			}
		}
		// The left key shows "O" when the page or the current item has a select or soft-left
		// target; this reads items[currentItem], so currentItem must be valid for pages with
		// items.
		if (pages[currentPage].selectAction != 0 || pages[currentPage].selectPage != 0
				|| pages[currentPage].items != null && (pages[currentPage].items[currentItem].softLeftAction != 0
				|| pages[currentPage].items[currentItem].softLeftPage != 0)) {
			commandLeft = "O";
		}
		MicroEngine.setCommandsStrings(commandLeft, commandRight);

		// menu music timing
		if (System.currentTimeMillis() >= timerDeadline) {
			// On these pages and on dialogs the menu tune is put off by 4 s; page 17 polls every
			// 1001 ms and plays track 1 only when the 1000 marker is set.
			if (currentPage == 16 || currentPage == 18 || currentPage == 24 || currentPage == 26 || currentPage == 25
					|| currentPage == 17 || pages[currentPage].type == 1) {
				if (currentPage == 17) {
					if (timerDeadline == 1000L) {
						DeviceControl.playSound(1, 1);
					}
					timerDeadline = System.currentTimeMillis() + 1000L + 1L;
					return;
				}
				timerDeadline = System.currentTimeMillis() + 4000L;
				return;
			}
			// Elsewhere the marker plays track 1 and waits 4 s; otherwise track 0 plays and the
			// next check is 60 s later, unless the sound question is open.
			if (timerDeadline == 1000L) {
				DeviceControl.playSound(1, 1);
				timerDeadline = System.currentTimeMillis() + 4000L;
				return;
			}
			if (!soundQuestionPending) {
				DeviceControl.playSound(0, 1);
				timerDeadline = System.currentTimeMillis() + 60000L;
			}
		}
	}

	public final void pause(long when) {
		// Settings are saved unless the sound question is still open; both pause and resume force
		// the page under a dialog to be painted again.
		DeviceControl.stopPlayback();
		if (!soundQuestionPending) {
			RecordStorage.getInstance().save();
		}

		repaintNeeded = true;
	}

	public final void resume() {
		repaintNeeded = true;
	}

	/**
	 * Paints menu interface
	 */
	public final void render(final Graphics graphics) {
		// The whole menu is painted into the back buffer first and copied in one call.
		paintPanel(offscreenImage.getGraphics());
		graphics.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public final void onKey(int page) {
		queuedPage = page;
	}

	private void handleKey(final int key) {
		final MenuPage page;
		final MenuItem item;
		MenuItem clicked;

		// An out-of-range page index is reset to page 0; a null slot, such as page 5 before stage
		// 7, ignores the key.
		if (currentPage >= 0 && currentPage < pages.length) {
			page = pages[currentPage];
		}
		else {
			currentPage = 0;
			page = pages[currentPage];
		}

		if (page == null) return;

		// Item stays null for pages without items or with currentItem out of range.
		if (page.items != null &&
				currentItem >= 0 && currentItem < page.items.length) {
			item = page.items[currentItem];
		}
		else {
			item = null;
		}

		switch (key) {
			// Codes 1 and 16384 both mean up. List pages move the cursor; types 3, 5 and 6 scroll
			// their text instead.
			case 1:
			case 16384:
				// up
				if (page.type != 3 && page.type != 5 && page.type != 6) {
					if (item == null) return;

					switch (transitionMode) {
						case SCREEN_TRANS_NONE:
							if (prevItemIndex() != currentItem) {
								transitionMode = ITEM_TRANS_PREV;
								transitionStart = System.currentTimeMillis();
							}
							return;
						case ITEM_TRANS_NEXT:
							// Up during a move down cancels that move.
							transitionMode = SCREEN_TRANS_NONE;
							return;
						case ITEM_TRANS_PREV:
							if (prevItemIndex() != currentItem) {
								// Up while a move up is running commits it at once and the
								// animation keeps going, so fast presses skip one more item when
								// it ends.
								currentItem = prevItemIndex();
							}
							return;
						default:
							return;
					}
				}
				listScroll--;
				return;
			case 2:
			// Codes 2 and 1048576 both mean down; same rules as up with the directions swapped.
			case 1048576:
				// down
				if (page.type != 3 && page.type != 5 && page.type != 6) {
					if (item == null) return;

					switch (transitionMode) {
						case SCREEN_TRANS_NONE:
							if (nextItemIndex() != currentItem) {
								transitionMode = ITEM_TRANS_NEXT;
								transitionStart = System.currentTimeMillis();
							}
							return;
						case ITEM_TRANS_NEXT:
							if (nextItemIndex() != currentItem) {
								currentItem = nextItemIndex();
							}
							return;
						case ITEM_TRANS_PREV:
							transitionMode = SCREEN_TRANS_NONE;
							return;
						default:
							return;
					}
				}
				listScroll++;
				return;
			case 4:
			case 65536:
				// left
				if (item != null) {
					// The left key uses the item's up fields and is ignored during any animation.
					if (transitionMode != SCREEN_TRANS_NONE) return;

					if (item.upAction != ACTION_NONE) {
						scheduleAction(item.upAction, item.upPage);
						return;
					}
					if (item.upPage != 0) {
						setPage(item.upPage);
						return;
					}
				}
				break;
			case 8:
			case 262144:
				// right
				if (item != null) {
					// The right key uses the item's down fields.
					if (transitionMode != SCREEN_TRANS_NONE) return;

					if (item.downAction != ACTION_NONE) {
						scheduleAction(item.downAction, item.downPage);
						return;
					}
					if (item.downPage != 0) {
						setPage(item.downPage);
						return;
					}
				}
				break;
			case 16:
			case 131072:
				// fire
				if (item == null) return;

				// A running item move is finished first, so fire acts on the item the cursor was
				// moving to.
				switch (transitionMode) {
					case ITEM_TRANS_NEXT:
						currentItem = nextItemIndex();
						transitionMode = SCREEN_TRANS_NONE;
						break;
					case ITEM_TRANS_PREV:
						currentItem = prevItemIndex();
						transitionMode = SCREEN_TRANS_NONE;
						break;
					default:
						break;
				}

				try {
					// Guards the index if the page has fewer items than currentItem.
					clicked = page.items[currentItem];
				}
				catch (final Throwable t) {
					clicked = null;
				}

				if (clicked != null) {
					// Fire is ignored during a page slide.
					if (transitionMode != SCREEN_TRANS_NONE) return;

					if (clicked.fireAction != ACTION_NONE) {
						scheduleAction(clicked.fireAction, clicked.firePage);
						return;
					}
					if (clicked.firePage != 0) {
						setPage(clicked.firePage);
						return;
					}
				}
				break;
			case 1024:
				// left soft key
				if (transitionMode != SCREEN_TRANS_NONE) return;

				if (item != null) {
					if (item.softLeftAction != ACTION_NONE) {
						scheduleAction(item.softLeftAction, item.softLeftPage);
						return;
					}
					if (item.softLeftPage != 0) {
						setPage(item.softLeftPage);
						return;
					}
				}
				if (page.selectAction != ACTION_NONE) {
					scheduleAction(page.selectAction, page.selectPage);
					return;
				}
				if (page.selectPage != 0) {
					setPage(page.selectPage);
					return;
				}
				break;
			case 2048:
				// right soft key
				if (transitionMode != SCREEN_TRANS_NONE) return;

				if (item != null) {
					if (item.softRightAction != ACTION_NONE) {
						scheduleAction(item.softRightAction, item.softRightPage);
						return;
					}
					if (item.softRightPage != 0) {
						setPage(item.softRightPage);
						return;
					}
				}
				if (page.nextAction != ACTION_NONE) {
					scheduleAction(page.nextAction, page.nextPage);
					return;
				}
				if (page.nextPage != 0) {
					setPage(page.nextPage);
					return;
				}
				break;
			default:
				break;
		}
	}

	// page ids of 256 and above carry the page in the high byte and the item in the low byte
	private void setPage(int newPage) {
		// Pages 34 and 37 move on by time, so their start time is recorded.
		if (newPage == 34 || newPage == 37) {
			pageStartTime = System.currentTimeMillis();
		}

		MenuPage np;
		// Example: 1796 gives page 1796>>8 = 7 and item 1796-1792 = 4.
		if (newPage >= 256)
			np = pages[newPage >> 8];
		else
			np = pages[newPage];

		// slide out first unless a dialog is involved
		if (np.type != 1 &&
			pages[currentPage].type != 1 &&
			transitionMode != SCREEN_TRANS_OUT) {
			transitionMode = SCREEN_TRANS_OUT;
			transitionTarget = newPage;
			transitionStart = System.currentTimeMillis();
			transitionProgress = 0;
			return;
		}

		// Opening a dialog or page 29 remembers the page beneath and its scroll; paintPanel paints
		// that page under the dialog.
		if (np.type != 1 && np != pages[29]) {
			returnPage = 0;
		}
		else {
			returnPage = currentPage;
			savedScroll = listScroll;
		}

		// Leaving a dialog restores the scroll of the page beneath; otherwise -10000 marks a fresh
		// page, which text and list pages clamp to 0 and credit pages start below the visible
		// area.
		if (pages[currentPage].type == 1) {
			listScroll = savedScroll;
		}
		else {
			listScroll = -10000;
		}

		currentPage = (newPage >= 256 ? newPage >> 8 : newPage);
		currentItem = (newPage >= 256 ? newPage - (currentPage << 8) : 0);
	}

	private static void scheduleAction(int action, int afterPage) {
		// afterPage becomes transitionTarget when positive, else 0; actions that call setPage
		// replace it again.
		pendingAction = action;
		if (afterPage > 0) {
			transitionTarget = afterPage;
			return;
		}
		transitionTarget = 0;
	}

	private static int nextItemIndex() {
		int out;

		// Clamps at the last item without wrapping, so on the last item it returns currentItem and
		// handleKey starts no move.
		if ((out = currentItem + 1) > pages[currentPage].items.length - 1) {
			out = pages[currentPage].items.length - 1;
		}
		return out;
	}

	private static int prevItemIndex() {
		int out;

		// Clamps at item 0 without wrapping.
		if ((out = currentItem - 1) < 0) {
			out = 0;
		}
		return out;
	}

	private void paintPanel(final Graphics graphics) {
		// Nothing is painted on page 0 or before the command sprites are loaded, so the back
		// buffer keeps its last contents.
		if (commandSprites != null && currentPage != 0) {
			if (currentPage == 6) {
				LoadingScreen.drawBar(graphics, 100, 100);
			}

			// command bar background
			graphics.setColor(0x8fbe01);
			graphics.fillRect(0, screenHeight() - commandSprites.frameHeight - 2,
							    screenWidth(), commandSprites.frameHeight + 2);

			// repaint the page under a dialog first
			if (returnPage != 0 && repaintNeeded) {
				int page = currentPage;
				int scroll = listScroll;

				currentPage = returnPage;
				listScroll = savedScroll;

				paintPage(graphics, 0, 0, screenWidth(), screenHeight() -
						commandSprites.frameHeight - 2);

				currentPage = page;
				listScroll = scroll;
				repaintNeeded = false;
			}

			// Pages get the area above the command bar.
			paintPage(graphics, 0, 0, screenWidth(), screenHeight() -
					commandSprites.frameHeight - 2);
			return;
		}
	}

	private void paintPage(Graphics graphics, final int x, final int y, final int w, final int h) {
		final PaintRegion pr = new PaintRegion(x, y, w, h);

		// Type 7 pages paint through paintScreen; paintListItems then uses the area left by the
		// header.
		if (pages[currentPage].type != 7) {
			paintMenuPage(graphics, pr);
		}
		else {
			paintScreen(graphics, pr);
		}

		paintListItems(graphics, pr);
	}

	private void paintScreen(final Graphics graphics, PaintRegion pr) {
		final ResourceText texts = StringTable.getInstance().getCurrentEntry();

		if (currentPage == 37) {
			graphics.setClip(0, 0, screenWidth(), screenHeight());
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth(), screenHeight());

			paintMenuPage(graphics, pr);

			int ypos = smallFont.getLineHeight();
			String[] lines = smallFont.wrap(texts.getLine(87), screenWidth());
			smallFont.paintLines(graphics, lines, screenWidth() / 2, ypos,
					Graphics.HCENTER | Graphics.TOP);
			ypos += smallFont.getLineHeight() * (lines.length + 1);

			String[] lines2 = smallFont.wrap(texts.getLine(88), screenWidth());
			smallFont.paintLines(graphics, lines2, screenWidth() / 2, ypos,
					Graphics.HCENTER | Graphics.TOP);
			ypos += smallFont.getLineHeight() * (lines2.length + 1);

			if (readUrl() != null) {
				smallFont.paintWrapped(graphics, texts.getLine(89), screenWidth(),
						screenWidth() / 2, ypos, Graphics.HCENTER | Graphics.TOP);
			} else {
				smallFont.paintWrapped(graphics, texts.getLine(93), screenWidth(),
						screenWidth() / 2, ypos, Graphics.HCENTER | Graphics.TOP);
			}

			// advance status page
			if (!pendingRewind && pageStartTime + 5000L < System.currentTimeMillis()) {
				pendingAction = 25;
			}
			return;
		}

		// splashscreen
		graphics.setClip(0, 0, screenWidth(), screenHeight());
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth(), screenHeight());

		graphics.drawImage(ResourceLoader.loadImage("handsonlogo.png"), screenWidth() / 2, screenHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);

		ExtendedFont systemFont;
		(systemFont = new ExtendedFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0))
				.paint(graphics, texts.getLine(96), screenWidth() / 2, systemFont.getLineHeight(),
						Graphics.HCENTER | Graphics.TOP);
		systemFont.paint(graphics, texts.getLine(97), screenWidth() / 2, screenHeight() - screenHeight() / 6,
				Graphics.HCENTER | Graphics.TOP);

		int wpOverride = 5000;
		if (isDemo()) {
			wpOverride = 2000;
		}

		if (pageStartTime + wpOverride < System.currentTimeMillis()) {
			pendingAction = 2;
		}
	}

	private void paintMenuPage(final Graphics graphics, PaintRegion pr) {
		int x = pr.x;
		int y = pr.y;
		int w = pr.width;
		int h = pr.height;
		final MenuPage page = pages[currentPage];
		String label = null;
		String[] labels = null;
		// Starts from listScroll: a line index on text pages and a pixel offset on credit pages;
		// clamped values are written back.
		int currentCredsLine = listScroll;

		switch (page.type) {
			// Types 0, 3, 5 and 6 share the background; type 0 adds the two corner images and type
			// 6 leaves out the app image.
			case 0:
			case 3:
			case 5:
			case 6:
				graphics.setColor(0x8fbe01);
				graphics.fillRect(x, y, w, h);

				graphics.drawImage(menuBgImage, x + w / 2, y + h - menuBgImage.getHeight() - 2,
						Graphics.HCENTER | Graphics.TOP);

				if (page.type == 0) {
					graphics.drawImage(icqImage, x, y, Graphics.LEFT | Graphics.TOP);
					graphics.drawImage(rbImage, x + w - rbImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
					y += icqImage.getHeight();
				}

				if (page.type != 6) {
					graphics.drawImage(appImage, x + w / 2, y,
						Graphics.HCENTER | Graphics.TOP);
					y += appImage.getHeight();
				}

				y += 0;

				// The main menu has no caption.
				if (page != pages[1]) {
					// On the language page the caption is the highlighted language, read from the
					// -18 text at currentItem.
					if (page.titleId == 38) {
						for (int i = 0; i < textKeys.length; i++)
							if (textKeys[i] == -18)
								label = wrappedLines[i][currentItem];
					}

					if (page.titleId >= 1000) {
						label = StringTable.getInstance().getNames()[page.titleId];
					}

					String website;
					// Caption 19 shows the per-locale label when one is set.
					if (page.titleId == 19 && (website = readLabel()) != null) {
						label = website;
					}

					if (label == null) {
						label = texts.getLine(page.titleId);
					}

					if (label == null) {
						label = "MENU " + String.valueOf(currentPage);
					}

					// Page 2 uses its pre-wrapped middle-font title, one line per row.
					if (page == pages[2]) {
						for (int i = 0; i < textKeys.length; i++) {
							if (textKeys[i] == page.titleId) {
								labels = wrappedLines[i];
							}
						}

						if (labels == null)
							labels = new String[] { texts.getLine(page.titleId) };

						if (labels == null)
							labels = new String[] { "ERROR" };

						for (int i = 0; i < labels.length; i++) {
							middleFont.paint(graphics, labels[i], x + w / 2,
									y + (captionImage.getHeight() - middleFont.getLineHeight()) / 2,
									Graphics.HCENTER | Graphics.TOP);
							y += 0;
							y += middleFont.getLineHeight();
						}
					}
					else if (page.titleId == 38 && hasWrappedText) {
						// language names use two lines each
						for (int i = 0; i < textKeys.length; i++)
							if (textKeys[i] == -18)
								labels = wrappedLines[i];

						if (labels == null)
							labels = new String[] { "ERROR", "ERROR" };

						int bottom;
						// A single-line name gets one caption band half a band lower, two-line
						// names get two bands; with band height 20 and y 50 both leave y at 90.
						if (labels[currentItem*2 + 1].equals("")) {
							int top = y + captionImage.getHeight() / 2;
							graphics.drawImage(captionImage, x + w / 2, top,
									Graphics.HCENTER | Graphics.TOP);
							bigFont.paint(graphics, labels[currentItem*2], x + w / 2,
									top + (captionImage.getHeight() - bigFont.getLineHeight()) / 2,
									Graphics.HCENTER | Graphics.TOP);
							bottom = (top - captionImage.getHeight() / 2) + captionImage.getHeight();
						} else {
							graphics.drawImage(captionImage, x + w / 2, y,
									Graphics.HCENTER | Graphics.TOP);
							bigFont.paint(graphics, labels[currentItem*2], x + w / 2,
									y + (captionImage.getHeight() - bigFont.getLineHeight()) / 2,
									Graphics.HCENTER | Graphics.TOP);
							bottom = y + captionImage.getHeight();
							graphics.drawImage(captionImage, x + w / 2, bottom,
									Graphics.HCENTER | Graphics.TOP);
							bigFont.paint(graphics, labels[currentItem*2 + 1], x + w / 2,
									bottom + (captionImage.getHeight() - bigFont.getLineHeight()) / 2,
									Graphics.HCENTER | Graphics.TOP);
						}

						y = bottom + captionImage.getHeight();
					}
					else {
						graphics.drawImage(captionImage, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
						bigFont.paint(graphics, label, x + w / 2,
								y + (captionImage.getHeight() - bigFont.getLineHeight()) / 2, Graphics.HCENTER | Graphics.TOP);

						if (page != pages[30] && page != pages[29]) {
							y += 0;
						}
						y += captionImage.getHeight();
					}
				}

				// option on
				if (page.items != null && page.items[0].labelId == 31) {
					LoadingScreen.fightersSprite.setFrame(0);
					LoadingScreen.fightersSprite.setRow(0);
					LoadingScreen.fightersSprite.paint(graphics, x + w / 3, y,
								  Graphics.HCENTER | Graphics.TOP);
					LoadingScreen.fightersSprite.setFrame(1);
					LoadingScreen.fightersSprite.setRow(1);
					if (transitionMode == SCREEN_TRANS_IN || transitionMode == SCREEN_TRANS_OUT) {
						LoadingScreen.fightersSprite.setRow(0);
					}
					LoadingScreen.fightersSprite.paint(graphics, x + 2 * w / 3, y,
								  Graphics.HCENTER | Graphics.TOP);
					y += LoadingScreen.fightersSprite.frameHeight;
				}

				// option off
				if (page.items != null && page.items[0].labelId == 30) {
					LoadingScreen.fightersSprite.setFrame(0);
					LoadingScreen.fightersSprite.setRow(1);
					if (transitionMode == SCREEN_TRANS_IN || transitionMode == SCREEN_TRANS_OUT) {
						LoadingScreen.fightersSprite.setRow(0);
					}
					LoadingScreen.fightersSprite.paint(graphics, x + w / 3, y,
								  Graphics.HCENTER | Graphics.TOP);

					LoadingScreen.fightersSprite.setFrame(1);
					LoadingScreen.fightersSprite.setRow(0);
					LoadingScreen.fightersSprite.paint(graphics, x + 2 * w / 3, y,
								  Graphics.HCENTER | Graphics.TOP);
					y += LoadingScreen.fightersSprite.frameHeight;
				}

				// Mode bar frames 0, 1 and 2 follow labels 23, 24 and 25; they are hidden during
				// slides but keep their space.
				if (page == pages[3] &&
						page.items != null && page.items[0].labelId == 23) {
					blueBarSprites.setRow(0);
					blueBarSprites.setFrame(0);
					if (transitionMode != SCREEN_TRANS_IN &&
							transitionMode != SCREEN_TRANS_OUT) {
						blueBarSprites.paint(graphics,
											x + w / 2,
											y, Graphics.HCENTER | Graphics.TOP);
					}
					y += blueBarSprites.frameHeight;
					y += 0;
				}

				if (page == pages[3] &&
						page.items != null && page.items[0].labelId == 24) {
					blueBarSprites.setRow(0);
					blueBarSprites.setFrame(1);
					if (transitionMode != SCREEN_TRANS_IN &&
							transitionMode != SCREEN_TRANS_OUT) {
						blueBarSprites.paint(graphics,
											x + w / 2,
											y, Graphics.HCENTER | Graphics.TOP);
					}
					y += blueBarSprites.frameHeight;
					y += 0;
				}

				if (page == pages[3] &&
					page.items != null && page.items[0].labelId == 25) {
					blueBarSprites.setRow(0);
					blueBarSprites.setFrame(2);
					if (transitionMode != SCREEN_TRANS_IN &&
							transitionMode != SCREEN_TRANS_OUT) {

						// The third mode shows the lock image while counter 1 has no games in
						// allGames[0].
						if (statsTable.getCounter(1).allGames[0] == 0) {
							graphics.drawImage(lockedImage, x + w / 2,
												y + blueBarSprites.frameHeight / 2,
												Graphics.HCENTER | Graphics.VCENTER);
						} else {
							blueBarSprites.paint(graphics,
												  x + w / 2,
												  y, Graphics.HCENTER | Graphics.TOP);
						}
					}
					y += blueBarSprites.frameHeight;
					y += 0;
				}

				if (page.items != null && page.items[0].labelId == 33) {
					// volume bar, filled part clipped by the volume level
					int clipx = graphics.getClipX();
					int clipw = graphics.getClipWidth();

					volumeSprites.setFrame(0);
					volumeSprites.setRow(0);
					volumeSprites.paint(graphics, x + w / 2, y,
								Graphics.HCENTER | Graphics.TOP);
					volumeSprites.setRow(1);
					// The filled row is clipped to (volume+1)*frameWidth/100 pixels, with music
					// off counting as 0; a 60-pixel frame at volume 40 shows 24 pixels.
					graphics.setClip(x + w / 2 - volumeSprites.frameWidth / 2, graphics.getClipY(),
								(((playerState.isMusicOn() ? playerState.volume : (byte)0) + 1) * volumeSprites.frameWidth) / 100,
								graphics.getClipHeight());

					volumeSprites.paint(graphics,
								 x + w / 2,
								 y,
								 Graphics.HCENTER | Graphics.TOP);

					// Restores the original horizontal clip after the partial fill.
					graphics.setClip(clipx, graphics.getClipY(), clipw, graphics.getClipHeight());
					y += volumeSprites.frameHeight;
					y += 0;
				}

				// Text pages draw item 0 as a selectable row, at the bottom for type 6, except on
				// type 3 pages and page 29; the body text comes from item 1.
				if (page.type != 0 && page.items != null) {
					if (page.type != 3 && page != pages[29]) {
						if (page.type == 6) {
							paintItem(graphics, x + w / 2 - measureItem(page.items[0]) / 2,
									screenHeight() - lineHeight, page.items[0], true);
						}
						else {
							paintItem(graphics, x + w / 2 - measureItem(page.items[0]) / 2,
									  y, page.items[0], true);
							y += 0;
							y += lineHeight;
						}
					}

					if (page == pages[31] && gmg1Image != null) {
						graphics.drawImage(gmg1Image, x + w / 2, y,
										Graphics.HCENTER | Graphics.TOP);
						y += gmg1Image.getHeight();
						y += 0;
					}

					if (page == pages[32] && gmg2Image != null) {
						graphics.drawImage(gmg2Image, x + w / 2, y,
										Graphics.HCENTER | Graphics.TOP);
						y += gmg2Image.getHeight();
						y += 0;
					}

					if (page == pages[33] && gmg3Image != null) {
						graphics.drawImage(gmg3Image, x + w / 2, y,
										Graphics.HCENTER | Graphics.TOP);
						y += gmg3Image.getHeight();
						y += 0;
					}

					// find correct string
					int avail = h - (y - pr.y);

					for (int i = 0; i < textKeys.length; i++)
						if (textKeys[i] == page.items[1].labelId)
							labels = wrappedLines[i];

					if (page.items[1].labelId >= 1000) {
						labels = new String[] { StringTable.getInstance().getNames()[page.items[1].labelId - 1000] };
					}

					if (labels == null)
						labels = new String[] { texts.getLine(page.items[1].labelId) };

					if (labels == null)
						labels = new String[] { "ERROR" };

					// The text box takes 90% of the width, centred by moving right 5%.
					x += w * 10 / 100 / 2;
					w = w * 90 / 100;

					avail -= 2;
					int dispLines;
					// Whole lines only: with 118 pixels left and an 11-pixel font, 118/12 gives 9
					// lines and a box 110 high.
					h = (dispLines = avail / ((page.type == 6 ? menuFont.getLineHeight() : smallFont.getLineHeight()) + 1))
							* ((page.type == 6 ? menuFont.getLineHeight() : smallFont.getLineHeight()) + 1);
					h += 2;

					graphics.setColor(0xc7df80);
					// The border is narrowed by an arrow width when a scrollbar is needed.
					graphics.drawRect(x, y, w - 1 + (dispLines < labels.length ? -arrowSprites.frameWidth : 0), h - 1);

					// Keeps the scroll in 0..lines-visible; 20 lines with 9 visible turn a scroll
					// of 15 into 11, and the value is stored so extra key presses do not pile up.
					if (currentCredsLine < 0)
						currentCredsLine = 0;
					if (dispLines > labels.length)
						dispLines = labels.length;

					if (labels.length - currentCredsLine < dispLines)
						currentCredsLine = labels.length - dispLines;
					listScroll = currentCredsLine;

					// scrollbar
					if (dispLines < labels.length) {
						x++;

						// The thumb is placed by percent of the scroll range over a track of h
						// minus three arrow heights plus 6.
						int posy = Math.min(100 * currentCredsLine / (labels.length - dispLines) * (h - arrowSprites.frameHeight * 3 + 6) / 100,
								h - arrowSprites.frameHeight * 3 + 6);

						arrowSprites.setRow(4);
						arrowSprites.paint(graphics,
							x + w - arrowSprites.frameWidth, y + arrowSprites.frameHeight + posy - 3,
							Graphics.TOP | Graphics.LEFT);

						arrowSprites.setRow(2);
						arrowSprites.paint(graphics,
							x + w - arrowSprites.frameWidth,
							y, Graphics.TOP | Graphics.LEFT);
						arrowSprites.setRow(3);
						arrowSprites.paint(graphics,
							x + w - arrowSprites.frameWidth,
							y + h - arrowSprites.frameHeight,
							Graphics.TOP | Graphics.LEFT);
						x--;

						if (page.type == 6) {
							x -= menuFont.stringWidth("@");
						}
					}

					x++;
					y++;

					for (int i = currentCredsLine; i < currentCredsLine + dispLines; i++) {
						if (page.type == 6) {
							menuFont.paint(graphics, labels[i], x + w / 2 - menuFont.stringWidth(labels[i]) / 2, y,
									Graphics.TOP | Graphics.LEFT);
							y += menuFont.getLineHeight() + 1;
						}
						else {
							// Type 5 centres even lines and left-aligns odd ones; type 6 centres
							// every line in the menu font.
							if (page.type == 5 && i % 2 == 0)
								smallFont.paint(graphics, labels[i], x + w / 2 - smallFont.stringWidth(labels[i]) / 2, y,
										Graphics.TOP | Graphics.LEFT);
							else
								smallFont.paint(graphics, labels[i], x, y,
										Graphics.TOP | Graphics.LEFT);

							y += smallFont.getLineHeight() + 1;
						}
					}
				}
				break;
			case 1:
				// dialog
				for (int i = 0; i < textKeys.length; i++)
					if (textKeys[i] == page.titleId)
						labels = wrappedLines[i];

				if (page.titleId >= 1000) {
					labels = new String[] { StringTable.getInstance().getNames()[page.titleId - 1000] };
				}

				if (labels == null)
					labels = new String[] { texts.getLine(page.titleId) };

				if (labels == null)
					labels = new String[] { "ERROR" };

				// The dialog text comes from the pre-wrapped title lines and the box is centred in
				// the region; the translate is undone afterwards.
				dialogueBox.setLines(labels);
				graphics.translate((w - dialogueBox.getWidth()) / 2, (h - dialogueBox.height) / 2);
				dialogueBox.render(graphics);
				graphics.translate(-(w - dialogueBox.getWidth()) / 2, -(h - dialogueBox.height) / 2);
				break;
			case 4:
				// scrolling credits
				graphics.setColor(0x8fbe01);
				graphics.fillRect(x, y, w, h);
				graphics.drawImage(menuBgImage, x + w / 2, y + h - menuBgImage.getHeight() - 2,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(appImage, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
				y += appImage.getHeight();
				y += 0;

				if (page.titleId >= 1000) {
					StringTable.getInstance().getNames();
				}

				for (int i = 0; i < textKeys.length; i++)
					if (textKeys[i] == page.titleId)
						labels = wrappedLines[i];

				if (labels == null)
					labels = new String[] { texts.getLine(page.titleId) };

				if (labels == null)
					labels = new String[] { "ERROR" };

				// Each title line gets its own caption band; the scrolling body is item 0's text.
				for (int i = 0; i < labels.length; i++) {
					graphics.drawImage(captionImage, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
					bigFont.paint(graphics, labels[i], x + w / 2,
							y + (captionImage.getHeight() - bigFont.getLineHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
					y += captionImage.getHeight();
				}

				int avail = h - (y - pr.y);

				for (int i = 0; i < textKeys.length; i++)
					if (textKeys[i] == page.items[0].labelId)
						labels = wrappedLines[i];

				if (page.items[0].labelId >= 1000) {
					labels = new String[] { StringTable.getInstance().getNames()[page.items[0].labelId - 1000] };
				}

				if (labels == null)
					labels = new String[] { texts.getLine(page.items[0].labelId) };

				if (labels == null)
					labels = new String[] { "ERROR" };

				int textHeight = labels.length * lineHeight;
				x += w * 10 / 100 / 2;
				w = w * 90 / 100;
				h = (avail / lineHeight) * lineHeight;

				// start below the visible area
				if (currentCredsLine < -9000) {
					currentCredsLine = -h;
				}
				listScroll = currentCredsLine;

				for (int i = 0; i < labels.length; i++) {
					if ((i + 1) * lineHeight - currentCredsLine >= 0 && (i + 2) * lineHeight - currentCredsLine <= h) {
						smallFont.paint(graphics, labels[i], x + w / 2,
								(i + 1) * lineHeight + y + lineHeight / 2 - smallFont.getLineHeight() / 2 - currentCredsLine,
								Graphics.HCENTER | Graphics.TOP);
					}
				}

				// Once the offset passes the text height and no slide runs, the page opens its
				// next page; stage 4 sets page 14 to page 1 item 5.
				if (currentCredsLine >= textHeight && transitionMode == SCREEN_TRANS_NONE) {
					setPage(page.nextPage);
				}
				break;
			case 7:
				graphics.setColor(0x8fbe01);
				graphics.fillRect(0, 0, screenWidth(), screenHeight());
				graphics.drawImage(menuBgImage, x + w / 2, y + h - menuBgImage.getHeight() - 2,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				break;
		}

		// Hands on what is left of the region to paintListItems.
		pr.set(x, y, w, h);
	}

	private void paintListItems(final Graphics graphics, PaintRegion pr) {
		final int x = pr.x;
		int y = pr.y;
		final int w = pr.width;
		final int h = pr.height;

		final MenuPage page = pages[currentPage];
		final int idx = currentItem;

		if (page != null && idx >= 0) {
			switch (page.type) {
				case 0:
					if (page.items == null) break;

					int shift = 0;
					int dist = 0;
					int bonus = 0;

					// If all rows do not fit, one row at the top and one at the bottom are kept
					// for the arrows; otherwise the list is centred, except pages 7 and 17.
					int totalHeight = page.items.length * lineHeight;
					int listHeight;

					if (totalHeight > h) {
						listHeight = h - lineHeight * 2;
						y += lineHeight;
					}
					else {
						if (page != pages[7] && page != pages[17]) {
							y += (h - totalHeight) / 2;
						}
						listHeight = totalHeight;
					}

					int rows;
					if ((rows = listHeight / lineHeight) * lineHeight > listHeight) {
						y += (rows * lineHeight - listHeight) / 2;
						listHeight = rows * lineHeight;
					}

					// Keeps the selection in view: below the last row scrolls one step, above the
					// first jumps to it. With 5 rows, 8 items, scroll 0 and item 5, the scroll
					// becomes 1.
					if (listScroll < 0) {
						listScroll = 0;
					}

					if (idx - listScroll >= rows) {
						listScroll++;
					}
					else if (idx < listScroll) {
						listScroll = idx;
					}
					if (rows >= page.items.length) {
						listScroll = 0;
					}

					int item;
					// Up arrow when rows are hidden above.
					if ((item = listScroll) > 0) {
						graphics.setClip(pr.x, pr.y, pr.width, pr.height);
						arrowSprites.setRow(2);
						arrowSprites.paint(graphics, pr.x + pr.width / 2 -
										arrowSprites.frameWidth / 2, pr.y,
										Graphics.TOP | Graphics.LEFT);
					}

					int rowY = y + (listHeight - rows * lineHeight) / 2;
					// Rows are clipped so slides and extra rows stay inside the list.
					graphics.setClip(x, rowY, w, listHeight - (listHeight - rows * lineHeight));

					int shift2 = 0;
					int extra = 0;

					// If the next item is on screen the cursor slides down. On the bottom row the
					// list instead moves up by one row with one extra row drawn, dist going from
					// lineHeight to 0, while the cursor stays put.
					if (transitionMode == ITEM_TRANS_NEXT) {
						if (idx - item < rows - 1) {
							shift = transitionProgress * lineHeight / 100;
						}
						else if (nextItemIndex() != currentItem) {
							dist = lineHeight - transitionProgress * lineHeight / 100;
							shift = lineHeight;
							rowY -= lineHeight;
							extra = 1;
						}

						// cursor width morphs towards the next item
						shift2 = transitionProgress * (measureItem(page.items[nextItemIndex()]) -
								   measureItem(page.items[idx])) / 100;
					}

					// Moving up mirrors this; at the top row one row above is added and dist goes
					// from -lineHeight to 0.
					if (transitionMode == ITEM_TRANS_PREV) {
						if (idx > item) {
							shift = -(transitionProgress * lineHeight / 100);
						}
						else if (prevItemIndex() != currentItem) {
							dist = transitionProgress * lineHeight / 100 - lineHeight;
							shift = -lineHeight;
							if (item > 0) item--;
							extra = 1;
						}

						shift2 = transitionProgress * (measureItem(page.items[prevItemIndex()]) -
								   measureItem(page.items[idx])) / 100;
					}

					// page slide
					if (transitionMode == SCREEN_TRANS_OUT) {
						bonus = transitionProgress * w / 100;
					}

					if (transitionMode == SCREEN_TRANS_IN) {
						bonus = (100 - transitionProgress) * w / 100;
					}

					for (; item < rows + extra + listScroll && item < page.items.length; item++) {
						if (transitionMode == ITEM_TRANS_PREV) {
							// For moves up the cursor is drawn from the item it leaves, one row
							// lower.
							if (item + 1 == idx && bonus == 0) {
								paintCursorBox(graphics, x + w / 2 -
									(measureItem(page.items[item + 1]) + shift2) / 2,
										  rowY + shift + lineHeight,
										  measureItem(page.items[item + 1]) + shift2, lineHeight, shift2 != 0);
							}
						}
						else if (item == idx && bonus == 0) {
							paintCursorBox(graphics, x + w / 2 -
								(measureItem(page.items[item]) + shift2) / 2,
								  rowY + shift, measureItem(page.items[item]) + shift2, lineHeight, shift2 != 0);
						}

						// Side arrows appear only on the selected item when nothing is moving.
						paintItem(graphics, x + w / 2 - measureItem(page.items[item]) / 2 +
								(item % 2 == 0 ? -bonus : bonus),
								  rowY + dist, page.items[item], (item == idx && transitionMode == SCREEN_TRANS_NONE));

						rowY += lineHeight;
					}

					// Down arrow when rows are hidden below.
					if (listScroll + rows < page.items.length) {
						graphics.setClip(pr.x, pr.y, pr.width, pr.height);
						arrowSprites.setRow(3);
						arrowSprites.paint(graphics, pr.x + pr.width / 2 -
							arrowSprites.frameWidth / 2, pr.y + pr.height - arrowSprites.frameHeight - 5,
							Graphics.TOP | Graphics.LEFT);
					}
					break;
				default:
					break;
			}
			return;
		}
	}

	// selected - draws the side arrows
	private void paintItem(final Graphics graphics, int x, final int cy, final MenuItem item, final boolean selected) {
		// Refreshes the label when the cache is empty or the label id has changed.
		if (item.cachedId == -1 || item.cachedId != item.labelId) measureItem(item);

		final int y = cy + lineHeight / 2;

		x += 2;

		// the locked mode cannot be chosen
		if (pages[currentPage] == pages[3]) {
			if (item.labelId == 25 && statsTable.getCounter(1).allGames[0] == 0) {
				pages[currentPage].selectPage = 0;
				pages[currentPage].items[0].firePage = 0;
			}
			else {
				pages[currentPage].selectPage = 4;
				pages[currentPage].items[0].firePage = 4;
			}
		}

		// The left arrow uses row 0 and only shows when selected, but space is kept whenever
		// either arrow exists so the label does not jump.
		if (item.upAction != ACTION_NONE || item.upPage != 0) {
			arrowSprites.setRow(0);
			if (selected) {
				arrowSprites.paint(graphics, x, y - arrowSprites.frameWidth / 2,
							   Graphics.TOP | Graphics.LEFT);
			}
		}

		if (item.upAction != ACTION_NONE || item.upPage != 0 ||
			item.downAction != ACTION_NONE || item.downPage != 0) {
			x += arrowSprites.frameWidth + 1;
		}

		// Kinds above 4 are checkboxes; the row shows the checked state from the last measureItem.
		if (item.kind > 4) {
			checkboxSprites.setRow(item.checked ? 1 : 0);
			checkboxSprites.paint(graphics, x, y - checkboxSprites.frameWidth / 2,
						  Graphics.TOP | Graphics.LEFT);

			x += checkboxSprites.frameWidth + 1;
		}

		middleFont.paint(graphics, item.label, x, y - middleFont.getLineHeight() / 2,
				Graphics.TOP | Graphics.LEFT);

		int right = x + (middleFont.stringWidth(item.label) + 1);

		right++;

		// The right arrow sits 2 pixels after the label.
		if (item.downAction != ACTION_NONE || item.downPage != 0) {
			arrowSprites.setRow(1);

			if (selected) {
				arrowSprites.paint(graphics, right, y - arrowSprites.frameWidth / 2,
							   Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private int measureItem(final MenuItem item) {
		int width = 0;

		// Mode and side items change their label id to match the player state before the cache
		// check, so a new value misses the cache and the text is read again.
		if (item.kind == 2) {
			if (playerState.mode == 0) {
				item.labelId = 23;
			}
			else if (playerState.mode == 1) {
				item.labelId = 24;
			}
			else if (playerState.mode == 2) {
				item.labelId = 25;
			}
		}

		if (item.kind == 3) {
			if (playerState.side == 0) {
				item.labelId = 30;
			}
			else if (playerState.side == 1) {
				item.labelId = 31;
			}
		}

		// Checkbox kinds read their current setting on every call, even when the cached width is
		// returned.
		if (item.kind == 5) {
			item.checked = playerState.isTimerOn();
			width = 0 + (checkboxSprites.frameWidth + 1);
		}

		if (item.kind == 6) {
			item.checked = playerState.isHintsOn();
			width += checkboxSprites.frameWidth + 1;
		}

		if (item.kind == 7) {
			item.checked = playerState.isMusicOn();
			width += checkboxSprites.frameWidth + 1;
		}

		if (item.kind == 8) {
			item.checked = playerState.isVibrationOn();
			width += checkboxSprites.frameWidth + 1;
		}

		if (item.kind == 9) {
			item.checked = playerState.isRandomStart();
			width += checkboxSprites.frameWidth + 1;
		}

		// The cached width already includes the checkbox and arrows from when it was measured.
		if (item.cachedId == item.labelId) return item.cachedWidth;

		item.label = null;

		// Label -17 is three spaces.
		if (item.labelId == -17) {
			item.label = "   ";
		}

		if (item.labelId >= 1000) {
			item.label = StringTable.getInstance().getNames()[item.labelId - 1000];
		}

		if (item.label == null) {
			item.label = texts.getLine(item.labelId);
		}

		if (item.label == null) {
			item.label = "ITEM " + String.valueOf(item.labelId);
		}

		if (item.labelId == 19) {
			String website;
			if ((website = readLabel()) == null &&
				isDemo())
				website = texts.getLine(91);
			if (website != null)
				item.label = website;
		}

		// Example: 50-pixel text, 9-pixel checkbox and 7-pixel arrows give 10 + 54 + 2*8 = 80.
		int total = width + (middleFont.stringWidth(item.label) + 4);

		if (item.upAction != ACTION_NONE || item.downAction != ACTION_NONE ||
				item.upPage != 0 || item.downPage != 0) {
			total += 2 * (arrowSprites.frameWidth + 1);
		}

		item.cachedId = item.labelId;
		item.cachedWidth = total;
		return total;
	}

	// draws the four corners of the selection box, each clipped to its quarter
	private static void paintCursorBox(final Graphics graphics, final int x, final int y,
			final int w, final int h, final boolean oldItemId) {
		final int clipx = graphics.getClipX();
		final int clipy = graphics.getClipY();
		final int clipw = graphics.getClipWidth();
		final int cliph = graphics.getClipHeight();

		// Odd sizes are rounded down while widths blend (flag true) and up otherwise, so both
		// halves are equal; 71 with the flag becomes 70 and halves of 35.
		final int height = h + (h % 2 == 0 ? 0 : (oldItemId ? -1 : 1));
		final int width = w + (w % 2 == 0 ? 0 : (oldItemId ? -1 : 1));

		selectSprites.setRow(0);
		selectSprites.setFrame(0);
		// Each corner frame is clipped to its own quarter so corners never overlap on small boxes;
		// the caller's clip is restored at the end.
		graphics.setClip(x, y, width / 2, height / 2);
		selectSprites.paint(graphics, x, y, Graphics.TOP | Graphics.LEFT);

		selectSprites.setRow(1);
		selectSprites.setFrame(0);
		graphics.setClip(x, y + height / 2, width / 2, height / 2);
		selectSprites.paint(graphics, x, y +
			height - selectSprites.frameHeight, Graphics.TOP | Graphics.LEFT);

		selectSprites.setRow(0);
		selectSprites.setFrame(1);
		graphics.setClip(x + width / 2, y, width / 2, height / 2);
		selectSprites.paint(graphics, x + width - selectSprites.frameWidth, y,
			Graphics.TOP | Graphics.LEFT);

		selectSprites.setRow(1);
		selectSprites.setFrame(1);
		graphics.setClip(x + width / 2, y + height / 2, width / 2, height / 2);
		selectSprites.paint(graphics, x + width - selectSprites.frameWidth, y +
			height - selectSprites.frameHeight, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(clipx, clipy, clipw, cliph);
	}

	private static void resetItemCache() {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null || pages[i].items == null) continue;

			for (int j = 0; j < pages[i].items.length; j++) {
				if (pages[i].items[j] == null) continue;

				// -1 never matches a label id read from the table, so the next measureItem
				// rebuilds the label.
				pages[i].items[j].cachedId = -1;
				pages[i].items[j].label = null;
			}
		}
	}

	public final void renderCommands(final Graphics graphics, final String commandLeft, final String commandRight) {
		if (commandSprites == null) return;

		final ResourceText texts = StringTable.getInstance().getCurrentEntry();

		// Page 34 shows text commands instead of sprites: the buy text with action 26 on the left
		// when exit buying is on and a URL exists, else no left action; demo mode shows no
		// commands here.
		if (currentPage == 34) {
			if (!isDemo()) {
				if (isBuyEnabled(false) &&
					readUrl() != null) {
					pages[34].selectAction = 26;
					middleFont.paint(graphics, texts.getLine(19), 2, screenHeight() - 2,
						Graphics.LEFT | Graphics.BOTTOM);
				}
				else {
					pages[34].selectAction = 0;
				}
				middleFont.paint(graphics, texts.getLine(20), screenWidth() - 2, screenHeight() - 2,
					Graphics.RIGHT | Graphics.BOTTOM);
			}
			return;
		}

		if (currentPage == 37) {
			if (isBuyEnabled(false) &&
				readUrl() != null) {
				pages[37].selectAction = 26;
				middleFont.paint(graphics, texts.getLine(90), 2, screenHeight() - 2,
					Graphics.LEFT | Graphics.BOTTOM);
			}
			else {
				pages[37].selectAction = 0;
			}

			if (pendingRewind) {
				middleFont.paint(graphics, texts.getLine(6), screenWidth() - 2, screenHeight() - 2,
					Graphics.RIGHT | Graphics.BOTTOM);
				return;
			}
			middleFont.paint(graphics, texts.getLine(20), screenWidth() - 2, screenHeight() - 2,
				Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}

		graphics.setClip(0, 0, screenWidth(), screenHeight());

		int ls = -1;

		// The letters from update pick sprite frames: left O=3, B=0, C=2; right O=3, B=1, C=2;
		// other values draw nothing.
		if (commandLeft.equals("O"))
			ls = 3;
		else if (commandLeft.equals("B"))
			ls = 0;
		else if (commandLeft.equals("C")) ls = 2;

		if (ls != -1) {
			commandSprites.setFrame(ls);
			commandSprites.paint(graphics, 2, screenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		}

		int rs = -1;

		if (commandRight.equals("O"))
			rs = 3;
		else if (commandRight.equals("B"))
			rs = 1;
		else if (commandRight.equals("C"))
			rs = 2;

		if (rs != -1) {
			commandSprites.setFrame(rs);
			commandSprites.paint(graphics, screenWidth() - 2, screenHeight() - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (isDemo() && pages[currentPage].type != 7)
			bigFont.paint(graphics, texts.getLine(92), screenWidth() / 2, screenHeight() - 2,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static boolean isBuyEnabled(final boolean menu) {
		// The property is read once and both flags are cached; "menu" and "exit" are found as
		// substrings, so a value of "menu exit" turns on both, and a missing or empty value turns
		// off both.
		if (buyMenuEnabled == null) {
			final String result = midlet.getAppProperty("HO-BuySetup");

			if (result == null || result.length() == 0) {
				buyMenuEnabled = new Boolean(false);
				buyExitEnabled = new Boolean(false);
			}
			else {
				buyMenuEnabled = new Boolean(result.indexOf("menu") > -1);
				buyExitEnabled = new Boolean(result.indexOf("exit") > -1);
			}
		}

		if (menu) {
			return buyMenuEnabled.booleanValue();
		}
		else {
			return buyExitEnabled.booleanValue();
		}
	}

	// reads the localized label, decoding \\uXXXX escapes
	private static String readLabel() {
		// The property name uses the string table's current locale; readUrl uses the player's
		// locale instead.
		String website = "HO-Label-" +
			Resources.locales[StringTable.getInstance().currentIndex];
		website = midlet.getAppProperty(website);

		if (website != null && website.length() != 0) {
			if (website.indexOf("\\u") >= 0) {
				final StringBuffer s = new StringBuffer(website);
				final char[] hex = new char[4];

				int p = 0;
				do {
					if (s.charAt(p++) == '\\' && s.charAt(p) == 'u') {
						s.getChars(p + 1, p + 5, hex, 0);
						s.setCharAt(p-1, (char)Integer.parseInt(new String(hex), 16));
						s.delete(p, p + 5);
					}
				} while (p < s.length());

				website = s.toString();
				// Labels are cut to 16 chars and upper-cased in both branches.
				if (website.length() > 16) {
					website = website.substring(0, 16);
				}
				return website.toUpperCase();
			}
			else {
				if (website.length() > 16) {
					website = website.substring(0, 16);
				}
				return website.toUpperCase();
			}
		}
		else {
			return null;
		}
	}

	private static String readUrl() {
		// Empty or missing property gives null, which hides the buy features.
		String website = "HO-URL-" +
			Resources.locales[playerState.getLocaleIndex()];
		website = midlet.getAppProperty(website);

		if (website != null && website.length() != 0) {
			return website;
		}
		else {
			return null;
		}
	}

	public static boolean isDemo() {
		// Cached after the first call; only an exact match of the property gives the full version,
		// and any other value, a missing property or an exception means demo mode.
		if (demoCache == null) {
			try {
				if ("BEJ8K52N7A".equals(MenuScreen.midlet.
						getAppProperty("HO-Demo"))) {
					demoCache = new Boolean(false);
				}
				else {
					demoCache = new Boolean(true);
				}
			}
			catch (final Exception e) {
				demoCache = new Boolean(true);
			}
		}

		return demoCache.booleanValue();
	}
}
