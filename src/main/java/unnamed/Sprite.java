/*
 * Draws one cell of an image split into an equal grid of frames and tracks which column (frame)
 * and row is current. setFrame and setRow pick a cell directly, nextFrame and prevFrame step
 * through columns with wraparound, and updateAnimation advances by a per-call tick count. paint
 * clips the drawing to one cell and shifts the whole image so that only that cell shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texture atlas (comprised by a 2D matrix of frames)
 */
public final class Sprite
{
    private Image image;

    public int frameWidth;
    public int frameHeight;
    public int columns;
    private int rows;

    /**
     * Ticks each frame stays on screen, indexed [row][frame]; when null, updateAnimation advances
     * on every call.
     */
    private int[][] frameDurations;
    private int ticks;

    public  int frame;
    /**
     * Number of columns nextFrame and prevFrame move at once; starts at 1.
     */
    public  int step;
    private int row;

    public Sprite (Image image,   // source image
                   int columns,       // num of columns
                   int rows,          // num of rows
                   int[][] frameDurations)
    {
        this.image = image;
        // Integer division drops leftover pixels: a 95-pixel-wide image with 3 columns gives
        // frames 31 wide.
        this.frameWidth = image.getWidth() / columns;
        this.frameHeight = image.getHeight() / rows;
        this.columns = columns;
        this.rows = rows;
        this.frameDurations = frameDurations;

        frame = 0;
        row = 0;
        ticks = 0;

        step = 1;
    }

    /**
     * The image and the duration table are the same objects as in s, so a change to the table
     * shows in both sprites.
     */
    public Sprite(Sprite s)
    {
        image = s.image;
        frameWidth = s.frameWidth;
        frameHeight = s.frameHeight;
        columns = s.columns;
        rows = s.rows;
        frameDurations = s.frameDurations;
        frame = s.frame;
        row = s.row;
        ticks = s.ticks;
        step = s.step;
    }

    public final void nextFrame()
    {
        // Adding columns before the modulus keeps prevFrame from going negative. With 3 columns
        // and step 1, frame 2 wraps to (3+2+1)%3 = 0, and prevFrame from frame 0 gives (3+0-1)%3 =
        // 2.
        frame = (columns + frame + step) % columns;
        ticks = 0;
    }

    public final void prevFrame()
    {
        frame = (columns + frame - step) % columns;
        ticks = 0;
    }

    public final void setFrame(int frame)
    {
        // Resetting ticks restarts the duration count for the newly chosen cell.
        if (frame < 0 || frame >= columns) throw new IndexOutOfBoundsException();
        this.frame = frame;
        ticks = 0;
    }

    public final void setRow(int row)
    {
        if (row < 0 || row >= rows) throw new IndexOutOfBoundsException();
        this.row = row;
        ticks = 0;
    }

    public final void updateAnimation()
    {
        ticks++;

        if (frameDurations != null)
        {
            // The current cell is held until ticks reaches its duration; nextFrame then resets
            // ticks to 0.
            if (ticks >= frameDurations[row][frame]) nextFrame();
        }
        else
        {
            // Without durations, advance every tick
            nextFrame();
        }
    }

    /**
     * Moves (x, y) from the anchor point to the cell's top-left corner, clips to that cell and
     * draws the full image shifted left by frame*frameWidth and up by row*frameHeight. For
     * example, frame 1 and row 2 in 30x20 cells with a top-left anchor at (100, 50) draw the image
     * at (70, 10). The previous clip is restored afterwards.
     */
    public final void paint(Graphics graphics,   // graphics to draw with
                            int x,                      // x of where to draw
                            int y,                      // y of where to draw
                            int anchor)                 // combination of Graphics constants
    {
        // A sprite with no image draws nothing.
        if (image == null) return;

        // Save clip
        int oldCX = graphics.getClipX();
        int oldCY = graphics.getClipY();
        int oldCW = graphics.getClipWidth();
        int oldCH = graphics.getClipHeight();

        // Verify that the anchor is kosher.
        boolean done = false;

        // Each axis accepts at most one anchor flag, and a second one throws. With no flag on an
        // axis, the point is used as the left or top edge.
        if ((anchor & Graphics.LEFT) != 0) done = true;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            if (!done) done = true;
            else throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
            x -= frameWidth;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            if (!done) done = true;
            else throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
            x -= frameWidth >> 1;
        }

        done = false;
        if ((anchor & Graphics.TOP) != 0) done = true;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            if (!done) done = true;
            else throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
            // BOTTOM moves the corner up a full frame height, while VCENTER moves it up half a
            // frame height, since the right shift halves it.
            y -= frameHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            if (!done) done = true;
            else throw new IllegalArgumentException("Sprite::paint(...) - illegal combination of anchors.");
            y -= frameHeight >> 1;
        }

        // Set cell
        graphics.clipRect (x, y, frameWidth, frameHeight);

        // Draw the frame
        graphics.drawImage (
             image,
             x - (frame * frameWidth),
             y - (row * frameHeight),
             Graphics.TOP | Graphics.LEFT
        );

        // Restore clip
        graphics.setClip(oldCX, oldCY, oldCW, oldCH);
    }
}
