package unnamed;

/**
 * A cell of the board, or a point on the screen.
 */
public final class Point {
	public int x;
	public int y;

	public Point() {
		this(0, 0);
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point other) {
		this(other.x, other.y);
	}

	/**
	 * Points are mutable, so keep a copy when the original may change.
	 */
	public final Point copy() {
		return new Point(this);
	}

	public final boolean sameAs(Point other) {
		// null is never the same as a point.
		return other != null && x == other.x && y == other.y;
	}
}
