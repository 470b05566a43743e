/*
 * Draws a framed, scrollable text panel from a sprite whose row 0 and row 1 give the top and
 * bottom caps. setText wraps a string to the frame width minus 20 and passes the lines to
 * setLines, which sets the panel height and how many lines fit within viewHeight. scrollUp and
 * scrollDown move a window over the lines, and render draws that window with arrows where more
 * lines lie above or below. lines starts null, so setText or setLines must run before scrolling or
 * rendering.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {

    private Sprite sprite;
    private ExtendedFont font;
    private String[] lines;
    private int scrollOffset;
    private int visibleCount;
    public int height;
    private final int viewHeight;

    public TextScroller(Sprite s, ExtendedFont f, int maxHeight) {
        viewHeight = maxHeight;
        sprite = s;
        font = f;
        lines = null;
        scrollOffset = 0;
        visibleCount = 0;
    }

    public final int getWidth() {
        return sprite.frameWidth;
    }

    public final void setText(String s) {
        lines = font.wrap(s, sprite.frameWidth - 20);
        setLines(lines);
    }

    public final void setLines(String[] l) {
        lines = l;
        // Lines plus 20 px padding plus both caps; 10 lines of 12 px with frameHeight 8 give 156,
        // and with viewHeight 100 visibleCount becomes (100-36)/12 = 5 and height 96.
        height = lines.length * font.getLineHeight() + 20 + sprite.frameHeight * 2;
        scrollOffset = 0;
        if (height > viewHeight) {
            visibleCount = (viewHeight - (20 + sprite.frameHeight * 2)) / font.getLineHeight();
            if (visibleCount > lines.length) {
                visibleCount = lines.length;
            }
            height = visibleCount * font.getLineHeight() + 20 + sprite.frameHeight * 2;
        } else {
            visibleCount = lines.length;
        }
    }

    public final void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    public final void scrollDown() {
        // Keeps the window inside the lines, so scrollOffset never exceeds lines.length -
        // visibleCount.
        if (scrollOffset + visibleCount < lines.length) {
            scrollOffset++;
        }
    }

    public final void render(Graphics g) {
        sprite.setRow(0);
        sprite.paint(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        sprite.setRow(1);
        sprite.paint(g, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xffffff);
        // Each side gets a 6 px white strip with a 2 px dark line inside it, and the light fill
        // covers the space between.
        g.fillRect(0, sprite.frameHeight, 6, height - 2 * sprite.frameHeight);
        g.fillRect(sprite.frameWidth - 6, sprite.frameHeight, 6, height - 2 * sprite.frameHeight);
        g.setColor(0x3C5000);
        g.fillRect(2, sprite.frameHeight, 2, height - 2 * sprite.frameHeight);
        g.fillRect(sprite.frameWidth - 4, sprite.frameHeight, 2, height - 2 * sprite.frameHeight);
        g.setColor(0xD5E693);
        g.fillRect(6, sprite.frameHeight, sprite.frameWidth - 12, height - 2 * sprite.frameHeight);
        if (scrollOffset != 0) {
            g.setColor(0);
            g.fillTriangle(sprite.frameWidth / 2, sprite.frameHeight, sprite.frameWidth / 2 - 6, sprite.frameHeight + 6, sprite.frameWidth / 2 + 6, sprite.frameHeight + 6);
        }
        for (int i = 0; i < visibleCount; i++) {
            // Text starts 10 px below the top cap, half of the 20 px padding counted in setLines.
            font.paint(g, lines[scrollOffset + i], sprite.frameWidth / 2, sprite.frameHeight + 10 + i * font.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
        }
        // The down arrow shows while the window stops short of the last line.
        if (scrollOffset + visibleCount != lines.length) {
            g.setColor(0);
            g.fillTriangle(sprite.frameWidth / 2, height - sprite.frameHeight, sprite.frameWidth / 2 - 6, height - sprite.frameHeight - 6, sprite.frameWidth / 2 + 6, height - sprite.frameHeight - 6);
        }
    }
}
