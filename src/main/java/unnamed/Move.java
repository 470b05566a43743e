/*
 * Pairs the cell a piece leaves with the cell it enters.
 */
package unnamed;

public final class Move {
	public Point from;
	public Point to;

	public Move(Point from, Point to) {
		this.from = from;
		this.to = to;
	}
}
