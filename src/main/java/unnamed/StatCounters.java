/*
 * A singleton Saveable holding three counter sets, each with three per-level counts, whose 27 ints
 * go into the shared save record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatCounters implements Saveable {
	private static StatCounters instance = null;
	private StatCounterSet[] counters = new StatCounterSet[3];

	private StatCounters() {
		for (int i = 0; i < 3; ++i) {
			this.counters[i] = new StatCounterSet();
		}

	}

	public static StatCounters getInstance() {
		if (instance == null) {
			instance = new StatCounters();
		}

		return instance;
	}

	/**
	 * Writes 27 ints (108 bytes) set by set, in the order allGames, withTimer, withTypes, and read
	 * must consume them in the same order; an IOException ends the write silently.
	 */
	public final void write(DataOutputStream out) {
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				for (int j = 0; j < 3; ++j) {
					out.writeInt(this.counters[i].allGames[j]);
				}

				for (int j = 0; j < 3; ++j) {
					out.writeInt(this.counters[i].withTimer[j]);
				}

				for (int j = 0; j < 3; ++j) {
					out.writeInt(this.counters[i].withTypes[j]);
				}
			}
		} catch (IOException e) {
			;
		}

	}

	public final void read(DataInputStream in) {
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				for (int j = 0; j < 3; ++j) {
					this.counters[i].allGames[j] = in.readInt();
				}

				for (int j = 0; j < 3; ++j) {
					this.counters[i].withTimer[j] = in.readInt();
				}

				for (int j = 0; j < 3; ++j) {
					this.counters[i].withTypes[j] = in.readInt();
				}
			}
		} catch (IOException e) {
			;
		}

	}

	public final StatCounterSet getCounter(int n) {
		return this.counters[n];
	}

	/**
	 * allGames always grows, while withTimer and withTypes grow only when PlayerState reports the
	 * timer or hints on; n and level must each be 0 to 2.
	 */
	public final void increment(int n, int level) {
		this.counters[n].allGames[level]++;
		if (PlayerState.getInstance().isTimerOn()) {
			this.counters[n].withTimer[level]++;
		}

		if (PlayerState.getInstance().isHintsOn()) {
			this.counters[n].withTypes[level]++;
		}

	}
}
