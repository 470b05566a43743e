package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects through the phone's media players. Where a sound
 * can't be played (no audio on the device), nothing is played.
 */
public final class DeviceControl {
	/**
	 * Slots are indexed like the names given to setupMusic; a null slot is a sound that can't be
	 * played.
	 */
	private static Player[] players = null;
	/**
	 * Index of the sound started last, or -1 when none is playing.
	 */
	private static int playing = -1;
	private static int volume = 100;
	private static boolean soundEnabled = true;

	public static void init() {
		playing = -1;
	}

	/**
	 * Prepare a player for each sound.
	 *
	 * @param names Resource paths of the sounds.
	 * @param types Kind of each sound (1: MIDI).
	 */
	public static void setupMusic(String[] names, byte[] types) {
		// Players from any earlier set are closed first, so their indexes no longer play.
		release();
		players = new Player[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				InputStream is = DeviceControl.class.getResourceAsStream(names[i]);
				// Type 1 is MIDI; every other value is treated as WAV.
				players[i] = Manager.createPlayer(is, types[i] == 1 ? "audio/midi" : "audio/x-wav");
				players[i].realize();
				players[i].prefetch();
			} catch (Throwable t) {
				// no audio: nothing is played
				if (players[i] != null) players[i].close();
				players[i] = null;
				// The first failure ends the loop, so that slot and every later one stay null and
				// silent.
				break;
			}
		}
	}

	public static void loadSounds(String[] names, byte[] types) {
		setupMusic(names, types);
	}

	/**
	 * Play a sound, stopping the one that plays.
	 *
	 * @param index Index of the sound.
	 * @param loops How many times it is played.
	 */
	public static void play(int index, int loops) {
		// Disabled sound, a missing set, an index out of range or a sound that failed to load all
		// return without playing.
		if (!soundEnabled || players == null || index < 0 || index >= players.length || players[index] == null) return;
		// Only one sound plays at a time, so an effect stops the music.
		stopPlayback();
		try {
			Player p = players[index];
			p.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			// The stored level 0..100 is passed to the player as it is.
			if (vc != null) vc.setLevel(volume);
			p.start();
			playing = index;
		} catch (Throwable t) {
			playing = -1;
		}
	}

	public static void playEffect(int index, int loops) {
		play(index, loops);
	}

	public static void playSound(int index, int loops) {
		play(index, loops);
	}

	public static void stopPlayback() {
		if (players != null && playing != -1 && players[playing] != null) {
			try {
				players[playing].stop();
				// Rewinds the sound so its next play starts from the beginning.
				players[playing].setMediaTime(0);
			} catch (Throwable t) { }
		}
		playing = -1;
	}

	public static void release() {
		stopPlayback();
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) players[i].close();
			}
		}
		players = null;
	}

	public static void stopAll() {
		release();
	}

	public static void setVolume(int level) {
		volume = level;
	}

	public static int getVolume() {
		return volume;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) stopPlayback();
	}
}
