/*
 * Keeps a clash for a saved game: its kind byte and a PieceState for the attacker and one for the
 * defender, copied from a live Clash or read back from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A clash of a saved game.
 */
public final class ClashState {
	public byte kind;
	public PieceState attacker;
	public PieceState defender;

	public ClashState(Clash clash) {
		kind = clash.kind;
		attacker = new PieceState(clash.attacker);
		defender = new PieceState(clash.defender);
	}

	/**
	 * Reads in the same order that write emits: kind, attacker, defender.
	 */
	public ClashState(DataInputStream in) throws IOException {
		kind = in.readByte();
		attacker = new PieceState(in);
		defender = new PieceState(in);
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		attacker.write(out);
		defender.write(out);
	}
}
