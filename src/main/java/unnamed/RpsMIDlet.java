package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: sets up the engine, the texts, the saved data and the
 * screens (1 and 2 the menu, 3 the game), then starts the engine.
 */
public final class RpsMIDlet extends MIDlet {
	private boolean started = false;

	protected void startApp() {
		// startApp may run again after a pause; the setup happens only once.
		if (started) return;
		started = true;

		MicroEngine.init(this);
		StringTable.init("/res/lang.txt");

		RecordStorage storage = RecordStorage.getInstance();
		// Data is registered before restore so that restore fills it.
		storage.register(PlayerState.getInstance());
		storage.register(StatCounters.getInstance());
		storage.register(SaveData.getInstance());
		if (storage.hasSavedData()) {
			storage.restore();
		} else {
			// first run: choose the language first
			MenuScreen.languageChoicePending = true;
		}
		// The sound question comes on every start; the language choice only on a first run.
		MenuScreen.soundQuestionPending = true;
		// Set after restore so the stored setting is used.
		MicroEngine.setVibrationEnabled(PlayerState.getInstance().isVibrationOn());

		MicroEngine.setLoadingPainter(new LoadingScreen());
		MenuScreen menu = new MenuScreen(this);
		MicroEngine.addScreen(1, menu);
		// Ids 1 and 2 share one MenuScreen instance.
		MicroEngine.addScreen(2, menu);
		MicroEngine.addScreen(3, new GameScreen());
		MicroEngine.startEngine();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		MicroEngine.stopEngine();
	}
}
