package com.ixtenix.mtl.barakallah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every {@link #intervalMillis} ms, while
 * {@link #running} is set. The owner starts it by posting {@link #task} with that delay and setting
 * {@link #running}; {@link #stop()} ends it.
 */
public class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ticks are at least this far apart; postDelayed waits no less, and a busy main thread can
     * delay a tick.
     */
    final long intervalMillis = 500;
    boolean running;
    /** Runs the given task, then posts itself again while the controller is running. */
    final Runnable task;

    public BlinkController(final Runnable blinkTask) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so clearing running ends the loop even if a tick is
                // already posted.
                if (!running) {
                    return;
                }
                blinkTask.run();
                // this is the wrapping Runnable, the same object as task, so removeCallbacks(task)
                // in stop() finds the posted tick.
                handler.postDelayed(this, intervalMillis);
            }
        };
    }

    /** Stops the repetition and drops a tick that is already posted. */
    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
