package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's settings, kept in the record store.
 */
public final class PlayerState implements Saveable {
	/**
	 * One shared instance, which RpsMIDlet registers with RecordStorage.
	 */
	private static PlayerState instance = null;

	// -1: two players, 0..2: level of the computer opponent
	public byte mode;
	// side (fighter) that the player takes
	public byte side;
	// music volume, 0..100
	public byte volume;

	private byte localeIndex;
	private boolean timerOn;
	private boolean hintsOn;
	private boolean musicOn;
	private boolean vibrationOn;
	private boolean randomStart;
	private boolean tutorialPending;

	/**
	 * Defaults for a first run, before any restore: volume 30, hints and music on, tutorial
	 * pending.
	 */
	private PlayerState() {
		mode = 0;
		side = 0;
		volume = 30;
		localeIndex = 0;
		timerOn = false;
		hintsOn = true;
		musicOn = true;
		vibrationOn = true;
		randomStart = false;
		tutorialPending = true;
	}

	public static PlayerState getInstance() {
		if (instance == null) {
			instance = new PlayerState();
		}
		return instance;
	}

	/**
	 * This field order is the stored format, and read must follow it. A write error is ignored and
	 * may leave a partial record.
	 */
	public final void write(DataOutputStream out) {
		try {
			out.writeByte(mode);
			out.writeByte(side);
			out.writeByte(volume);
			out.writeByte(localeIndex);
			out.writeBoolean(timerOn);
			out.writeBoolean(hintsOn);
			out.writeBoolean(musicOn);
			out.writeBoolean(vibrationOn);
			out.writeBoolean(randomStart);
			out.writeBoolean(tutorialPending);
		} catch (IOException e) {
			;
		}
	}

	/**
	 * On a short or broken record, fields read before the failure take the stored values and the
	 * rest keep their current values.
	 */
	public final void read(DataInputStream in) {
		try {
			mode = in.readByte();
			side = in.readByte();
			// Volume is kept in a byte; the range 0..100 fits.
			volume = in.readByte();
			localeIndex = in.readByte();
			timerOn = in.readBoolean();
			hintsOn = in.readBoolean();
			musicOn = in.readBoolean();
			vibrationOn = in.readBoolean();
			randomStart = in.readBoolean();
			tutorialPending = in.readBoolean();
		} catch (IOException e) {
			;
		}
	}

	// The turn timer (label 36)
	public final boolean isTimerOn() { return timerOn; }

	public final void setTimerOn(boolean on) { timerOn = on; }

	// Types of the pieces that fought are shown (label 37)
	public final boolean isHintsOn() { return hintsOn; }

	public final void setHintsOn(boolean on) { hintsOn = on; }

	public final boolean isMusicOn() { return musicOn; }

	public final void setMusicOn(boolean on) { musicOn = on; }

	public final boolean isVibrationOn() { return vibrationOn; }

	public final void setVibrationOn(boolean on) { vibrationOn = on; }

	// Random start (label 82), kept with a game
	public final boolean isRandomStart() { return randomStart; }

	public final void setRandomStart(boolean on) { randomStart = on; }

	public final byte getLocaleIndex() { return localeIndex; }

	public final void setLocaleIndex(byte index) { localeIndex = index; }

	// The hints of a first game are still to be shown
	public final boolean isTutorialPending() { return tutorialPending; }

	public final void setTutorialPending(boolean pending) { tutorialPending = pending; }
}
