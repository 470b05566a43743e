/*
 * Runs a board game on a 7-by-6 grid between two seats: either two players sharing one device, or
 * one player against a computer seat driven by a Duel. It covers asset loading, army setup, moves,
 * clashes between pieces, tie breaks and the end screen. Loading is split into 28 steps (see
 * getDuration) that must run in ascending order, because later steps read sizes and objects that
 * earlier steps create. After loading, a byte state machine decides what update, render,
 * renderCommands and onKey do, and setState is the only method that writes the state. PieceCursor,
 * Clash, CountdownTimer and the Duel report back through onCommand, onClashEvent, onTimerEvent and
 * markReady, while saveGame and restoreGame carry the state, seats, pieces and clashes through
 * SaveData.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every layout value in this class is derived from getWidth and getHeight, inherited from Screen.
 * The public static layout fields are written only by setStep, so they must be recomputed there
 * whenever the screen size changes.
 */
public final class GameScreen extends Screen {

    /**
     * Counts how many times the move state is entered while MenuScreen reports demo play. Every
     * setup tick in update resets it to 0. Once it passes 10, setState sets
     * MenuScreen.pendingRewind and switches to start screen 2.
     */
    public static int idleTicks = 0;

    /**
     * Seat 0 starts on rows 4 and 5 with its cursor at (3,5), and seat 1 on rows 0 and 1 with its
     * cursor at (3,0). Every turn-indexed lookup goes through this array, so it must hold two
     * seats before setState or render runs.
     */
    private Duel.Seat[] seats = new Duel.Seat[2];
    /**
     * Index into seats of the seat that acts now. It stays -1 until setupRound or restoreGame sets
     * it, and only state 5 advances it, modulo 2.
     */
    private int turn = -1;

    /**
     * Set when one seat is of kind 1. Many branches test duel == null to pick two-player
     * behaviour, where the view flips at every hand-over and each clash is replayed for the other
     * player.
     */
    private Duel duel = null;

    /**
     * Milliseconds a human seat gets per move when the timer option is on. It is used whenever no
     * saved remaining time is waiting.
     */
    private static final long TURN_DURATION = 15000;

    /**
     * Created in loading step 1, before the cursor in step 27 that is bound to it. setupRound and
     * restoreGame refill it with pieces.
     */
    private Board board = null;

    /**
     * Counts down a human move. It reports expiry to onTimerEvent once setState 1 has made this
     * screen its listener.
     */
    private CountdownTimer timer = null;
    /**
     * Header animation that is restarted with the side to act at every round start and every
     * hand-over. Against the computer, state 5 waits for it to stop.
     */
    private SpriteAnimation indicator = null;

    /**
     * State to enter once the hand-over state 5 or the restore message state 7 is confirmed. While
     * in state 5, saveGame stores this value instead of 5, so a reload resumes at the step the
     * hand-over was leading to.
     */
    private byte pendingAction;

    /**
     * Square of the moving piece for the current move or tie. State 2 builds its clash with the
     * piece found here as the attacker.
     */
    private Point firstPos;
    /**
     * Target square of the current move. It is empty for a plain move; otherwise it holds the
     * defender.
     */
    private Point secondPos;

    /**
     * Outer spacing in pixels: 2, 4 or 6 depending on the larger screen side. It sets the inset of
     * the header boxes, the footer and the board area.
     */
    public static int margin;

    public static int headerHeight;
    public static int boardLeft;
    public static int boardTop;
    /**
     * Side of one grid square in pixels. boardLeft and boardTop are the grid's top-left corner on
     * screen, and render translates to that corner while it draws the board.
     */
    public static int cellSize;
    public static int footerHeight;

    /**
     * Main phase: 0 army setup, 1 choosing a move, 2 resolving a move, 3 replaying a clash after a
     * hand-over, 4 choosing a weapon after a tie, 5 hand-over, 6 end screen, 7 message after
     * restoring a save.
     */
    private byte state = -1;
    /**
     * Step inside the main phase; its meaning differs per state. In state 0 it runs 0 placing the
     * type 5 piece, 1 placing the type 4 piece, 2 confirming, and 3 and 4 tutorial dialogue. In
     * states 1 and 6, value 1 means a dialogue is on top.
     */
    private byte subState = -1;

    /**
     * Index from 0 to 2 of the highlighted weapon in state 4. Confirming maps 0 to piece type 2, 1
     * to type 1 and 2 to type 3.
     */
    private byte commandChoice;

    /**
     * Time at the end of the previous update. It is used to pad each tick to at least 100 ms.
     */
    private long lastFrameTime;
    /**
     * Time at the start of the previous tick's logic. Clash animations advance by the difference
     * between it and the current time.
     */
    private long lastTickTime;

    // index of the winning seat, -1 while the game goes on
    private int pendingTurn;
    /**
     * Seat index whose move produced the current tie. In state 4 this seat retypes the piece at
     * firstPos and the other seat retypes the piece at secondPos.
     */
    private int initiator;

    /**
     * Text box for tutorial, hand-over, tie and restore messages. render centres it in the space
     * above the footer.
     */
    private TextScroller dialogue = null;

    /**
     * Selection cursor on the board. Step 27 makes this screen its listener, so its picks arrive
     * in onCommand.
     */
    private PieceCursor cursor = null;

    /**
     * Clash currently animated and painted in states 2 and 3. onClashEvent clears it as soon as
     * any clash finishes.
     */
    private Clash clash = null;
    /**
     * Clash kept across a hand-over so that state 3 can replay it for the other player. It also
     * holds the tie clash while both seats choose weapons.
     */
    private Clash pendingClash = null;

    /**
     * Set by pause. While it is true, update returns at once; resume then leaves for start screen
     * 2 instead of continuing.
     */
    private boolean paused = false;

    /**
     * Copied from PlayerState when a round is set up, and carried through saveGame and
     * restoreGame.
     */
    private boolean randomStart = false;

    /**
     * Five soft-key icons in a single row; renderCommands picks the frame from each command label.
     */
    private Sprite commandIcons = null;
    /**
     * Six centre badges in one row, selected by commandIcon.
     */
    private Sprite commandBadges = null;
    private Sprite rpsSprite = null;

    /**
     * Cut from the same image as Piece.hintImage into three columns and six rows. The weapon
     * choice uses rows 5, 3 and 1 and the last two columns.
     */
    private Sprite weaponSprite;

    private boolean resultPending;

    /**
     * Header strip painted once in loading step 6 and copied to the top of every frame.
     */
    private Image background = null;
    /**
     * Tile repeated over the whole screen behind every dialogue.
     */
    private Image tileImage = null;

    /**
     * Used for the timer, dialogues and prompts; step 4 falls back to the device default font if
     * the bitmap font fails to load.
     */
    private ExtendedFont smallFont = null;
    private ExtendedFont bigFont;

    /**
     * End-screen animation with two rows; the row is chosen by the winning side.
     */
    private Sprite endSprite = null;

    /**
     * Text table of the current entry; messages are fetched by line id.
     */
    private ResourceText strings;

    /**
     * End-screen headline, wrapped to the screen width minus 10.
     */
    private String[] resultLines;

    /**
     * Raised by markReady and consumed by update in state 1, which then reads the computer's move
     * from duel.from and duel.to.
     */
    private boolean moveReady = false;
    /**
     * Set by key 2048 and acted on at the start of the next update. That update detaches the Duel,
     * saves records and switches screens.
     */
    private boolean exitRequested = false;
    /**
     * Line id of the tutorial message on show. onKey advances the tutorial by matching on it.
     */
    private int messageId = 0;

    /**
     * Frame of commandBadges drawn at the bottom centre; -1 draws no badge.
     */
    private byte commandIcon = -1;

    /**
     * Centre of the rps sprite in the header, computed in loading step 6 from the full screen
     * width.
     */
    private Point rpsPos;

    /**
     * Only resets fields. Images, fonts, the board and the cursor are created later by setStep, so
     * any method that uses them depends on loading having finished.
     */
    public GameScreen() {
        seats = new Duel.Seat[2];

        duel = null;
        board = null;

        timer = null;
        indicator = null;

        dialogue = null;

        cursor = null;

        commandIcon = -1;

        firstPos = new Point();
        secondPos = new Point();

        clash = null;
        pendingClash = null;

        paused = false;

        randomStart = false;

        commandIcons = null;
        commandBadges = null;

        rpsSprite = null;

        endSprite = null;

        weaponSprite = null;

        background = null;
        tileImage = null;

        smallFont = null;

        moveReady = false;

        exitRequested = false;

        messageId = 0;
    }

