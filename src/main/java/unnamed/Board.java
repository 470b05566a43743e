package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Board information.
 */
public final class Board {
	/*
	 * Board contents
	 */
	public Piece[][] pieces;

	/*
	 * Is the board currently flipped?
	 */
	public boolean flipped;

	/*
	 * Constructor
	 */
	public Board() {
		// Initialy, there are no pieces
		pieces = new Piece[7][6];
		flipped = false;
	}


	/**
	 * Place a piece on the board.
	 *
	 * @param p Piece to be placed.
	 * @param pos Position where to place the piece.
	 */
	public final void place(Piece p, Point pos) {
		// pos must lie within 0..6 for x and 0..5 for y; the piece keeps its own copy of the
		// position.
		pieces[pos.x][pos.y] = p;
		p.setPosition(pos);
	}


	/**
	 * Remove a piece from the board.
	 *
	 * @param pos Position of the piece to be removed.
	 */
	public final void remove(Point pos) {
		pieces[pos.x][pos.y] = null;
	}


	/**
	 * Return piece at a given position.
	 *
	 * @param pos Position of a piece.
	 *
	 * @return The piece at the position, else null.
	 */
	public final Piece pieceAt(Point pos) { return pieces[pos.x][pos.y]; }


	/**
	 * Return piece at a given position.
	 *
	 * @param posX X coordinate of the piece position.
	 * @param posY Y coordinate of the piece position.
	 *
	 * @return The piece at the vector position, else null.
	 */
	public final Piece pieceAt(int posX, int posY) { return pieces[posX][posY]; }

	/**
	 * Clear the board.
	 */
	public final void reset() {
		// A fresh array replaces the old one; the pieces are not told, so their own flipped state
		// is left as it was.
		pieces = new Piece[7][6];
		flipped = false;
	}


	/**
	 * Find all pieces with a given owner from the board.
	 *
	 * @param side Side belonging to the pieces to be returned.
	 * @return A Vector with instances of all pieces with the given owner.
	 */
	public final Vector collect(byte side) {
		// Scans row by row, so the result is ordered by y, then by x.
		Vector result = new Vector();
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 7; x++)
				if (pieces[x][y] != null) {
					if (pieces[x][y].side == side)
						result.addElement(pieces[x][y]);
				}
		return result;
	}

	/**
	 * Move a piece.
	 *
	 * @param start Starting position of the piece.
	 * @param end Ending position for the piece.
	 */
	public final void move(Point start, Point end) {
		// start must hold a piece. Clearing start before writing end means a move onto the same
		// cell keeps the piece.
		Piece p = pieceAt(start);
		p.setPosition(end);
		p.moved = true;
		pieces[start.x][start.y] = null;
		pieces[end.x][end.y] = p;
	}

	/*
	 * Changes the board flipped state
	 */
	public final void setFlipped(boolean isFlipped) {
		// Toggle only on a real change, so the pieces' own flipped state stays in step with the
		// board.
		if (flipped != isFlipped)
			toggleFlipped();
	}

	public final void toggleFlipped() {
		flipped = !flipped;
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 7; x++)
				if (pieces[x][y] != null)
					pieces[x][y].toggleFlipped();
	}


	/**
	 * Draw the board grid.
	 *
	 * @param g Graphics for drawing.
	 */
	public static final void drawGrid(Graphics g) {
		// Paint board lines
		g.setColor(0x00ffffff);
		g.drawRect(-2, -2, 7 * GameScreen.cellSize + 3, 6 * GameScreen.cellSize + 3);

		// Paint board cells
		g.setColor(0x00c7df80);
		// The row width 7 is odd, so index parity gives a checkerboard: row 0 fills x = 0, 2, 4, 6
		// and row 1 (indices 7..13) fills x = 1, 3, 5.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 7; x++)
				if ((y * 7 + x) % 2 == 0)
					g.fillRect(x * GameScreen.cellSize, y * GameScreen.cellSize, GameScreen.cellSize, GameScreen.cellSize);
	}


	/**
	 * Draw the pieces (selectors).
	 *
	 * @param g Graphics for drawing.
	 */
	public final void paintPieces(Graphics g) {
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 7; x++)
				if (pieces[x][y] != null) {
					pieces[x][y].paint(g);
				}
	}


	/**
	 * Draw the pieces of a given level.
	 *
	 * @param g Graphics for drawing.
	 * @param layer Level that is drawn.
	 */
	public final void paintPiecesLayer(Graphics g, byte layer) {
		int o, e, s;

		// Flipped pieces draw row 5 at the top of the screen, so rows run 5 down to 0. Either way,
		// rows higher on screen are painted first and lower ones over them.
		if (!flipped) {
			o = 0; e = 6; s = 1;
		} else {
			o = 5; e = -1; s = -1;
		}

		for (int y = o; y != e; y += s)
			for (int x = 0; x < 7; x++)
				if (pieces[x][y] != null) {
					pieces[x][y].paintLayer(g, layer);
		}
	}
}
