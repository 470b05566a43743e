/*
 * Counts down a given number of milliseconds against the system clock, plays a sound on each of
 * the last five whole seconds and another at expiry, and reports stop (tag 1) or expiry (tag 0) to
 * the listener. start arms it. update must be called each frame to recompute the shown seconds and
 * detect expiry. paint draws the animated sprite, with the seconds centred on it while running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountdownTimer {
    public GameScreen listener;
    private long startTime;
    private long durationMillis;
    /**
     * running means a countdown is active, while ticking only drives the sprite animation. pause
     * and resume don't hold the clock back; the count keeps moving unless shiftStartTime is
     * applied.
     */
    private long secondsLeft;
    private long lastSecondShown;
    private boolean running;
    private boolean ticking;
    private Sprite renderer;
    private ExtendedFont textRenderer;
    private Point position;

    public CountdownTimer(Sprite renderer, ExtendedFont textRenderer) {
        this.renderer = renderer;
        this.textRenderer = textRenderer;
        listener = null;
        running = false;
        ticking = false;
        // -1 marks that no countdown is set, and getRemainingMillis returns it unchanged.
        durationMillis = -1L;
        position = new Point();
    }

    public final long getRemainingMillis() {
        if (durationMillis == -1L) return -1L;
        return durationMillis - (System.currentTimeMillis() - startTime);
    }

    public final void setPosition(Point newPosition) {
        position = newPosition.copy();
    }

    public final void start(long milliseconds) {
        durationMillis = milliseconds;
        running = true;
        ticking = true;
        startTime = System.currentTimeMillis();
    }

    public final void stop() {
        ticking = false;
        if (running) {
            running = false;
            durationMillis = -1L;
            secondsLeft = -1L;
            if (listener != null) listener.onTimerEvent(new TaggedValue((byte)1, this));
        }
    }

    public final void resume() {
        ticking = true;
    }

    public final void pause() {
        ticking = false;
    }

    // Moves the start forward by the time spent since originalTime, e.g. while paused.
    public final void shiftStartTime(long originalTime) {
        startTime += System.currentTimeMillis() - originalTime;
    }

    public final void update() {
        if (running) {
            long timeElapsed = System.currentTimeMillis() - startTime;
            // Adding one shows the current second rounded up. With 10000 ms and 9500 elapsed,
            // 500/1000 is 0, so 1 is shown; with 0 elapsed it gives 11.
            secondsLeft = (durationMillis - timeElapsed) / 1000L + 1L;

            // Tick sound for each of the last five seconds.
            if (secondsLeft != lastSecondShown) {
                lastSecondShown = secondsLeft;
                if (lastSecondShown <= 5L && lastSecondShown > 0L) {
                    DeviceControl.play(10, 1);
                }
            }

            // The test is strictly greater, so expiry is seen on the first update past the
            // duration, not at exactly zero.
            if (timeElapsed > durationMillis) {
                running = false;
                ticking = false;
                durationMillis = -1L;
                DeviceControl.play(11, 1);
                if (listener != null) listener.onTimerEvent(new TaggedValue((byte)0, this));
            }
        }

        // Once ticking stops, the animation still advances on each update until the sprite frame
        // is back at 0.
        if (ticking || renderer.frame != 0) {
            renderer.updateAnimation();
        }
    }

    public final void paint(Graphics g) {
        renderer.paint(g, position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
        if (running) {
            textRenderer.paint(g, String.valueOf(secondsLeft), position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
