/*
 * Holds the game in progress as one shared instance that the record store reads and writes as a
 * Saveable. Before writing, it lets the owning GameScreen fill its fields through saveGame, then
 * writes a presence flag and, only when a game is kept, the fields, a piece count with the pieces,
 * and two optional clashes, each behind a boolean. Reading follows exactly that order, so any
 * field added must go in at the same place in both methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game in progress, kept in the record store so that it can be continued.
 */
public final class SaveData implements Saveable {
	private static SaveData instance = null;

	// Screen that fills the data before it is written
	private static GameScreen owner = null;

	public boolean hasState;
	public boolean tutorialPending;
	public long remainingMillis;
	public byte state;
	public byte turn;
	public byte initiator;
	public byte firstSide;
	public byte[] seatKinds;
	public byte duelIndex;
	public boolean hintsOff;
	public boolean randomStart;
	public Vector pieces;
	public ClashState clash;
	public ClashState pendingClash;

	private SaveData() {
		hasState = false;
		tutorialPending = false;
		remainingMillis = -1;
		seatKinds = new byte[2];
		duelIndex = -1;
		pieces = new Vector();
		clash = null;
		pendingClash = null;
	}

	public static SaveData getInstance() {
		if (instance == null) {
			instance = new SaveData();
		}
		return instance;
	}

	public static void setOwner(GameScreen screen) {
		owner = screen;
	}

	public final void addPiece(Piece p) {
		pieces.addElement(new PieceState(p));
	}

	public final void setClash(Clash c) {
		clash = new ClashState(c);
	}

	public final void setPendingClash(Clash c) {
		pendingClash = new ClashState(c);
	}

	public final void write(DataOutputStream out) {
		// Without an owner the fields are written as they stand.
		if (owner != null) {
			owner.saveGame(this);
		}
		try {
			out.writeBoolean(hasState);
			// With no game kept only this flag is stored, and read stops after it as well.
			if (!hasState) return;
			out.writeBoolean(tutorialPending);
			out.writeLong(remainingMillis);
			out.writeByte(state);
			out.writeByte(turn);
			out.writeByte(initiator);
			out.writeByte(firstSide);
			out.writeByte(seatKinds[0]);
			out.writeByte(seatKinds[1]);
			out.writeByte(duelIndex);
			out.writeBoolean(hintsOff);
			out.writeBoolean(randomStart);
			// The count is written as one byte, so only its low eight bits are kept, and read
			// takes it back as a signed byte.
			out.writeByte(pieces.size());
			for (int i = 0; i < pieces.size(); i++) {
				((PieceState) pieces.elementAt(i)).write(out);
			}
			out.writeBoolean(clash != null);
			if (clash != null) clash.write(out);
			out.writeBoolean(pendingClash != null);
			if (pendingClash != null) pendingClash.write(out);
		} catch (IOException e) {
			// A write error is dropped, which can leave the record cut short.
			;
		}
	}

	public final void read(DataInputStream in) {
		try {
			hasState = in.readBoolean();
			if (!hasState) return;
			tutorialPending = in.readBoolean();
			remainingMillis = in.readLong();
			state = in.readByte();
			turn = in.readByte();
			initiator = in.readByte();
			firstSide = in.readByte();
			seatKinds[0] = in.readByte();
			seatKinds[1] = in.readByte();
			duelIndex = in.readByte();
			hintsOff = in.readBoolean();
			randomStart = in.readBoolean();
			// A fresh Vector replaces the old list so that a second read does not append to it.
			pieces = new Vector();
			// A count read as zero or negative leaves the list empty.
			for (int n = in.readByte(); n > 0; n--) {
				pieces.addElement(new PieceState(in));
			}
			clash = in.readBoolean() ? new ClashState(in) : null;
			pendingClash = in.readBoolean() ? new ClashState(in) : null;
		} catch (IOException e) {
			// A short or broken record marks the game as absent, although fields read before the
			// failure keep their new values.
			hasState = false;
		}
	}
}
