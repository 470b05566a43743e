/*
 * Draws a loading indicator from up to three optional sprite sheets kept in static fields, so
 * every instance shares them. update() drops any sprite whose image resource no longer exists and
 * loads those that now exist. paint() stores the screen size in static fields and then calls
 * drawBar, which reads those sizes, so a direct drawBar call before any paint sees the int default
 * of zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends ScreenPainter {

    public static Sprite flowerSprite, fightersSprite, refereeSprite;
    public static int screenWidth, screenHeight;

    /**
     * Clearing the shared sprites means nothing is drawn until update() runs and reloads them.
     */
    public LoadingScreen() {
        flowerSprite = null;
        fightersSprite = null;
        refereeSprite = null;
    }

    public final void paint(Graphics g, int progress, int total) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        drawBar(g, progress, total);
    }

    public static void drawBar(Graphics g, int progress, int total) {
        int paddingLeft = 0;
        // drawBar repeats update's existence checks, so a removed resource stops being drawn even
        // if update() has not run since.
        if (refereeSprite != null && !ResourceLoader.exists("load_referee.png")) {
            refereeSprite = null;
        }
        if (flowerSprite != null && !ResourceLoader.exists("flower.png")) {
            flowerSprite = null;
        }
        if (fightersSprite != null && !ResourceLoader.exists("load_fighters.png")) {
            fightersSprite = null;
        }

        if (refereeSprite != null) {
            // The green background is filled only when the referee sheet is present.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x8FBE01);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // progress in percent, clamped to 0..100
        int percent = Math.max(100 * progress / total, 0);
        percent = Math.min(percent, 100);
        // The referee stays on frame 0 until the last columns-1 steps, then advances one frame per
        // step; with 6 columns and total 20, progress 15 leaves 5 and gives frame 0, and progress
        // 20 gives frame 5.
        if (refereeSprite != null) {
            if (total - progress <= refereeSprite.columns - 1) {
                refereeSprite.setFrame(refereeSprite.columns - (total - progress) - 1);
            } else {
                refereeSprite.setFrame(0);
            }
            refereeSprite.paint(g, screenWidth / 2, 2 * screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
            paddingLeft += refereeSprite.frameWidth;
        }
        if (flowerSprite != null) {
            // Maps percent onto frames 0..columns-1; with 9 columns, 50 percent gives 50*8/100 =
            // 4.
            flowerSprite.setFrame(percent * (flowerSprite.columns - 1) / 100);
            flowerSprite.paint(g, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (fightersSprite != null) {

            // A quarter of the width left after the referee width and two fighter frames; width
            // 240, referee 60 and fighters 40 give (240-140)/4 = 25, and the fighters are centred
            // at 45 and 195.
            int gap = (screenWidth - (paddingLeft + fightersSprite.frameWidth + fightersSprite.frameWidth)) / 4;
            fightersSprite.setRow(0);
            fightersSprite.setFrame(0);
            fightersSprite.paint(g, gap + fightersSprite.frameWidth / 2, 2 * screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
            fightersSprite.setFrame(1);
            fightersSprite.paint(g, screenWidth - gap - fightersSprite.frameWidth / 2, 2 * screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
            // second row is revealed from the bottom as progress grows
            g.setClip(0, 2 * screenHeight / 3 - fightersSprite.frameHeight / 2 + fightersSprite.frameHeight * (100 - percent) / 100, screenWidth, screenHeight);
            // With frameHeight 40 at 25 percent, the clip starts 30 px below the sprite top, so
            // only the lowest 10 px of row 1 covers row 0.
            fightersSprite.setRow(1);
            fightersSprite.setFrame(0);
            fightersSprite.paint(g, gap + fightersSprite.frameWidth / 2, 2 * screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
            fightersSprite.setFrame(1);
            fightersSprite.paint(g, screenWidth - gap - fightersSprite.frameWidth / 2, 2 * screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Restores the full clip so later drawing is not cut by the reveal clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void update() {
        if (refereeSprite != null && !ResourceLoader.exists("load_referee.png")) {
            refereeSprite = null;
        }
        if (flowerSprite != null && !ResourceLoader.exists("flower.png")) {
            flowerSprite = null;
        }
        if (fightersSprite != null && !ResourceLoader.exists("load_fighters.png")) {
            fightersSprite = null;
        }

        // The frame counts given here must agree with drawBar, which uses two rows and two frames
        // of the fighters sheet.
        if (refereeSprite == null && ResourceLoader.exists("load_referee.png")) {
            refereeSprite = new Sprite(ResourceLoader.load("load_referee.png"), 6, 1, null);
        }
        if (flowerSprite == null && ResourceLoader.exists("flower.png")) {
            flowerSprite = new Sprite(ResourceLoader.load("flower.png"), 9, 1, null);
        }
        if (fightersSprite == null && ResourceLoader.exists("load_fighters.png")) {
            fightersSprite = new Sprite(ResourceLoader.load("load_fighters.png"), 2, 2, null);
        }
    }
}
