/*
 * Holds the engine as static state around one MIDlet. init seeds randomness and builds the
 * full-screen canvas, the thread that runs it and the record storage; screens, the loading painter
 * and command labels are then registered on the canvas. startEngine shows the canvas and starts
 * the thread once. stopEngine pauses the canvas, asks it to quit, waits for the thread, resets
 * storage and clears both flags, so a later init can build a fresh thread, since a Java thread
 * can't be started twice. Most calls print an error and do nothing before init.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MicroEngine {
    private static MIDlet midlet;
    private static GameCanvas gameCanvas;
    private static Thread engineThread;
    private static RecordStorage storage = null;
    private static boolean initialized = false;
    private static boolean started = false;
    private static boolean vibrationEnabled = true;

    /**
     * Throws NullPointerException for a null MIDlet, and EngineException on a second call before
     * stopEngine has cleared initialized.
     */
    public static final void init(MIDlet midlet) throws NullPointerException, EngineException {
        if (!initialized) {
            if (midlet == null) {
                System.out.println("!!!ERR!!! MicroEngine::MicroEngine(...) - parameter _midlet is null.");
                throw new NullPointerException("MicroEngine::MicroEngine(...) - parameter _midlet is null.");
            }
            RandomSource.reseed();
            MicroEngine.midlet = midlet;
            gameCanvas = new GameCanvas();
            gameCanvas.setFullScreen(true);
            engineThread = new Thread(gameCanvas);
            storage = RecordStorage.getInstance();
            initialized = true;
        } else {
            System.out.println("!!!ERR!!! MicroEngine::init(...) - can't reinitialize engine.");
            throw new EngineException("MicroEngine::init(...) - can't reinitialize engine.");
        }
    }

    public static final void startEngine() {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::startEngine() - The engine has not been initialized yet.");
            return;
        }
        if (!started) {
            Display display = Display.getDisplay(midlet);
            display.setCurrent(gameCanvas);
            // 10 is Thread.MAX_PRIORITY.
            engineThread.setPriority(10);
            engineThread.start();
            started = true;
        }
    }

    public static final void checkInitialized() {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::startEngine() - The engine has not been initialized yet.");
            return;
        }
    }

    public static final void stopEngine() {
        if (started) {
            gameCanvas.pause(System.currentTimeMillis());
            gameCanvas.requestQuit();
            try {
                // Joining from the engine thread itself would block forever.
                if (!Thread.currentThread().equals(engineThread)) {
                    engineThread.join();
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            RecordStorage.reset();
            // Clearing both flags lets init run again; vibrationEnabled is left as it was.
            started = false;
            initialized = false;
        }
    }

    public static final void exit() {
        // exit does nothing unless the engine was started; otherwise it stops the engine before
        // notifyDestroyed ends the MIDlet.
        if (started) {
            MicroEngine.stopEngine();
            midlet.notifyDestroyed();
        }
    }

    public static final void addScreen(int screenID, Screen screen) {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::addScreen() - The engine has not been initialized yet. Ignoring adding screen.");
            return;
        }
        // Registers the screen under its ID in the canvas's GameContext and points the screen at
        // the canvas.
        GameContext host = MicroEngine.gameCanvas.ui;
        host.addScreen(screenID, screen);
        screen.canvas = gameCanvas;
        // The first screen added becomes the current one.
        if (host.current == null) {
            host.switchTo(screenID);
        }
    }

    public static final void setStartScreen(int startScreenID) {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::setStartScreen() - The engine has not been initialized yet. Ignoring switching screen.");
            return;
        }
        // This switches even when addScreen has already made the first-added screen current,
        // overriding that default.
        gameCanvas.ui.switchTo(startScreenID);
    }

    public static final void setLoadingPainter(ScreenPainter painter) {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::setLoadingPainter() - The engine has not been initialized yet. Ignoring setting Loading painter.");
            return;
        }
        MicroEngine.gameCanvas.setScene(painter);
    }

    public static final void vibrate(int duration) {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::vibrate() - The engine has not been initialized yet. Ignoring vibration.");
            return;
        }
        // While disabled, vibration is skipped silently; the duration goes to Display.vibrate in
        // milliseconds.
        if (vibrationEnabled) {
            Display display = Display.getDisplay(MicroEngine.midlet);
            display.vibrate(duration);
        }
    }

    public static final void setVibrationEnabled(boolean value) {
        vibrationEnabled = value;
    }

    public static final void setCommandsStrings(String selectCmd, String goBackCmd) {
        if (!initialized) {
            System.out.println("!!!ERR!!! MicroEngine::setCommandsStrings(...) - The engine has not been initialized yet. Ignoring MicroConstants commands strings");
            return;
        }
        MicroEngine.gameCanvas.setTexts(selectCmd, goBackCmd);
    }
}
