/*
 * Snapshot of one piece for a saved game: side, type, cell and the idle and moved flags, copied
 * from a Piece or read from a stream in the order write uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A piece of a saved game.
 */
public final class PieceState {
	public byte side;
	public byte type;
	public int x;
	public int y;
	public boolean idle;
	public boolean moved;

	public PieceState(Piece p) {
		side = p.side;
		type = p.type;
		x = p.position.x;
		y = p.position.y;
		idle = p.idle;
		moved = p.moved;
	}

	public PieceState(DataInputStream in) throws IOException {
		side = in.readByte();
		type = in.readByte();
		x = in.readByte();
		y = in.readByte();
		idle = in.readBoolean();
		moved = in.readBoolean();
	}

	/**
	 * x and y go out as single bytes, so only their low eight bits are kept; the stream
	 * constructor must read the fields in this same order.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(side);
		out.writeByte(type);
		out.writeByte(x);
		out.writeByte(y);
		out.writeBoolean(idle);
		out.writeBoolean(moved);
	}
}
