package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's settings, kept in the record store.
 */
public final class PlayerState implements Saveable {
	private static PlayerState instance = null;

	// -1: two players, 0..2: level of the computer opponent
	public byte mode;
	// side (fighter) that the player takes
	public byte option;
	// music volume, 0..100
	public byte volume;

	private byte localeIndex;
	private boolean optionOn;
	private boolean hintsOn;
	private boolean musicOn;
	private boolean vibrationOn;
	private boolean extra;
	private boolean adsPending;

	private PlayerState() {
		mode = 0;
		option = 0;
		volume = 30;
		localeIndex = 0;
		optionOn = false;
		hintsOn = true;
		musicOn = true;
		vibrationOn = true;
		extra = false;
		adsPending = true;
	}

	public static PlayerState getInstance() {
		if (instance == null) {
			instance = new PlayerState();
		}
		return instance;
	}

	public final void write(DataOutputStream out) {
		try {
			out.writeByte(mode);
			out.writeByte(option);
			out.writeByte(volume);
			out.writeByte(localeIndex);
			out.writeBoolean(optionOn);
			out.writeBoolean(hintsOn);
			out.writeBoolean(musicOn);
			out.writeBoolean(vibrationOn);
			out.writeBoolean(extra);
			out.writeBoolean(adsPending);
		} catch (IOException e) {
			;
		}
	}

	public final void read(DataInputStream in) {
		try {
			mode = in.readByte();
			option = in.readByte();
			volume = in.readByte();
			localeIndex = in.readByte();
			optionOn = in.readBoolean();
			hintsOn = in.readBoolean();
			musicOn = in.readBoolean();
			vibrationOn = in.readBoolean();
			extra = in.readBoolean();
			adsPending = in.readBoolean();
		} catch (IOException e) {
			;
		}
	}

	// The turn timer (label 36)
	public final boolean isOption() { return optionOn; }

	public final void setOption(boolean on) { optionOn = on; }

	// Types of the pieces that fought are shown (label 37)
	public final boolean isHintsOn() { return hintsOn; }

	public final void setHintsOn(boolean on) { hintsOn = on; }

	public final boolean isMusicOn() { return musicOn; }

	public final void setMusicOn(boolean on) { musicOn = on; }

	public final boolean isVibrationOn() { return vibrationOn; }

	public final void setVibrationOn(boolean on) { vibrationOn = on; }

	// The label-82 option, kept with a game as its coinFlip
	public final boolean isExtra() { return extra; }

	public final void setExtra(boolean on) { extra = on; }

	public final byte getLocaleIndex() { return localeIndex; }

	public final void setLocaleIndex(byte index) { localeIndex = index; }

	// The hints of a first game are still to be shown
	public final boolean isAdsPending() { return adsPending; }

	public final void setAdsPending(boolean pending) { adsPending = pending; }
}
