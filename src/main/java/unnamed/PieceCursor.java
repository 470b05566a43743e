/*
 * Moves a selection cursor over a 7-by-6 board for one side and decides whether the piece under it
 * may be picked. After a pick, the cursor is limited to one step from the picked cell while
 * showing which neighbours are empty (1) or hold an enemy (0). Mode 1 is free browsing; select
 * switches to mode 2 with target set to the picked cell, and a second select returns to mode 1.
 * Mode 0 browses like mode 1 but only reports a pick. The listener gets tag 0 on a pick, 1 on a
 * release and 2 on each step, and paint mirrors the board when flipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PieceCursor {
    /**
     * 0 and 1 browse freely; 2 means the piece at target is picked.
     */
    public byte mode;
    public Point position;
    public Point target;
    /**
     * Indexed by screen direction after any flip: -1 means no move, 1 an empty cell and 0 an enemy
     * piece.
     */
    private byte[] moveHints;
    /**
     * Compared with Piece.side to find own pieces; 1 by default, and paint uses red for side 1 and
     * blue otherwise.
     */
    public byte side;
    private Board board;
    public GameScreen listener;
    /**
     * Set by updateHints in modes 0 and 1; mode 2 leaves it as it was at the pick.
     */
    private boolean selectable;
    public boolean visible;
    public boolean flipped;
    private Sprite pieceSprites;

    public PieceCursor(Board board, Sprite pieceTiles) {
        this.board = board;
        position = new Point();
        target = new Point();
        mode = 1;
        side = 1;
        listener = null;
        selectable = false;
        visible = true;
        flipped = false;
        pieceSprites = pieceTiles;
        moveHints = new byte[4];
    }

    public final void toggleFlip() {
        flipped = !flipped;
        updateHints();
    }

    public final void setPosition(Point newPosition) {
        position = newPosition.copy();
    }

    public final void move(byte direction) {
        // The unflipped direction is kept to index moveHints, which updateHints already stores in
        // screen order.
        byte originalDir = direction;
        // On a flipped board the directions are reversed.
        if (flipped) {
            switch (direction) {
                case 0: direction = 2; break;
                case 1: direction = 3; break;
                case 2: direction = 0; break;
                case 3: direction = 1; break;
            }
        }

        switch (mode) {
            case 0:
            case 1:
                // Free movement wraps around the 7x6 board.
                switch (direction) {
                    // Example: y 5 stepping in direction 0 wraps to (5+1)%6 = 0. The +6 and +7
                    // keep the modulo operand non-negative when stepping the other way.
                    case 0: position.y = (position.y + 1) % 6; break;
                    case 1: position.x = (position.x + 1) % 7; break;
                    case 2: position.y = ((position.y - 1) + 6) % 6; break;
                    case 3: position.x = ((position.x - 1) + 7) % 7; break;
                }
                updateHints();
                break;

            case 2:
                // A selected piece may only move one step along the target's row or column.
                switch (direction) {
                    case 0:
                        // When the cursor is off the target's column, vertical steps are ignored.
                        if (position.x != target.x) return;
                        // A step away from target is allowed only from target itself and only if
                        // the hint permits it, while a step back toward target is always allowed.
                        // Example, unflipped, with target (3,2) and moveHints[0] = 1: direction 0
                        // goes to (3,3), a second 0 is refused since 3 is not below 2, and
                        // direction 2 returns to (3,2).
                        if (position.y < target.y || (position.y == target.y && moveHints[originalDir] != -1)) {
                            position.y++;
                            if (listener != null) listener.onCommand(new TaggedValue((byte)2, this));
                        }
                        break;
                    case 1:
                        if (position.y != target.y) return;
                        if (position.x < target.x || (position.x == target.x && moveHints[originalDir] != -1)) {
                            position.x++;
                            if (listener != null) listener.onCommand(new TaggedValue((byte)2, this));
                        }
                        break;
                    case 2:
                        if (position.x != target.x) return;
                        if (position.y > target.y || (position.y == target.y && moveHints[originalDir] != -1)) {
                            position.y--;
                            if (listener != null) listener.onCommand(new TaggedValue((byte)2, this));
                        }
                        break;
                    case 3:
                        if (position.y != target.y) return;
                        if (position.x > target.x || (position.x == target.x && moveHints[originalDir] != -1)) {
                            position.x--;
                            if (listener != null) listener.onCommand(new TaggedValue((byte)2, this));
                        }
                        break;
                }
                break;
        }
    }

    public final void updateHints() {
        switch (mode) {
            case 0:
                Piece piece1 = board.pieceAt(position);
                // In mode 0, only the cursor side's pieces of type 0 can be picked.
                if (piece1 == null || piece1.side != side || piece1.type != 0) {
                    selectable = false;
                    return;
                }
                selectable = true;
                return;

            case 1:
                Piece piece2 = board.pieceAt(position);
                // In mode 1, own pieces of types 4 and 5 are never selectable.
                if (piece2 == null || piece2.side != side || piece2.type == 4 || piece2.type == 5) {
                    selectable = false;
                    return;
                }

                // Selectable only if at least one neighbour is empty or belongs to the other side.
                Piece neighbor;
                // Each neighbour is checked only when it lies inside the 0..6 by 0..5 board.
                if (position.y - 1 >= 0) {
                    neighbor = board.pieceAt(position.x, position.y - 1);
                    if (neighbor == null || neighbor.side != piece2.side) {
                        selectable = true;
                        return;
                    }
                }

                if (position.y + 1 < 6) {
                    neighbor = board.pieceAt(position.x, position.y + 1);
                    if (neighbor == null || neighbor.side != piece2.side) {
                        selectable = true;
                        return;
                    }
                }

                if (position.x - 1 >= 0) {
                    neighbor = board.pieceAt(position.x - 1, position.y);
                    if (neighbor == null || neighbor.side != piece2.side) {
                        selectable = true;
                        return;
                    }
                }

                if (position.x + 1 < 7) {
                    neighbor = board.pieceAt(position.x + 1, position.y);
                    if (neighbor == null || neighbor.side != piece2.side) {
                        selectable = true;
                        return;
                    }
                }

                selectable = false;
                return;

            case 2:
                // -1: no move, 1: move to an empty cell, 0: attack an enemy piece.
                for (int i = 0; i < 4; i++) moveHints[i] = -1;

                Piece targetPiece = board.pieceAt(target);
                // With no piece at target, all hints stay -1 and no step away from target is
                // possible.
                if (targetPiece == null) return;

                // Hints are first filled in board directions: 0 is y+1, 1 is x+1, 2 is y-1 and 3
                // is x-1.
                if (target.x + 1 < 7) {
                    Piece right = board.pieceAt(target.x + 1, target.y);
                    if (right == null) moveHints[1] = 1;
                    else if (right.side != targetPiece.side) moveHints[1] = 0;
                }

                if (target.x - 1 >= 0) {
                    Piece left = board.pieceAt(target.x - 1, target.y);
                    if (left == null) moveHints[3] = 1;
                    else if (left.side != targetPiece.side) moveHints[3] = 0;
                }

                if (target.y + 1 < 6) {
                    Piece up = board.pieceAt(target.x, target.y + 1);
                    if (up == null) moveHints[0] = 1;
                    else if (up.side != targetPiece.side) moveHints[0] = 0;
                }

                if (target.y - 1 >= 0) {
                    Piece down = board.pieceAt(target.x, target.y - 1);
                    if (down == null) moveHints[2] = 1;
                    else if (down.side != targetPiece.side) moveHints[2] = 0;
                }

                // On a flipped board each screen direction is the opposite board direction, so 0
                // swaps with 2 and 1 with 3. The array is rebuilt on every call, so the swap never
                // doubles up.
                if (flipped) {
                    byte temp = moveHints[2];
                    moveHints[2] = moveHints[0];
                    moveHints[0] = temp;
                    temp = moveHints[3];
                    moveHints[3] = moveHints[1];
                    moveHints[1] = temp;
                }
                break;
        }
    }

    public final void select() {
        switch (mode) {
            case 0:
                if (selectable && listener != null) listener.onCommand(new TaggedValue((byte)0, this));
                break;
            case 1:
                if (selectable) {
                    if (listener != null) listener.onCommand(new TaggedValue((byte)0, this));
                    // The copy keeps target fixed while position steps away from it.
                    target = position.copy();
                    mode = 2;
                    updateHints();
                }
                break;
            case 2:
                // Releases wherever the cursor stands; position stays there, and mode 1
                // selectability is recomputed for it.
                if (listener != null) listener.onCommand(new TaggedValue((byte)1, this));
                mode = 1;
                updateHints();
                break;
        }
    }

    public final void paint(Graphics g) {
        if (!visible) return;

        int px = position.x;
        int py = position.y;

        if (flipped) {
            // Mirrors both axes: x 0 draws in column 6 and y 0 in row 5.
            px = 6 - px;
            py = 5 - py;
        }

        // 0xFF0000 is red for side 1, and 0x0000FF is blue for any other side.
        if (side == 1) g.setColor(16711680);
        else g.setColor(255);

        switch (mode) {
            case 0:
            case 1:
                // The outer frame fits inside the cell; a second frame one pixel further in marks
                // a selectable piece.
                g.drawRect(px * GameScreen.cellSize, py * GameScreen.cellSize, GameScreen.cellSize - 1, GameScreen.cellSize - 1);
                if (selectable) {
                    g.drawRect(px * GameScreen.cellSize + 1, py * GameScreen.cellSize + 1, GameScreen.cellSize - 3, GameScreen.cellSize - 3);
                }
                break;

            case 2:
                g.drawRect(px * GameScreen.cellSize, py * GameScreen.cellSize, GameScreen.cellSize - 1, GameScreen.cellSize - 1);
                if (selectable) {
                    g.drawRect(px * GameScreen.cellSize + 1, py * GameScreen.cellSize + 1, GameScreen.cellSize - 3, GameScreen.cellSize - 3);
                }

                int hx, hy;
                // Arrows are drawn around the cursor cell in screen terms: hint 2 above, 0 below,
                // 3 left and 1 right, each anchored on a cell edge so it extends into the
                // neighbouring cell. The sprite row is the hint value and the frame is the
                // direction.
                if (moveHints[2] != -1) {
                    hx = px * GameScreen.cellSize + GameScreen.cellSize / 2;
                    hy = py * GameScreen.cellSize;
                    pieceSprites.setRow(moveHints[2]);
                    pieceSprites.setFrame(2);
                    pieceSprites.paint(g, hx, hy, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (moveHints[0] != -1) {
                    hx = px * GameScreen.cellSize + GameScreen.cellSize / 2;
                    hy = (py + 1) * GameScreen.cellSize;
                    pieceSprites.setRow(moveHints[0]);
                    pieceSprites.setFrame(0);
                    pieceSprites.paint(g, hx, hy, Graphics.TOP | Graphics.HCENTER);
                }
                if (moveHints[3] != -1) {
                    hx = px * GameScreen.cellSize;
                    hy = py * GameScreen.cellSize + GameScreen.cellSize / 2;
                    pieceSprites.setRow(moveHints[3]);
                    pieceSprites.setFrame(3);
                    pieceSprites.paint(g, hx, hy, Graphics.RIGHT | Graphics.VCENTER);
                }
                if (moveHints[1] != -1) {
                    hx = (px + 1) * GameScreen.cellSize;
                    hy = py * GameScreen.cellSize + GameScreen.cellSize / 2;
                    pieceSprites.setRow(moveHints[1]);
                    pieceSprites.setFrame(1);
                    pieceSprites.paint(g, hx, hy, Graphics.LEFT | Graphics.VCENTER);
                }
                break;
        }
    }
}
