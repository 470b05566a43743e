/*
 * Base for painters that update and then draw with a progress and total; getWidth and getHeight
 * need screen assigned first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenPainter {
    public GameCanvas screen;

    public abstract void update();

    public abstract void paint(Graphics g, int progress, int total);

    public final int getWidth() {
        return screen.screenWidth();
    }

    public final int getHeight() {
        return screen.screenHeight();
    }
}
