package app.incall;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Handler that calls the callback at a fixed period aligned to the start time, on the looper this
 * handler was created on.
 */
public class PeriodicTimer extends Handler {

    //period of the timer.
    public long period;
    //uptime of the last tick.
    public long lastTick;
    //callback.
    public Runnable callback;
    //internal runnable.
    public Runnable tickRunnable;
    //is the timer currently running.
    public boolean running;

    public PeriodicTimer(Runnable callback) {
        this.period = 0;
        this.lastTick = 0;
        this.running = false;
        this.callback = callback;
        this.tickRunnable = new TickRunnable();
    }

    /**
     * Start the timer.
     * @param period period in milliseconds.
     * @return true if the timer was started, false otherwise.
     *
     */
    public boolean start(long period) {
        if (period <= 0) {
            return false;
        }

        //this effectively kills the already running timer.
        removeCallbacks(tickRunnable);
        // Cleared before the new period is set so a tick already running sees a stopped timer.
        running = false;
        this.period = period;
        this.lastTick = SystemClock.uptimeMillis();
        running = true;
        tick();

        return true;
    }

    /**
     * Marks the next tick and notifies the callback.
     */
    public final void tick() {
        if (!running) {
            return;
        }
        //schedule next tick.
        long now = SystemClock.uptimeMillis();
        // Ticks stay on a fixed grid from the start time, e.g. start 1000, period 300, now 1950
        // gives next 2200.
        long next = lastTick + period;
        //skip ticks that were missed so the next one lies in the future.
        while(now >= next) {
            next += period;
        }
        // Posted before the callback runs, so a callback that throws still leaves the next tick
        // scheduled.
        postAtTime(tickRunnable, next);
        lastTick = next;
        //notify callback.
        callback.run();
    }

    public class TickRunnable implements Runnable {

        @Override
        public void run() {
            tick();
        }
    }
}
