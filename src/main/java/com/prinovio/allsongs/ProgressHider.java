/*
 * Holds a Handler on the constructing thread's looper, the hiding runnable, a scheduled flag and a
 * delay of one second. It has no logic of its own.
 */
package com.prinovio.allsongs;

import android.os.Handler;

/**
 * Schedules the hiding of the current time while paused. Audio106721 posts and cancels the
 * runnable itself through these fields.
 */
public class ProgressHider {
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean scheduled;
    final long delay = 1000L;

    public ProgressHider(final ProgressHiderCallback callback) {
        this.runnable = callback;
    }
}