    /**
     * Performs one loading step per call. Some steps read values set by earlier ones: step 6 hands
     * smallFont from step 4 to the timer, step 7 needs headerHeight from step 6 and footerHeight
     * from step 2, step 25 reuses the image of step 11, and step 27 needs the board from step 1.
     */
    public final void setStep(int stepIdx) {
        int size;
        Sprite indSprite;
        Sprite timSprite;
        switch (stepIdx) {
            case 1:
                System.gc();
                strings = StringTable.getInstance().getCurrentEntry();
                // Example: a 176 by 208 screen has a larger side of 208, which is not below 180,
                // so margin becomes 6. A 160 by 160 screen gets 4, and a 128 by 128 screen gets 2.
                if ((size = Math.max(getWidth(), getHeight())) < 130) {
                    margin = 2;
                } else if (size < 180) {
                    margin = 4;
                } else {
                    margin = 6;
                }
                board = new Board();
                break;
            case 2:
                commandIcons = new Sprite(ResourceLoader.loadImage("commands.png"), 5, 1, null);
                // The footer is the icon height plus one margin above and one below.
                footerHeight = commandIcons.frameHeight + margin * 2;
                break;
            case 3:
                commandBadges = new Sprite(ResourceLoader.loadImage("commandsC.png"), 6, 1, null);
                break;
            case 4:
                // If the bitmap font cannot be loaded, the device's default font is used instead;
                // step 5 does the same for bigFont.
                try {
                    smallFont = new ExtendedFont(ResourceLoader.loadImage("font_middle.png"), "/res/font_middle.des");
                    break;
                } catch (EngineException e) {
                    smallFont = new ExtendedFont(Font.getDefaultFont(), 0);
                    break;
                }
            case 5:
                try {
                    bigFont = new ExtendedFont(ResourceLoader.loadImage("font_big.png"), "/res/font_big.des");
                    break;
                } catch (EngineException e) {
                    bigFont = new ExtendedFont(Font.getDefaultFont(), 0xFFFFFF);
                    break;
                }
            case 6:
                indSprite = new Sprite(ResourceLoader.loadImage("indicator.png"), 4, 1, null);
                indicator = new SpriteAnimation(indSprite);
                // The indicator sprite starts on its last column until the animation is started.
                indSprite.setFrame(indSprite.columns - 1);
                timSprite = new Sprite(ResourceLoader.loadImage("timer.png"), 1, 1, null);
                timer = new CountdownTimer(timSprite, smallFont);
                rpsSprite = new Sprite(ResourceLoader.loadImage("rps.png"), 1, 1, null);
                // The header is as tall as the tallest of the three header sprites, plus one
                // margin above and one below.
                headerHeight = Math.max(indSprite.frameHeight, Math.max(timSprite.frameHeight, rpsSprite.frameHeight)) + 2 * margin;
                background = ResourceLoader.createImage(getWidth(), headerHeight);
                Graphics gc = background.getGraphics();
                gc.setColor(9420289);
                gc.fillRect(0, 0, getWidth(), headerHeight);
                gc.setColor(10536999);
                int areaWidth = getWidth();
                // The header width is shared among the indicator, rps and timer sprites in
                // proportion to their frame widths. Example with frame widths 30, 20 and 40 on a
                // 240-pixel screen: the total is 90, the indicator share is 80 and the rps share
                // is 53, so the rps sprite is centred at x 106.
                int totalRatio = indSprite.frameWidth + timSprite.frameWidth + rpsSprite.frameWidth;
                int leftBoxWidth = (areaWidth * indSprite.frameWidth) / totalRatio;
                int rpsBoxWidth = (areaWidth * rpsSprite.frameWidth) / totalRatio;
                rpsPos = new Point(leftBoxWidth + rpsBoxWidth / 2, headerHeight / 2);
                // The two drawn boxes share the width minus four margins instead. Continuing the
                // example with margin 6: 216 pixels, so the indicator box is 72 wide starting at x
                // 6 and the indicator is centred at x 42.
                areaWidth = getWidth() - margin * 4;
                leftBoxWidth = (areaWidth * indSprite.frameWidth) / totalRatio;
                gc.fillRect(margin, margin, leftBoxWidth, headerHeight - margin * 2);
                indicator.setPosition(new Point(margin + leftBoxWidth / 2, headerHeight / 2));
                // rpsBoxWidth is reused here for the timer box width: 216 times 40 over 90 gives
                // 96 in the example. The box ends one margin from the right edge and the timer is
                // centred at x 186.
                rpsBoxWidth = (areaWidth * timSprite.frameWidth) / totalRatio;
                gc.fillRect(getWidth() - rpsBoxWidth - margin, margin, rpsBoxWidth, headerHeight - margin * 2);
                timer.setPosition(new Point(getWidth() - margin - rpsBoxWidth / 2, headerHeight / 2));
                break;
            case 7:
                // Seven columns and six rows must fit inside the inset width and the space between
                // header and footer. Example: 240 by 320, margin 6, header 40, footer 30 gives
                // min(216/7, 238/6) = min(30, 39) = 30, so boardLeft is 15 and boardTop is 35 + 40
                // = 75.
                cellSize = Math.min((getWidth() - margin * 4) / 7, (getHeight() - headerHeight - footerHeight - margin * 2) / 6);
                boardLeft = (getWidth() - cellSize * 7) / 2;
                boardTop = ((getHeight() - footerHeight - headerHeight - cellSize * 6) / 2) + headerHeight;
                break;
            case 8:
                Sprite textSprite = new Sprite(ResourceLoader.loadImage("dialogue.png"), 1, 2, null);
                // The dialogue may be as tall as the whole space between header and footer.
                dialogue = new TextScroller(textSprite, smallFont, getHeight() - headerHeight - footerHeight);
                break;
            case 9:
                Piece.pieceImage = ResourceLoader.loadImage("warriors.png");
                break;
            case 10:
                Piece.selectorImage = ResourceLoader.loadImage("shadow.png");
                break;
            case 11:
                Piece.hintImage = ResourceLoader.loadImage("weapons.png");
                break;
            case 12:
                // Each clash sprite gets an int array with one row per image row and one entry per
                // frame column. The blue and red versions of the same pair use identical arrays.
                int[][] seqRS = new int[][]{{3, 2, 2, 1, 3}};
                Clash.blueRsSprite = new Sprite(ResourceLoader.loadImage("blueRS.png"), 5, 1, seqRS);
                break;
            case 13:
                int[][] seqPR = new int[][]{{3, 2, 2, 2, 3}};
                Clash.bluePrSprite = new Sprite(ResourceLoader.loadImage("bluePR.png"), 5, 1, seqPR);
                break;
            case 14:
                int[][] seqSP = new int[][]{{3, 2, 1, 1, 3}};
                Clash.blueSpSprite = new Sprite(ResourceLoader.loadImage("blueSP.png"), 5, 1, seqSP);
                break;
            case 15:
                int[][] seqRS2 = new int[][]{{3, 2, 2, 1, 3}};
                Clash.redRsSprite = new Sprite(ResourceLoader.loadImage("redRS.png"), 5, 1, seqRS2);
                break;
            case 16:
                int[][] seqPR2 = new int[][]{{3, 2, 2, 2, 3}};
                Clash.redPrSprite = new Sprite(ResourceLoader.loadImage("redPR.png"), 5, 1, seqPR2);
                break;
            case 17:
                int[][] seqSP2 = new int[][]{{3, 2, 1, 1, 3}};
                Clash.redSpSprite = new Sprite(ResourceLoader.loadImage("redSP.png"), 5, 1, seqSP2);
                break;
            case 18:
                int[][] seqTieR = new int[][]{{1, 2, 5}};
                Clash.tieRSprite = new Sprite(ResourceLoader.loadImage("tieR.png"), 3, 1, seqTieR);
                break;
            case 19:
                int[][] seqTieP = new int[][]{{1, 2, 5}};
                Clash.tiePSprite = new Sprite(ResourceLoader.loadImage("tieP.png"), 3, 1, seqTieP);
                break;
            case 20:
                int[][] seqTieS = new int[][]{{1, 2, 5}};
                Clash.tieSSprite = new Sprite(ResourceLoader.loadImage("tieS.png"), 3, 1, seqTieS);
                break;
            case 21:
                int[][] seqWin = new int[][]{{1, 2, 2, 4}, {1, 2, 2, 4}};
                Clash.winnerSprite = new Sprite(ResourceLoader.loadImage("winner.png"), 4, 2, seqWin);
                break;
            case 22:
                int[][] seqTrap = new int[][]{{3, 2, 3}};
                Clash.trapSprite = new Sprite(ResourceLoader.loadImage("trap.png"), 3, 1, seqTrap);
                break;
            case 23:
                DeviceControl.init();
                DeviceControl.setupMusic(Resources.midiTracks, Resources.trackTypes);
                break;
            case 24:
                int[][] seqEnd = new int[][]{{4, 4}, {4, 4}};
                endSprite = new Sprite(ResourceLoader.loadImage("end.png"), 2, 2, seqEnd);
                break;
            case 25:
                // Shares the image that step 11 loaded, so this step must come after step 11.
                weaponSprite = new Sprite(Piece.hintImage, 3, 6, null);
                break;
            case 26:
                tileImage = ResourceLoader.loadImage("alpha.png");
                break;
            case 27:
                Sprite selSprite = new Sprite(ResourceLoader.loadImage("action.png"), 4, 2, null);
                // Registering this screen as listener routes every cursor pick to onCommand.
                cursor = new PieceCursor(board, selSprite);
                cursor.listener = this;
                break;
            case 28:
                // Final step: it clears per-round state and then either rebuilds the saved game or
                // deals a new round. Both paths use the indicator, cursor, dialogue and strings,
                // so all earlier steps must have run.
                pendingClash = null;
                clash = null;

                pendingTurn = -1;

                messageId = 0;

                SaveData saveGame = SaveData.getInstance();
                // A stored game takes priority over a fresh round. restoreGame ends in the restore
                // message state 7, while setupRound ends in setup state 0.
                if (saveGame.hasState) {
                    restoreGame(saveGame);
                } else {
                    setupRound();
                }
                exitRequested = false;
                moveReady = false;
                // Both paths set turn, so the indicator can start on the side of the seat that
                // acts first.
                indicator.start(seats[turn].side);
                Piece.forceOverlay = false;
                resultPending = false;
                SaveData.setOwner(this);

                // The loading screen's images are no longer needed once loading ends; they are
                // dropped and released by name before collection is requested.
                LoadingScreen.refereeSprite = null;
                ResourceLoader.releaseImage("load_referee.png");
                LoadingScreen.flowerSprite = null;
                ResourceLoader.releaseImage("flower.png");
                LoadingScreen.fightersSprite = null;
                ResourceLoader.releaseImage("load_fighters.png");

                System.gc();
                break;
        }
    }

    /**
     * Number of loading steps; setStep handles steps 1 to 28.
     */
    public final int getDuration() {
        return 28;
    }

    /**
     * Drops every sprite, image, font and the board, releasing each image under the same file name
     * it was loaded with. Sound is released and then initialised again. setStep must run again
     * before this screen can be shown.
     */
    public final void unload() {
        duel = null;
        DeviceControl.release();
        DeviceControl.init();
        commandIcons = null;
        ResourceLoader.releaseImage("commands.png");
        commandBadges = null;
        ResourceLoader.releaseImage("commandsC.png");
        indicator = null;
        ResourceLoader.releaseImage("indicator.png");
        timer = null;
        ResourceLoader.releaseImage("timer.png");
        rpsSprite = null;
        ResourceLoader.releaseImage("rps.png");
        Piece.pieceImage = null;
        ResourceLoader.releaseImage("warriors.png");
        Piece.selectorImage = null;
        ResourceLoader.releaseImage("shadow.png");
        Piece.hintImage = null;
        ResourceLoader.releaseImage("weapons.png");
        Clash.blueRsSprite = null;
        ResourceLoader.releaseImage("blueRS.png");
        Clash.bluePrSprite = null;
        ResourceLoader.releaseImage("bluePR.png");
        Clash.blueSpSprite = null;
        ResourceLoader.releaseImage("blueSP.png");
        Clash.redRsSprite = null;
        ResourceLoader.releaseImage("redRS.png");
        Clash.redPrSprite = null;
        ResourceLoader.releaseImage("redPR.png");
        Clash.redSpSprite = null;
        ResourceLoader.releaseImage("redSP.png");
        Clash.tieRSprite = null;
        ResourceLoader.releaseImage("tieR.png");
        Clash.tiePSprite = null;
        ResourceLoader.releaseImage("tieP.png");
        Clash.tieSSprite = null;
        ResourceLoader.releaseImage("tieS.png");
        Clash.winnerSprite = null;
        ResourceLoader.releaseImage("winner.png");
        Clash.trapSprite = null;
        ResourceLoader.releaseImage("trap.png");
        endSprite = null;
        ResourceLoader.releaseImage("end.png");
        dialogue = null;
        ResourceLoader.releaseImage("dialogue.png");
        tileImage = null;
        ResourceLoader.releaseImage("alpha.png");
        smallFont = null;
        bigFont = null;
        weaponSprite = null;
        cursor = null;
        ResourceLoader.releaseImage("action.png");
        SaveData.setOwner(null);
        clash = null;
        pendingClash = null;
        board = null;
    }

