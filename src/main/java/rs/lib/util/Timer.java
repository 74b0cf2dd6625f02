/*
 * Repeats by reposting one Runnable on a main-looper Handler: ticks counts the runs, stop removes
 * the pending post, and dispose also drops the onTick listeners.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Signal;

/**
 * Dispatches onTick on the main thread after each delay, repeatCount times.
 */
public class Timer {
    public Signal onTick = new Signal();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final int repeatCount;
    private int ticks;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticks++;
            // The repost comes before dispatch, so a listener's stop() cancels the next tick. With
            // repeatCount 3, runs 1 and 2 repost and run 3 does not; repeatCount 0 or 1 still
            // gives one tick.
            if (ticks < repeatCount) handler.postDelayed(this, delayMs);
            onTick.dispatch(Timer.this);
        }
    };

    public Timer(long delayMs, int repeatCount) {
        this.delayMs = delayMs;
        this.repeatCount = repeatCount;
    }

    public void start() {
        handler.postDelayed(tick, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void dispose() {
        stop();
        onTick.removeAll();
    }
}