    // Starts a new round from the end screen, keeping the current opponent.
    private void restartRound() {
        // Writing duel.level back into the player's mode makes setupRound take the computer branch
        // again at the same level. pendingTurn still holds the previous winner here, and
        // setupRound reads it before clearing it.
        pendingClash = null;
        clash = null;
        if (duel != null) {
            PlayerState.getInstance().mode = duel.level;
        }
        setupRound();
        exitRequested = false;
        moveReady = false;
        indicator.start(seats[turn].side);
        Piece.forceOverlay = false;
    }

    /**
     * Builds both seats, assigns sides and kinds, deals 14 untyped pieces per side and enters
     * setup state 0. turn is always reset to 0, so seat 0 arranges its army first and also moves
     * first.
     */
    private void setupRound() {
        // First make the two seats
        seats[0] = new Duel.Seat();
        seats[0].position = new Point(3, 5);
        seats[1] = new Duel.Seat();
        seats[1].position = new Point(3, 0);

        // Any mode other than -1 is passed to Duel as its level.
        if (PlayerState.getInstance().mode == -1) {
            // Two local players

            seats[0].kind = 0;
            seats[1].kind = 0;

            int idx;

            // The chosen index receives side 1 and the other seat side 0. Example: with no
            // recorded winner and a stored player side of 1, idx is 0, so seat 0 plays side 1 and
            // acts first.
            if (pendingTurn == -1) {
                idx = PlayerState.getInstance().side == 1 ? 0 : 1;
            } else {
                idx = seats[pendingTurn].side == 1 ? 0 : 1;
            }

            seats[idx].side = 1;
            seats[(idx + 1) % 2].side = 0;
        } else {
            // Against the computer

            int idx;

            // idx is the human's seat. With no recorded winner it is random, so the computer may
            // hold seat 0 and set up first.
            if (pendingTurn == -1) {
                idx = RandomSource.nextInt(2);
            } else {
                idx = seats[pendingTurn].kind == 0 ? pendingTurn : (pendingTurn + 1) % 2;
            }

            // Update the seats

            seats[idx].side = PlayerState.getInstance().side;
            seats[idx].kind = 0;

            // The computer seat takes whichever side the human does not have.
            seats[(idx + 1) % 2].side = seats[idx].side == 1 ? (byte) 0 : (byte) 1;
            seats[(idx + 1) % 2].kind = 1;

            // Start the duel
            duel = new Duel(seats[(idx + 1) % 2], (byte) ((idx + 1) % 2), PlayerState.getInstance().mode, this.board);
            // The Duel reports back to this screen as its listener.
            duel.listener = this;
        }

        // The recorded winner has now been used, so the new round starts undecided with seat 0 to
        // act.
        pendingTurn = -1;
        turn = 0;

        Piece.hintsOff = !PlayerState.getInstance().isHintsOn();
        randomStart = PlayerState.getInstance().isRandomStart();

        cursor.side = seats[turn].side;
        cursor.setPosition(seats[turn].position);
        cursor.flipped = false;

        board.reset();
        // Two rows per side: i = 0 fills row 5 for seat 0 and row 0 for seat 1, and i = 1 fills
        // rows 4 and 1. Every piece starts as type 0 and is typed during setup, and only seat 1's
        // pieces are drawn flipped.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 7; j++) {
                Piece p = new Piece(seats[0].side, (byte) 0);
                p.setViewFlipped(false);
                board.place(p, new Point(j, 5 - i));

                p = new Piece(seats[1].side, (byte) 0);
                p.setViewFlipped(true);
                board.place(p, new Point(j, i));
            }
        }

        // When the computer holds seat 0, the board and cursor are shown flipped, which is the
        // same view state 5 gives seat 1 in a two-player game.
        if (duel != null) {
            if (seats[0].kind == 1) {
                board.setFlipped(true);
                cursor.flipped = true;
            }
        }

        // The tutorial runs only against the computer and only once: the player's pending flag
        // moves into the save data and is cleared on the player state.
        if (duel != null) {
            if (PlayerState.getInstance().isTutorialPending()) {
                SaveData.getInstance().tutorialPending = true;
                PlayerState.getInstance().setTutorialPending(false);
            } else {
                SaveData.getInstance().tutorialPending = false;
            }
        } else {
            SaveData.getInstance().tutorialPending = false;
        }

        setState((byte) 0);
    }

    /**
     * Rebuilds a game from SaveData: seats, Duel, pieces with their idle and moved flags, the
     * active and pending clash, and the flip. It then shows the restore message (state 7), whose
     * confirmation enters the saved state. Any exception is printed and the remaining rebuild
     * steps are skipped.
     */
    private void restoreGame(SaveData state) {
        try {
            // First make the two seats
            seats[0] = new Duel.Seat();
            seats[0].kind = state.seatKinds[0];
            seats[0].side = state.firstSide;
            seats[0].position = new Point(3, 5);

            // A Duel is made for whichever seat was stored as kind 1.
            if (seats[0].kind == 1) {
                duel = new Duel(seats[0], (byte) 0, state.duelIndex, board);
                duel.listener = this;
            }

            seats[1] = new Duel.Seat();
            seats[1].kind = state.seatKinds[1];
            // Seat 1 always takes the side opposite firstSide.
            seats[1].side = state.firstSide == 0 ? (byte) 1 : (byte) 0;
            seats[1].position = new Point(3, 0);

            if (seats[1].kind == 1) {
                duel = new Duel(seats[1], (byte) 1, state.duelIndex, board);
                duel.listener = this;
            }

            turn = state.turn;
            initiator = state.initiator;

            Piece.hintsOff = state.hintsOff;
            randomStart = state.randomStart;

            cursor.side = seats[turn].side;
            cursor.setPosition(seats[turn].position);

            board.reset();
            // Each stored piece is recreated. A piece is drawn unflipped when it belongs to seat
            // 0's side, which matches how setupRound deals.
            for (int i = 0; i < state.pieces.size(); i++) {
                PieceState ps = (PieceState) state.pieces.elementAt(i);
                Piece p = new Piece(ps.side, ps.type);
                p.idle = ps.idle;
                p.moved = ps.moved;
                if (seats[0].side == ps.side) {
                    p.setViewFlipped(false);
                } else {
                    p.setViewFlipped(true);
                }
                board.place(p, new Point(ps.x, ps.y));
            }

            // The saved clash is rebuilt from copies of its pieces and always refills firstPos and
            // secondPos. It becomes the animated clash only when the game was saved in state 2.
            if (state.clash != null) {
                ClashState cs = state.clash;
                Piece attacker = new Piece(cs.attacker.side, cs.attacker.type);
                attacker.idle = cs.attacker.idle;
                attacker.setPosition(new Point(cs.attacker.x, cs.attacker.y));
                if (seats[0].side == cs.attacker.side) {
                    attacker.setViewFlipped(false);
                } else {
                    attacker.setViewFlipped(true);
                }

                Piece defender = new Piece(cs.defender.side, cs.defender.type);
                defender.idle = cs.defender.idle;
                defender.setPosition(new Point(cs.defender.x, cs.defender.y));
                if (seats[0].side == cs.defender.side) {
                    defender.setViewFlipped(false);
                } else {
                    defender.setViewFlipped(true);
                }

                firstPos = attacker.position.copy();
                secondPos = defender.position.copy();

                if (state.state == 2) {
                    clash = new Clash(cs.kind, attacker, defender);
                    clash.listener = this;
                }
            }

            // A saved pending clash also refills firstPos and secondPos, overriding the values
            // taken from the active clash.
            if (state.pendingClash != null) {
                ClashState pcs = state.pendingClash;
                Piece attacker = new Piece(pcs.attacker.side, pcs.attacker.type);
                attacker.idle = pcs.attacker.idle;
                attacker.setPosition(new Point(pcs.attacker.x, pcs.attacker.y));
                if (seats[0].side == pcs.attacker.side) {
                    attacker.setViewFlipped(false);
                } else {
                    attacker.setViewFlipped(true);
                }

                Piece defender = new Piece(pcs.defender.side, pcs.defender.type);
                defender.idle = pcs.defender.idle;
                defender.setPosition(new Point(pcs.defender.x, pcs.defender.y));
                if (seats[0].side == pcs.defender.side) {
                    defender.setViewFlipped(false);
                } else {
                    defender.setViewFlipped(true);
                }

                firstPos = attacker.position.copy();
                secondPos = defender.position.copy();

                pendingClash = new Clash(pcs.kind, attacker, defender);
            }

            cursor.flipped = false;
            // The view is flipped when the computer holds seat 0, or in a two-player game when
            // seat 1 is to act, because state 5 flips the view at each hand-over there. Clashes
            // are flipped as well so that their drawing matches the board.
            if ((duel != null && seats[0].kind == 1) || (duel == null && turn != 0)) {
                board.setFlipped(true);
                cursor.flipped = true;
                if (clash != null) {
                    clash.toggleFlipped();
                }
                if (pendingClash != null) {
                    pendingClash.toggleFlipped();
                } else {
                    // Without a saved pending clash, the active clash takes its place, even when
                    // that is null.
                    pendingClash = clash;
                }
            }

            // The saved state becomes the target of the restore message. The message text depends
            // on the side to act.
            pendingAction = state.state;
            if (this.seats[this.turn].side == 1) {
                dialogue.setText(strings.getLine(64));
            } else {
                dialogue.setText(strings.getLine(65));
            }
            setState((byte) 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the game into state. hasState stays false when nothing should come back: after the
     * game is decided (pendingTurn set) or on the end screen. In states 2 to 4 it may also assign
     * a newly built clash to this.clash.
     */
    public final void saveGame(SaveData state) {
        state.hasState = false;

        if (pendingTurn != -1) {
            return;
        }

        switch (this.state) {
            case 0:
                // the setup is not kept, only the special pieces remain
                Vector own = this.board.collect(this.seats[this.turn].side);
                for (int i = 0; i < own.size(); i++) {
                    ((Piece) own.elementAt(i)).setType((byte) 0);
                }
                state.state = this.state;
                break;
            // During a hand-over, the state it leads to is stored instead of 5, so restoring
            // resumes there.
            case 5:
                state.state = pendingAction;
                break;
            case 6:
                return;
            // Still on the restore message: the fields already held in state are left untouched
            // and only marked valid again.
            case 7:
                state.hasState = true;
                return;
            default:
                state.state = this.state;
                break;
        }

        state.turn = (byte) turn;
        state.initiator = (byte) initiator;
        // The remaining time lets setState 1 resume the move timer instead of restarting it.
        state.remainingMillis = timer.getRemainingMillis();
        state.firstSide = seats[0].side;
        state.seatKinds = new byte[2];
        state.seatKinds[0] = seats[0].kind;
        state.seatKinds[1] = seats[1].kind;

        if (duel != null) {
            // duelIndex -1 marks a two-player game.
            state.duelIndex = duel.level;
        } else {
            state.duelIndex = -1;
        }

        state.hintsOff = Piece.hintsOff;
        state.randomStart = randomStart;

        // Side 1's pieces are stored first, then side 0's. restoreGame places each piece by its
        // own stored coordinates.
        Vector sideOnePieces = this.board.collect((byte) 1);
        state.pieces = new Vector();
        for (int i = 0; i < sideOnePieces.size(); i++) {
            state.addPiece((Piece) sideOnePieces.elementAt(i));
        }
        Vector sideZeroPieces = this.board.collect((byte) 0);
        for (int i = 0; i < sideZeroPieces.size(); i++) {
            state.addPiece((Piece) sideZeroPieces.elementAt(i));
        }

        state.clash = null;
        // In states 2 and 3 a clash is always stored. When none is running, a kind 4 clash is
        // built from the pieces at firstPos and secondPos and is also kept as this.clash.
        if (this.state == 2 || this.state == 3) {
            if (this.clash != null) {
                state.setClash(this.clash);
            } else {
                Piece attacker = new Piece(this.board.pieceAt(this.firstPos));
                Piece defender = new Piece(this.board.pieceAt(this.secondPos));
                clash = new Clash((byte) 4, attacker, defender);
                state.setClash(clash);
            }
        }

        state.pendingClash = null;
        if (this.pendingClash != null) {
            state.setPendingClash(this.pendingClash);
        } else if (this.state == 4) {
            Piece attacker = new Piece(this.board.pieceAt(this.firstPos));
            Piece defender = new Piece(this.board.pieceAt(this.secondPos));
            clash = new Clash((byte) 1, attacker, defender);
            state.setClash(clash);
        }

        state.hasState = true;
    }

    /**
     * Enters a state: it sets the cursor mode and visibility, soft-key labels, centre badge and
     * any dialogue. The new value is recorded in this.state only at the end, so the case code
     * still sees the previous state. An exception is printed and leaves this.state unchanged.
     */
    private void setState(byte state) {
        try {
            Piece other;
            int idx;
            switch (state) {
                case 0:
                    cursor.mode = 0;
                    cursor.updateHints();

                    if (this.seats[this.turn].kind == 0) {
                        cursor.visible = true;

                        if (SaveData.getInstance().tutorialPending) {
                            messageId = 83;
                            dialogue.setText(strings.getLine(messageId));
                            commandIcon = 0;

                            subState = 4;
                            MicroEngine.setCommandsStrings("C", "P");
                        } else {
                            MicroEngine.setCommandsStrings(null, "P");
                            commandIcon = this.seats[this.turn].side == 0 ? (byte) 3 : (byte) 4;

                            subState = 0;
                        }
                    } else {
                        cursor.visible = false;

                        subState = 0;
                    }

                    if (this.turn == 0) {
                        DeviceControl.playEffect(12, 1);
                    }
                    break;

                case 1:
                    if (MenuScreen.isDemo()) {
                        idleTicks++;
                        if (idleTicks > 10) {
                            MenuScreen.pendingRewind = true;
                            MicroEngine.setStartScreen(2);
                            break;
                        }
                    }

                    cursor.mode = 1;
                    cursor.updateHints();
                    this.subState = 0;

                    // A computer seat gets no cursor and is asked for its move. The move arrives
                    // later through markReady and update.
                    if (this.seats[this.turn].kind == 1) {
                        commandIcon = -1;
                        cursor.visible = false;
                        moveReady = false;

                        duel.chooseMove();
                    } else {
                        if (SaveData.getInstance().tutorialPending) {
                            this.messageId = 81;
                            dialogue.setText(strings.getLine(messageId));
                            commandIcon = 0;

                            cursor.visible = false;

                            this.subState = 1;
                        } else {
                            commandIcon = 0;
                            cursor.visible = true;
                            MicroEngine.setCommandsStrings(null, "P");

                            // The timer runs only for human seats with the option on. A saved
                            // remaining time is used once and then set to -1, so the next move
                            // gets the full 15000 ms.
                            if (PlayerState.getInstance().isTimerOn() && this.seats[this.turn].kind == 0) {
                                SaveData d = SaveData.getInstance();
                                if (d.hasState && d.remainingMillis != -1) {
                                    timer.start(d.remainingMillis);
                                    d.remainingMillis = -1;
                                } else {
                                    timer.start(GameScreen.TURN_DURATION);
                                }
                                this.timer.listener = this;
                            }

                            timer.resume();
                            break;
                        }
                    }
                    break;

                case 2:
                    cursor.visible = false;
                    MicroEngine.setCommandsStrings(null, "P");
                    commandIcon = -1;

                    // With a winner already recorded, subState 1 is entered directly. update then
                    // only advances the existing clash instead of building one from firstPos and
                    // secondPos.
                    if (pendingTurn == -1) {
                        subState = 0;
                    } else {
                        subState = 1;
                    }
                    break;

                case 3:
                    cursor.visible = false;
                    MicroEngine.setCommandsStrings(null, "P");
                    commandIcon = -1;

                    // The pending clash is restarted and becomes the active one. In a two-player
                    // game the board pieces under it are hidden, so only the clash animation shows
                    // them.
                    pendingClash.start();

                    this.pendingClash.listener = this;
                    this.clash = pendingClash;

                    if (this.duel == null) {
                        other = this.board.pieceAt(this.pendingClash.attacker.position);
                        if (other != null) {
                            other.visible = false;
                        }

                        other = this.board.pieceAt(this.pendingClash.defender.position);
                        if (other != null) {
                            other.visible = false;
                        }
                    }
                    break;

                case 4:
                    this.cursor.visible = false;
                    MicroEngine.setCommandsStrings(null, "P");
                    if (seats[turn].kind == 0) {
                        commandIcon = 0;
                    } else {
                        commandIcon = -1;
                    }

                    dialogue.setText(strings.getLine(63));
                    // The dialogue grows by the weapon icon height plus 10 to make room for the
                    // icon row that render draws. commandChoice starts on the middle weapon.
                    dialogue.height += weaponSprite.frameHeight + 10;
                    commandChoice = 1;
                    break;

                case 5:
                    // The seat that just acted keeps its cursor square and the next seat's own
                    // square is restored, so each seat finds its cursor where it left it.
                    seats[turn].position = cursor.position.copy();
                    turn = (turn + 1) % 2;
                    this.cursor.mode = 1;
                    cursor.side = seats[turn].side;
                    cursor.setPosition(seats[turn].position);
                    cursor.visible = false;

                    indicator.start(seats[turn].side);

                    // In a two-player game everything is mirrored for the next player and a
                    // hand-over message waits for select. Against the computer no message appears,
                    // and update continues once the indicator stops.
                    if (this.duel == null) {
                        this.cursor.toggleFlip();
                        this.board.toggleFlipped();

                        if (this.clash != null) {
                            this.clash.toggleFlipped();
                        }
                        if (this.pendingClash != null) {
                            this.pendingClash.toggleFlipped();
                        }

                        commandIcon = 0;

                        if (this.seats[this.turn].side == 1) {
                            dialogue.setText(this.strings.getLine(66));
                        } else {
                            dialogue.setText(this.strings.getLine(67));
                        }
                        MicroEngine.setCommandsStrings(null, null);
                    } else {
                        commandIcon = -1;
                        MicroEngine.setCommandsStrings(null, "P");
                    }
                    break;

                case 6:
                    cursor.visible = false;
                    idx = 0;
                    // With two players, the message, sound and vibration depend on whether the
                    // winner is the seat now to act and on the winner's side. The winner's side
                    // also picks the end sprite row.
                    if (seats[0].kind != 1 && seats[1].kind != 1) {
                        if (turn == pendingTurn) {
                            if (seats[pendingTurn].side == 0) {
                                idx = 69;
                                endSprite.setRow(0);
                            } else {
                                idx = 68;
                                endSprite.setRow(1);
                            }
                            MicroEngine.vibrate(1000);
                            DeviceControl.playEffect(7, 1);
                        } else {
                            if (seats[pendingTurn].side == 0) {
                                idx = 71;
                                endSprite.setRow(0);
                            } else {
                                idx = 72;
                                endSprite.setRow(1);
                            }
                            DeviceControl.playEffect(8, 1);
                        }
                    } else {
                        // Against the computer, the human's win or loss is counted for the duel
                        // level before the message is picked.
                        if (seats[pendingTurn].kind == 0) {
                            // Duel won
                            StatCounters counters = StatCounters.getInstance();

                            if (duel.level == 1 && counters.getCounter(1).allGames[0] == 0) {
                                resultPending = true;
                            }

                            counters.increment(this.duel.level, 0);

                            if (seats[pendingTurn].side == 0) {
                                idx = 69;
                                endSprite.setRow(0);
                            } else {
                                idx = 68;
                                endSprite.setRow(1);
                            }
                            MicroEngine.vibrate(1000);
                            DeviceControl.playEffect(7, 1);
                        } else {
                            // Duel lost

                            StatCounters.getInstance().increment(this.duel.level, 1);

                            if (seats[pendingTurn].side == 0) {
                                idx = 71;
                                endSprite.setRow(0);
                            } else {
                                idx = 72;
                                endSprite.setRow(1);
                            }
                            DeviceControl.playEffect(8, 1);
                        }
                    }

                    resultLines = bigFont.wrap(strings.getLine(idx), getWidth() - 10);
                    endSprite.setFrame(0);

                    // With the extra message pending, the end screen starts in subState 1 without
                    // soft keys; otherwise subState 0 offers the O and C commands.
                    if (resultPending) {
                        MicroEngine.setCommandsStrings(null, null);
                        commandIcon = 0;
                        resultPending = false;
                        subState = 1;

                        dialogue.setText(strings.getLine(73));
                    } else {
                        MicroEngine.setCommandsStrings("O", "C");
                        commandIcon = -1;
                        subState = 0;
                    }
                    break;

                case 7:
                    cursor.visible = false;
                    commandIcon = 0;
                    MicroEngine.setCommandsStrings(null, null);
                    break;
            }
            this.state = state;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs one logic tick. It handles a pending exit, advances the current state, ticks the timer
     * and indicator, then sleeps so that ticks are at least 100 ms apart. Exceptions are logged
     * and the rest of the tick is abandoned.
     */
    public final void update() {
        if (paused) {
            return;
        }

        try {
            // Leaving detaches the Duel listener, saves records unless a demo rewind is pending,
            // and switches to start screen 2.
            if (exitRequested) {
                exitRequested = false;
                if (duel != null) {
                    duel.listener = null;
                }
                if (!MenuScreen.pendingRewind) {
                    RecordStorage.getInstance().save();
                }
                MenuScreen.chainPending = true;
                MicroEngine.setStartScreen(2);
                return;
            }

            long t = System.currentTimeMillis();
            switch (state) {
                case 0:
                    idleTicks = 0;
                    // A computer seat arranges its whole army in one tick and hands over. After
                    // seat 0 comes seat 1's setup (pendingAction 0); after seat 1 comes the first
                    // move (pendingAction 1).
                    if (seats[turn].kind == 1) {
                        duel.setUpArmy();

                        if (turn == 0) {
                            pendingAction = 0;
                            setState((byte) 5);
                        } else {
                            pendingAction = 1;
                            setState((byte) 5);
                        }
                    }
                    break;
                case 1:
                    // The computer's squares are copied field by field into firstPos and
                    // secondPos, so those points stay separate from the Duel's own points.
                    if (moveReady && seats[turn].kind == 1) {
                        moveReady = false;
                        timer.pause();
                        firstPos.x = duel.from.x;
                        firstPos.y = duel.from.y;
                        secondPos.x = duel.to.x;
                        secondPos.y = duel.to.y;
                        setState((byte) 2);
                    }
                    break;

                case 2:
                    switch (subState) {
                        // Builds the clash for the move from firstPos to secondPos. Clashes work
                        // on copies of the board pieces while the board pieces are hidden, so the
                        // board itself stays unchanged until onClashEvent applies the result.
                        case 0:
                            Piece attacker = board.pieceAt(firstPos.x, firstPos.y);
                            Piece defender = board.pieceAt(secondPos.x, secondPos.y);
                            // An empty target gives a kind 4 clash in which the attacker's copy is
                            // placed at secondPos.
                            if (defender == null) {
                                defender = new Piece(attacker);
                                defender.setPosition(secondPos);
                                clash = new Clash((byte) 4, new Piece(attacker), defender);
                                attacker.visible = false;
                            } else {
                                // Both pieces count as moved once they meet.
                                attacker.moved = true;
                                defender.moved = true;

                                switch (defender.type) {
                                    // A type 4 defender starts a kind 2 clash. Whether the game
                                    // ends is decided in onClashEvent through isBlocked.
                                    case 4:
                                        defender.idle = false;
                                        clash = new Clash((byte) 2, new Piece(attacker), new Piece(defender));
                                        attacker.visible = false;
                                        defender.visible = false;
                                        break;
                                    case 5:
                                        // Hitting a type 5 piece decides the game for the seat
                                        // that moved, before the animation even runs.
                                        pendingTurn = turn;
                                        clash = new Clash((byte) 3, new Piece(attacker), new Piece(defender));
                                        attacker.visible = false;
                                        defender.visible = false;
                                        break;
                                    default:
                                        byte result = battleOutcome(attacker, defender);

                                        switch (result) {
                                            case 0:
                                                // Tie: the copies are made with idle false, then the
                                                // board pieces go back to idle. initiator records
                                                // who moved, so state 4 knows which square each seat
                                                // retypes.
                                                attacker.idle = false;
                                                defender.idle = false;
                                                clash = new Clash((byte) 1, new Piece(attacker), new Piece(defender));
                                                attacker.idle = true;
                                                defender.idle = true;

                                                attacker.visible = false;
                                                defender.visible = false;
                                                initiator = turn;
                                                break;

                                            case 1:
                                                attacker.idle = false;
                                                defender.idle = false;

                                                // When the computer moved, the clash receives the
                                                // pieces in swapped order.
                                                if (this.seats[this.turn].kind != 1) {
                                                    clash = new Clash((byte) 0, new Piece(attacker), new Piece(defender));
                                                } else {
                                                    clash = new Clash((byte) 0, new Piece(defender), new Piece(attacker));
                                                }

                                                attacker.visible = false;
                                                defender.visible = false;
                                                break;

                                            case 2:
                                                attacker.idle = false;
                                                defender.idle = false;

                                                if (this.seats[this.turn].kind != 1) {
                                                    clash = new Clash((byte) 0, new Piece(attacker), new Piece(defender));
                                                } else {
                                                    clash = new Clash((byte) 0, new Piece(defender), new Piece(attacker));
                                                }

                                                attacker.visible = false;
                                                defender.visible = false;
                                                break;
                                        }

                                        break;
                                }
                            }
                            if (this.clash != null) {
                                this.clash.listener = this;
                            }

                            // Any pending clash is dropped once a new clash is built, and subState
                            // 1 advances it on later ticks.
                            this.pendingClash = null;
                            this.subState = 1;
                            break;
                        case 1:
                            if (clash != null) {
                                this.clash.update(t - this.lastTickTime);
                            }
                            break;
                    }
                    break;

                case 3:
                    if (this.clash != null) {
                        clash.update(t - this.lastTickTime);
                    }
                    break;

                case 4:
                    if (seats[turn].kind == 1) {
                        // The computer retypes its own piece: the one at firstPos if it started
                        // the tie, otherwise the one at secondPos. It then hands over with 4 (the
                        // other seat chooses next) or 2 (the move is resolved again).
                        int x = turn == initiator ? firstPos.x : secondPos.x;
                        int y = turn == initiator ? firstPos.y : secondPos.y;
                        byte attack = duel.getAttack();
                        board.pieceAt(x, y).setType(attack);
                        if (turn == initiator) {
                            pendingAction = 4;
                            setState((byte) 5);
                        } else {
                            pendingAction = 2;
                            setState((byte) 5);
                        }
                    }
                    break;
                case 5:
                    // Against the computer, the hand-over ends by itself once the indicator
                    // animation stops; with two players, onKey waits for select.
                    if (duel != null && !indicator.running) {
                        setState(pendingAction);
                    }
                    break;
                case 6:
                    endSprite.updateAnimation();
                    break;
            }

            timer.update();
            indicator.step();

            lastTickTime = t;

            long now;
            // Example: if 30 ms have passed since the last frame ended, the tick sleeps 70 ms; a
            // tick that took over 100 ms does not sleep at all.
            if ((now = System.currentTimeMillis()) - lastFrameTime < 100) {
                try {
                    Thread.sleep(100 - (now - lastFrameTime));
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Receives cursor events. In setup, picks of type 0 first mark the type 5 piece and then the
     * type 4 piece, after which randomSetup types the rest. In the move state, types 0 and 1 only
     * change the badge, and type 2 delivers a complete move.
     */
    public final void onCommand(TaggedValue message) {
        PieceCursor cursor;
        switch (state) {
            case 0:
                switch (subState) {
                    case 0:
                        if (message.value instanceof PieceCursor && message.type == 0) {
                            cursor = (PieceCursor) message.value;
                            // The first pick makes the piece under the cursor type 5 and refreshes
                            // the cursor hints.
                            board.pieceAt(cursor.position.x, cursor.position.y).setType((byte) 5);
                            cursor.updateHints();

                            if (SaveData.getInstance().tutorialPending) {
                                messageId = 79;
                                dialogue.setText(strings.getLine(messageId));
                                commandIcon = 0;

                                subState = 3;
                            } else {
                                commandIcon = 5;

                                subState = 1;
                            }
                            break;
                        }
                        break;
                    case 1:
                        if (message.value instanceof PieceCursor && message.type == 0) {
                            cursor = (PieceCursor) message.value;
                            // The second pick makes the piece type 4 and deals all remaining
                            // pieces at random. subState 2 then lets select redeal and key 1024
                            // confirm.
                            board.pieceAt(cursor.position.x, cursor.position.y).setType((byte) 4);
                            cursor.visible = false;
                            randomSetup();

                            if (SaveData.getInstance().tutorialPending) {
                                messageId = 80;
                                dialogue.setText(strings.getLine(messageId));
                                commandIcon = 0;

                                subState = 3;
                            } else {
                                commandIcon = 2;

                                MicroEngine.setCommandsStrings("O", "P");
                                subState = 2;
                            }
                        }
                        break;
                }
                break;
            case 1:
                if (message.value instanceof PieceCursor) {
                    switch (message.type) {
                        case 0:
                            commandIcon = 1;
                            break;
                        case 1:
                            commandIcon = 0;
                            break;
                        case 2:
                            timer.stop();
                            // The cursor's target is the square the piece came from and its
                            // position is the chosen square, so firstPos holds the attacker and
                            // secondPos the destination.
                            PieceCursor from = (PieceCursor) message.value;
                            firstPos.x = from.target.x;
                            firstPos.y = from.target.y;
                            secondPos.x = from.position.x;
                            secondPos.y = from.position.y;

                            setState((byte) 2);
                            break;
                    }
                }
                break;
        }

    }

    /**
     * Handles a finished clash. In state 2 it judges the result and may end the game; otherwise it
     * applies the result at once against the computer, or keeps the clash in pendingClash for a
     * replay after the hand-over with two players. In state 3 the replay is over and the result is
     * applied to the board. The clash field is cleared first; the local of the same name is the
     * finished clash.
     */
    public final void onClashEvent(TaggedValue message) {
        Piece attacker;
        Piece defender;
        Point p;
        byte result;
        if (!(message.value instanceof Clash)) {
            return;
        } else {
            clash = null;
            Clash clash = (Clash) message.value;
            Piece other;

            switch (state) {
                case 2:
                    if (message.type == 0) {
                        switch (clash.kind) {
                            case 0:
                                attacker = clash.attacker;
                                defender = clash.defender;
                                if (seats[turn].kind == 1) {
                                    // the computer's clash was built with the pieces swapped
                                    attacker = clash.defender;
                                    defender = clash.attacker;
                                }

                                // Winning a clash does not end the game by itself. The losing
                                // piece's side is passed to isBlocked, and the game ends when that
                                // returns false.
                                result = battleOutcome(attacker, defender);
                                switch (result) {
                                    case 1:
                                        if (!isBlocked(defender)) {
                                            pendingTurn = turn;
                                        }
                                        break;
                                    case 2:
                                        if (!isBlocked(attacker)) {
                                            pendingTurn = (turn + 1) % 2;
                                        }
                                        break;
                                }
                                // A decided game leaves the switch and falls through to the end
                                // state.
                                if (pendingTurn != -1) {
                                    break;
                                }
                                // Two players: the board is left untouched and the clash is
                                // replayed for the other player in state 3, which applies the
                                // result.
                                if (this.duel == null) {
                                    pendingClash = clash;
                                    pendingAction = 3;
                                    setState((byte) 5);
                                    return;
                                }

                                // Against the computer: if the attacker wins, the defender is
                                // removed and the attacker moves onto its square; if the defender
                                // wins, only the attacker is removed. Either way, the piece now on
                                // the target square is made visible again.
                                switch (result) {
                                    case 1:
                                        board.remove(defender.position);
                                        board.move(attacker.position, defender.position);

                                        other = this.board.pieceAt(defender.position);
                                        other.visible = true;
                                        break;
                                    case 2:
                                        board.remove(attacker.position);

                                        other = this.board.pieceAt(defender.position);
                                        other.visible = true;
                                        break;
                                }

                                pendingAction = 1;
                                setState((byte) 5);
                                return;

                            case 1:
                                // Tie: the clash is kept for the weapon choice. Against the
                                // computer, the hidden board pieces are shown again.
                                pendingClash = clash;
                                if (this.duel != null) {
                                    if (clash.defender != null && (other = this.board.pieceAt(clash.defender.position)) != null) {
                                        other.visible = true;
                                    }
                                    if (clash.attacker != null && (other = this.board.pieceAt(clash.attacker.position)) != null) {
                                        other.visible = true;
                                    }
                                }
                                setState((byte) 4);
                                return;

                            case 2:
                                // The attacker that hit type 4 is lost in every branch. When
                                // isBlocked on its side returns false, the other seat wins
                                // immediately.
                                if (!isBlocked(clash.attacker)) {
                                    pendingTurn = (turn + 1) % 2;
                                    board.remove(clash.attacker.position);
                                    break;
                                }
                                if (this.duel == null) {
                                    pendingClash = clash;
                                    pendingAction = 3;
                                    setState((byte) 5);
                                    return;
                                }
                                other = this.board.pieceAt(clash.defender.position);
                                other.visible = true;
                                board.remove(clash.attacker.position);

                                pendingAction = 1;
                                setState((byte) 5);
                                return;

                            case 3:
                                // Type 5 was hit: update has already set pendingTurn, so only the
                                // end state follows.
                                break;

                            case 4:
                                // Plain move: against the computer, the hidden mover is shown and
                                // moved to the empty square right away.
                                attacker = this.board.pieceAt(clash.attacker.position);
                                if (this.duel == null) {
                                    this.pendingClash = clash;
                                    this.pendingAction = 3;
                                    setState((byte) 5);
                                    return;
                                }

                                p = clash.defender.position;
                                attacker.visible = true;
                                this.board.move(attacker.position, p);

                                this.pendingAction = 1;
                                setState((byte) 5);
                                return;

                            default:
                                return;
                        }
                        setState((byte) 6);
                        return;
                    }

                    break;

                case 3:
                    // The replay is over, so the board pieces hidden under it are shown again.
                    if (clash.defender != null) {
                        other = this.board.pieceAt(clash.defender.position);
                        if (other != null) {
                            other.visible = true;
                        }
                    }
                    if (clash.attacker != null) {
                        other = this.board.pieceAt(clash.attacker.position);
                        if (other != null) {
                            other.visible = true;
                        }
                    }

                    this.pendingClash = null;
                    // Applies the replayed result: kind 0 judges clash.attacker against
                    // clash.defender as stored, and kind 1 sends the next player to choose a
                    // weapon. Every other kind continues with the move state.
                    switch (clash.kind) {
                        case 0:
                            switch (battleOutcome(clash.attacker, clash.defender)) {
                                case 1:
                                    this.board.remove(clash.defender.position);
                                    this.board.move(clash.attacker.position, clash.defender.position);
                                    break;
                                case 2:
                                    this.board.remove(clash.attacker.position);
                                    break;
                            }
                            setState((byte) 1);
                            return;
                        case 1:
                            setState((byte) 4);
                            return;
                        case 2:
                            other = this.board.pieceAt(clash.defender.position);
                            other.visible = true;

                            this.board.remove(clash.attacker.position);
                            break;
                        case 4:
                            this.board.move(clash.attacker.position, clash.defender.position);
                            break;
                    }
                    setState((byte) 1);
                    return;
            }
            return;
        }
    }

    /**
     * When the move timer expires (type 0) during the move state, the move is forfeited and play
     * hands over to the other seat's move.
     */
    public final void onTimerEvent(TaggedValue message) {
        switch (state) {
            case 1:
                if (message.type == 0) {
                    timer.pause();
                    pendingAction = 1;

                    setState((byte) 5);
                }
                break;

        }
    }

    /**
     * Returns false when ref's side has three pieces or fewer, counting ref, which callers still
     * have on the board; the game then ends. With exactly four pieces, it checks the first piece
     * that is not type 5, not type 4 and not on ref's square. It returns true only if one of that
     * piece's four in-board neighbours is empty or holds an enemy. Five or more pieces, or four
     * without such a piece, return true.
     */
    private boolean isBlocked(Piece ref) {
        Vector pieces;

        if ((pieces = board.collect(ref.side)).size() <= 3) {
            return false;
        }

        if (pieces.size() == 4) {
            for (int i = 0; i < pieces.size(); i++) {
                Piece p;
                if ((p = (Piece) pieces.elementAt(i)).type != 5 && p.type != 4 && !p.position.sameAs(ref.position)) {
                    for (int j = -1; j <= 1; j += 2) {
                        for (int k = 0; k <= 1; k++) {
                            // k = 0 steps along x and k = 1 along y, with j giving the direction.
                            // Example from (3,2): the checks are (2,2), (3,1), (4,2) and (3,3),
                            // and any square outside the 7 by 6 grid is skipped.
                            int x = p.position.x + ((k + 1) % 2) * j;
                            int y = p.position.y + k * j;
                            if (x < 0 || x >= 7 || y < 0 || y >= 6) {
                                continue;
                            }
                            Piece neighbour;
                            if ((neighbour = board.pieceAt(x, y)) == null || neighbour.side != p.side) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Stops sound, saves records and passes the elapsed time to the timer's shiftStartTime. update
     * then does nothing until resume.
     */
    public final void pause(long elapsed) {
        DeviceControl.release();
        RecordStorage.getInstance().save();
        timer.shiftStartTime(elapsed);
        paused = true;
    }

    /**
     * Leaving pause does not continue the round here; it switches to start screen 2 with
     * chainPending set.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            MenuScreen.chainPending = true;
            MicroEngine.setStartScreen(2);
        }
    }

    /**
     * Only raises the flag; update picks up duel.from and duel.to on its next tick in state 1.
     */
    public final void markReady() {
        moveReady = true;
    }

    /**
     * Paints the header, board and the overlay for the current state, or only the end screen in
     * state 6. Board drawing is translated to boardLeft and boardTop, and that translation is
     * undone before overlays, which use screen coordinates.
     */
    public final void render(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(9420289);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (this.state != 6) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            timer.paint(g);

            rpsSprite.paint(g, rpsPos.x, rpsPos.y, Graphics.HCENTER | Graphics.VCENTER);

            indicator.paint(g);

            g.setColor(10536999);

            g.fillRect(margin, headerHeight, getWidth() - margin * 2, getHeight() - footerHeight - headerHeight);

            g.translate(boardLeft, boardTop);

            Board.drawGrid(g);

            byte selectionLayer;
            // Side whose layer is drawn above the rest. In a two-player game it is the side to
            // act, or -1 during a hand-over or restore message, which matches neither side 0 nor
            // side 1. Against the computer it is always the human seat's side.
            if (this.duel == null) {
                selectionLayer = this.state != 5 && this.state != 7 ? this.seats[this.turn].side : (byte) -1;
            } else {
                selectionLayer = this.seats[this.turn].kind == 0 ? this.seats[this.turn].side : this.seats[(this.turn + 1) % 2].side;
            }

            // Outside the clash states, pieces, cursor and highlight layer are drawn. In a clash
            // state without a clash, only pieces and layer are drawn; with a clash, the clash is
            // painted first and the pieces over it.
            if (this.state != 2 && this.state != 3) {
                this.board.paintPieces(g);
                this.cursor.paint(g);
                this.board.paintPiecesLayer(g, selectionLayer);
            } else if (this.clash == null) {
                this.board.paintPieces(g);
                this.board.paintPiecesLayer(g, selectionLayer);
            } else {
                this.clash.paint(g, this.board.flipped);
                this.board.paintPieces(g);

                // While the clash is in phase 0, its two pieces are drawn at the end of their own
                // rows, so pieces on later rows cover them.
                if (this.clash.phase == 0) {
                    int from;
                    int to;
                    int delta;
                    if (!this.board.flipped) {
                        from = 0;
                        to = 6;
                        delta = 1;
                    } else {
                        from = 5;
                        to = -1;
                        delta = -1;
                    }

                    Piece defender = this.clash.defender;
                    Piece attacker = this.clash.attacker;

                    // rows are drawn back to front so the clashing pieces overlap correctly
                    for (int y = from; y != to; y += delta) {
                        for (int x = 0; x < 7; x++) {
                            Piece piece;
                            if ((piece = this.board.pieceAt(x, y)) != null) {
                                piece.paintLayer(g, selectionLayer);
                            }
                            if (x == 6) {
                                if (defender != null && defender.position.y == y) {
                                    defender.paintLayer(g, defender.side);
                                }
                                if (attacker != null && attacker.position.y == y) {
                                    attacker.paintLayer(g, attacker.side);
                                }
                            }
                        }
                    }
                } else if (this.clash.kind == 2) {
                    Piece defender = this.clash.defender;
                    Piece attacker = this.clash.attacker;

                    int from;
                    int to;
                    int delta;
                    Point pos;
                    if (!this.board.flipped) {
                        from = 0;
                        to = 6;
                        delta = 1;
                        // The sprite is anchored at the bottom centre of the defender's square,
                        // mirrored when the board is flipped. Example with cellSize 30 and the
                        // defender at (2,4): (75, 150) unflipped and (135, 60) flipped.
                        pos = new Point(defender.position.x * cellSize + cellSize / 2, (defender.position.y + 1) * cellSize);
                    } else {
                        from = 5;
                        to = -1;
                        delta = -1;
                        pos = new Point((7 - defender.position.x - 1) * cellSize + cellSize / 2, (6 - defender.position.y) * cellSize);
                    }

                    for (int y = from; y != to; y += delta) {
                        for (int x = 0; x < 7; x++) {
                            Piece piece;
                            if ((piece = this.board.pieceAt(x, y)) != null) {
                                piece.paintLayer(g, selectionLayer);
                            }
                            if (x == 6 && defender != null && defender.position.y == y) {
                                this.clash.sprite.paint(g, pos.x, pos.y, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }

                    // The attacker keeps being painted until its progress reaches 100.
                    if (attacker.getProgress() != 100) {
                        attacker.paintLayer(g, attacker.side);
                    }
                } else {
                    this.board.paintPiecesLayer(g, selectionLayer);
                    this.clash.paintLayer(g, selectionLayer);
                }
            }

            g.translate(-boardLeft, -boardTop);

            switch (state) {
                case 0:
                    if (this.seats[this.turn].kind == 0) {
                        int id = -1;
                        // A human seat in setup sees prompt 27, 28 or 29 for subStates 0, 1 and 2,
                        // or the tutorial dialogue in subStates 3 and 4.
                        switch (this.subState) {
                            case 0:
                                id = 27;
                                break;
                            case 1:
                                id = 28;
                                break;
                            case 2:
                                id = 29;
                                break;
                            case 3:
                            case 4:
                                // Centres the dialogue horizontally and within the space above the
                                // footer, then undoes the translation.
                                g.translate((getWidth() - this.dialogue.getWidth()) / 2, (getHeight() - this.footerHeight - this.dialogue.height) / 2);
                                this.dialogue.render(g);
                                g.translate(-(getWidth() - this.dialogue.getWidth()) / 2, -(getHeight() - this.footerHeight - this.dialogue.height) / 2);
                                break;
                        }
                        if (id != -1) {
                            this.smallFont.paintWrapped(g, this.strings.getLine(id), getWidth() - 6, getWidth() >> 1, this.headerHeight + ((getHeight() - this.footerHeight - this.headerHeight) >> 1), Graphics.BASELINE | Graphics.HCENTER);
                        }
                        return;
                    }
                    break;

                case 1:
                    if (this.subState == 1) {
                        g.translate((getWidth() - this.dialogue.getWidth()) / 2, (getHeight() - this.footerHeight - this.dialogue.height) / 2);
                        this.dialogue.render(g);
                        g.translate(-(getWidth() - this.dialogue.getWidth()) / 2, -(getHeight() - this.footerHeight - this.dialogue.height) / 2);
                        return;
                    }
                    break;

                case 4:
                    // Nothing is drawn for a computer choosing its weapon.
                    if (this.seats[this.turn].kind == 1) {
                        return;
                    }

                    drawBackground(g);

                    g.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - footerHeight - dialogue.height) / 2);
                    this.dialogue.render(g);

                    // The highlight panel for choice c sits at (c + 1) quarters of the dialogue
                    // width, shifted left by half an icon, a fixed 20 pixels above the dialogue's
                    // bottom.
                    drawPanel(g,
                            (this.commandChoice + 1) * dialogue.getWidth() / 4 - weaponSprite.frameWidth / 2, dialogue.height - 10 - 10 - weaponSprite.frameHeight,
                            weaponSprite.frameWidth, weaponSprite.frameHeight
                    );

                    weaponSprite.setRow(5);
                    // Choice 0 is row 5, choice 1 row 3 and choice 2 row 1. The selected icon uses
                    // the last column and the others the column before it.
                    weaponSprite.setFrame(this.commandChoice == 0 ? (weaponSprite.columns - 1) : (weaponSprite.columns - 2));
                    weaponSprite.paint(g, dialogue.getWidth() / 4 - weaponSprite.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                    weaponSprite.setRow(3);
                    weaponSprite.setFrame(this.commandChoice == 1 ? (weaponSprite.columns - 1) : (weaponSprite.columns - 2));
                    weaponSprite.paint(g, dialogue.getWidth() / 2 - weaponSprite.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                    weaponSprite.setRow(1);
                    weaponSprite.setFrame(this.commandChoice == 2 ? (weaponSprite.columns - 1) : (weaponSprite.columns - 2));
                    weaponSprite.paint(g, 3 * dialogue.getWidth() / 4 - weaponSprite.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprite.frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                    g.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - footerHeight - dialogue.height) / 2);
                    break;

                case 5:
                    if (duel == null) {
                        drawBackground(g);

                        g.translate((getWidth() - this.dialogue.getWidth()) / 2, (getHeight() - this.footerHeight - this.dialogue.height) / 2);
                        this.dialogue.render(g);
                        g.translate(-(getWidth() - this.dialogue.getWidth()) / 2, -(getHeight() - this.footerHeight - this.dialogue.height) / 2);
                        return;
                    }
                    break;

                case 7:
                    drawBackground(g);

                    g.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - footerHeight - dialogue.height) / 2);
                    this.dialogue.render(g);
                    g.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - footerHeight - dialogue.height) / 2);
                    return;
            }
        } else {
            // The height above the footer is divided among the headline lines, the end sprite and
            // one small-font line in proportion to their natural heights. Example: 290 pixels for
            // 40, 60 and 15 gives 100, 151 and 37, so the headline starts at 30, the sprite is
            // centred at 175 and the small line at 269.
            int h0 = getHeight() - footerHeight;
            int d0 = bigFont.getLineHeight() * resultLines.length + endSprite.frameHeight + smallFont.getLineHeight();
            int h1 = bigFont.getLineHeight() * resultLines.length * h0 / d0;
            int h2 = endSprite.frameHeight * h0 / d0;
            int h3 = smallFont.getLineHeight() * h0 / d0;

            int y1 = h1 / 2 - (bigFont.getLineHeight() * resultLines.length) / 2;
            bigFont.paintLines(g, resultLines, getWidth() / 2, y1, Graphics.TOP | Graphics.HCENTER);

            int y3 = h1 + h2 / 2;
            endSprite.paint(g, getWidth() / 2, y3, Graphics.HCENTER | Graphics.VCENTER);

            int y2 = h1 + h2 + h3 / 2;
            smallFont.paint(g, strings.getLine(70), getWidth() / 2, y2, Graphics.VCENTER | Graphics.HCENTER);

            // The extra end-screen message is drawn over the tiled background.
            if (this.subState == 1) {
                drawBackground(g);

                g.translate((getWidth() - this.dialogue.getWidth()) / 2, (getHeight() - this.footerHeight - this.dialogue.height) / 2);
                this.dialogue.render(g);
                g.translate(-(getWidth() - this.dialogue.getWidth()) / 2, -(getHeight() - this.footerHeight - this.dialogue.height) / 2);
            }
        }

    }

    /**
     * Draws the soft-key icons for both labels and the centre badge. Labels O, C and P map to
     * frames 3, 2 and 4 on either side; B maps to frame 0 on the left and frame 1 on the right.
     * Any other label draws nothing on that side.
     */
    public final void renderCommands(Graphics g, String optionA, String optionB) {
        int leftFrame;
        int rightFrame;
        leftFrame = -1;
        if (optionA.equals("O")) {
            leftFrame = 3;
        } else if (optionA.equals("B")) {
            leftFrame = 0;
        } else if (optionA.equals("C")) {
            leftFrame = 2;
        } else if (optionA.equals("P")) {
            leftFrame = 4;
        }
        if (leftFrame != -1) {
            commandIcons.setFrame(leftFrame);
            commandIcons.paint(g, 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        rightFrame = -1;
        if (optionB.equals("O")) {
            rightFrame = 3;
        } else if (optionB.equals("B")) {
            rightFrame = 1;
        } else if (optionB.equals("C")) {
            rightFrame = 2;
        } else if (optionB.equals("P")) {
            rightFrame = 4;
        }
        if (rightFrame != -1) {
            commandIcons.setFrame(rightFrame);
            commandIcons.paint(g, getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (commandIcon != -1) {
            commandBadges.setFrame(commandIcon);
            commandBadges.paint(g, getWidth() >> 1, getHeight() - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void drawBackground(Graphics g) {
        // Tiles the image from the top-left corner until both screen edges are covered; the last
        // row and column may be cut off by the clip.
        for (int startX = 0; startX < getWidth(); startX += tileImage.getWidth()) {
            for (int startY = 0; startY < getHeight(); startY += tileImage.getHeight()) {
                g.drawImage(this.tileImage, startX, startY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Filled rounded panel with a white outline, used behind the selected weapon.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(10536999);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x, y, width, height, 8, 8);
    }

    // 0: same weapon, 1: the attacker wins, 2: the defender wins
    public static byte battleOutcome(Piece attacker, Piece defender) {
        // Type 2 beats 1, 3 beats 2 and 1 beats 3, whichever piece attacks, and any pair involving
        // types 0, 4 or 5 also gives 0. Example: attacker 3 against defender 1 returns 2, and
        // attacker 2 against defender 1 returns 1.
        if (attacker.type == defender.type) {
            return 0;
        }

        switch (defender.type) {
            case 1:
                switch (attacker.type) {
                    case 2:
                        return 1;
                    case 3:
                        return 2;
                    default:
                        return 0;
                }

            case 2:
                switch (attacker.type) {
                    case 1:
                        return 2;
                    case 3:
                        return 1;
                    default:
                        return 0;
                }

            case 3:
                switch (attacker.type) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    default:
                        return 0;
                }
        }

        return 0;
    }

    /**
     * Routes a key code by state; each direction and the select action accept two codes. Key 1024
     * confirms the setup, skips the tutorial or restarts after the end, and key 2048 requests an
     * exit in most states.
     */
    public final void onKey(int keyCode) {
        switch (state) {
            case 0:
                // A computer seat ignores keys while it sets up.
                if (this.seats[this.turn].kind == 1) {
                    break;
                }
                switch (keyCode) {
                    case 1:
                    case 16384:
                        switch (this.subState) {
                            case 0:
                            case 1:
                                this.cursor.move((byte) 2);
                                break;
                            case 3:
                                this.dialogue.scrollUp();
                                break;
                        }
                        break;
                    case 2:
                    case 1048576:
                        switch (this.subState) {
                            case 0:
                            case 1:
                                this.cursor.move((byte) 0);
                                break;
                            case 3:
                                this.dialogue.scrollDown();
                                break;
                        }
                        break;
                    case 4:
                    case 65536:
                        switch (this.subState) {
                            case 0:
                            case 1:
                                this.cursor.move((byte) 3);
                                break;
                        }
                        break;
                    case 8:
                    case 262144:
                        switch (this.subState) {
                            case 0:
                            case 1:
                                this.cursor.move((byte) 1);
                                break;
                        }
                        break;
                    case 16:
                    case 131072:
                        switch (this.subState) {
                            case 0:
                            case 1:
                                this.cursor.select();
                                break;
                            case 2:
                                randomSetup();
                                break;
                            case 3:
                                // Tutorial messages chain on select: 77 leads to 78, 78 returns to
                                // placing the type 5 piece, 79 to placing the type 4 piece, and 80
                                // to the confirm step with O and P offered.
                                switch (this.messageId) {
                                    case 77:
                                        this.messageId = 78;
                                        dialogue.setText(strings.getLine(messageId));
                                        break;
                                    case 78:
                                        this.subState = 0;
                                        commandIcon = this.seats[this.turn].side == 0 ? (byte) 3 : (byte) 4;
                                        break;
                                    case 79:
                                        commandIcon = 5;
                                        subState = 1;
                                        break;
                                    case 80:
                                        MicroEngine.setCommandsStrings("O", "P");
                                        commandIcon = 2;
                                        subState = 2;
                                        break;
                                }
                                break;
                            case 4:
                                messageId = 77;
                                dialogue.setText(strings.getLine(messageId));

                                commandIcon = 0;
                                subState = 3;

                                MicroEngine.setCommandsStrings(null, "P");
                                break;
                        }
                        break;

                    case 1024:
                        switch (this.subState) {
                            case 2:
                                // Confirming the army: seat 0 hands over to seat 1's setup, and
                                // seat 1 hands over to the first move.
                                if (turn == 0) {
                                    pendingAction = 0;
                                    setState((byte) 5);
                                    break;
                                }
                                pendingAction = 1;
                                setState((byte) 5);
                                break;
                            case 4:
                                // Skipping the tutorial clears it in both the save data and the
                                // player state, so it is not offered again.
                                commandIcon = this.seats[this.turn].side == 0 ? (byte) 3 : (byte) 4;

                                subState = 0;

                                SaveData.getInstance().tutorialPending = false;
                                PlayerState.getInstance().setTutorialPending(false);

                                MicroEngine.setCommandsStrings(null, "P");
                                break;
                        }
                        break;
                }
                break;
            case 1:
                if (this.seats[this.turn].kind == 1) {
                    break;
                }
                switch (this.subState) {
                    case 0:
                        switch (keyCode) {
                            case 1:
                            case 16384:
                                this.cursor.move((byte) 2);
                                break;
                            case 2:
                            case 1048576:
                                this.cursor.move((byte) 0);
                                break;
                            case 4:
                            case 65536:
                                this.cursor.move((byte) 3);
                                break;
                            case 8:
                            case 262144:
                                this.cursor.move((byte) 1);
                                break;
                            case 16:
                            case 131072:
                                this.cursor.select();
                                break;
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            case 1:
                            case 16384:
                                this.dialogue.scrollUp();
                                break;
                            case 2:
                            case 1048576:
                                this.dialogue.scrollDown();
                                break;
                            case 16:
                            case 131072:
                                // Dismissing the move tutorial starts the timer the same way
                                // setState 1 does and clears the tutorial flags for good.
                                MicroEngine.setCommandsStrings(null, "P");

                                if (PlayerState.getInstance().isTimerOn() && this.seats[this.turn].kind == 0) {
                                    SaveData d = SaveData.getInstance();
                                    if (d.hasState && d.remainingMillis != -1) {
                                        this.timer.start(d.remainingMillis);
                                        d.remainingMillis = -1;
                                    } else {
                                        this.timer.start(GameScreen.TURN_DURATION);
                                    }
                                    this.timer.listener = this;
                                }
                                this.timer.resume();

                                this.subState = 0;
                                this.messageId = 0;
                                this.cursor.visible = true;

                                SaveData.getInstance().tutorialPending = false;
                                PlayerState.getInstance().setTutorialPending(false);
                                break;
                        }
                        break;
                }
                break;
            case 4:
                if (this.seats[this.turn].kind == 1) {
                    break;
                }
                switch (keyCode) {
                    case 4:
                    case 65536:
                        // Adding 2 before the modulo keeps the index non-negative: 0 goes to 2 and
                        // 2 goes to 1.
                        this.commandChoice = (byte) ((this.commandChoice + 3 - 1) % 3);
                        break;
                    case 8:
                    case 262144:
                        this.commandChoice = (byte) ((this.commandChoice + 1) % 3);
                        break;
                    case 16:
                    case 131072:
                        try {
                            // The seat that started the tie retypes the piece at firstPos, and the
                            // other seat the one at secondPos.
                            int x = this.turn == this.initiator ? this.firstPos.x : this.secondPos.x;
                            int y = this.turn == this.initiator ? this.firstPos.y : this.secondPos.y;
                            switch (this.commandChoice) {
                                case 0:
                                    this.board.pieceAt(x, y).setType((byte) 2);
                                    break;
                                case 1:
                                    this.board.pieceAt(x, y).setType((byte) 1);
                                    break;
                                case 2:
                                    this.board.pieceAt(x, y).setType((byte) 3);
                                    break;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // The initiator hands to the other seat: in a two-player game through a
                        // replay of the tie first (3), against the computer straight to its choice
                        // (4). The second chooser returns to resolving the move (2).
                        if (this.turn == initiator) {
                            if (this.duel == null) {
                                pendingAction = 3;
                            } else {
                                pendingAction = 4;
                            }
                        } else {
                            pendingAction = 2;
                        }
                        setState((byte) 5);
                        break;
                }
                break;
            case 5:
                // Only a human seat at turn can confirm a hand-over.
                if (this.seats[this.turn].kind == 0 && (keyCode == 16 || keyCode == 131072)) {
                    setState(this.pendingAction);
                }
                break;

            case 6:
                switch (subState) {
                    case 0:
                        // Key 1024 on the end screen starts a new round against the same opponent.
                        if (keyCode == 1024) {
                            restartRound();
                        }
                        break;

                    case 1:
                        if (keyCode == 16 || keyCode == 131072) {
                            MicroEngine.setCommandsStrings("O", "C");
                            commandIcon = -1;

                            subState = 0;
                        }
                        break;
                }
                break;
            case 7:
                if (keyCode == 16 || keyCode == 131072) {
                    setState(this.pendingAction);

                    // Entering the state before adjusting positions works because state 2's work
                    // happens in the next update. For 2 the squares come from the restored clash;
                    // for 3 the board pieces under the replayed clash are hidden.
                    if (pendingAction == 2) {
                        this.firstPos = this.clash.attacker.position;
                        this.secondPos = this.clash.defender.position;
                    }
                    if (pendingAction == 3) {
                        Piece attacker;
                        if ((attacker = this.board.pieceAt(this.pendingClash.attacker.position)) != null) {
                            attacker.visible = false;
                        }
                        Piece defender;
                        if ((defender = this.board.pieceAt(this.pendingClash.defender.position)) != null) {
                            defender.visible = false;
                        }
                    }
                }
                break;
        }
        // Exit is ignored during a hand-over, during the restore message and while the end
        // screen's extra dialogue is up.
        if (keyCode == 2048 && state != 5 && state != 7 && (state != 6 || subState == 0)) {
            this.exitRequested = true;
        }
    }

    // Fills the remaining pieces of the current side: four of type 2, four of type 1, the rest type 3.
    private void randomSetup() {
        // Works on all pieces of the side to act. After types 1 to 3 are cleared, exactly 12
        // pieces must be of type 0, which holds for 14 pieces of which one is type 5 and one type
        // 4. Calling it again redeals, because types 4 and 5 are kept.
        Vector pool = board.collect(seats[turn].side);

        for (int i = 0; i < pool.size(); i++) {
            byte type;
            if ((type = ((Piece) pool.elementAt(i)).type) == 1 || type == 2 || type == 3) {
                ((Piece) pool.elementAt(i)).setType((byte) 0);
            }
        }

        int count = 12;

        for (int placed = 0; placed < 4; placed++) {
            // count shrinks with each draw, so pick always lands inside the pieces still untyped.
            // Example: with count 12 a pick of 0 types the first untyped piece, while a pick of 3
            // skips three untyped pieces and types the fourth.
            int pick = RandomSource.nextInt(count--);

            int idx = 0;
            while (((Piece) pool.elementAt(idx)).type != 0) {
                ++idx;
            }

            for (int j = 0; j < pick; j++) {
                ++idx;
                while (((Piece) pool.elementAt(idx)).type != 0) {
                    ++idx;
                }
            }

            ((Piece) pool.elementAt(idx)).setType((byte) 2);
        }

        for (int placed = 0; placed < 4; placed++) {
            int pick = RandomSource.nextInt(count--);

            int idx = 0;
            while (((Piece) pool.elementAt(idx)).type != 0) {
                ++idx;
            }

            for (int j = 0; j < pick; j++) {
                ++idx;
                while (((Piece) pool.elementAt(idx)).type != 0) {
                    ++idx;
                }
            }

            ((Piece) pool.elementAt(idx)).setType((byte) 1);
        }

        // Remaining pieces

        for (int i = 0; i < pool.size(); i++) {
            Piece p;
            if ((p = (Piece) pool.elementAt(i)).type == 0) {
                p.setType((byte) 3);
            }
        }
    }
}
