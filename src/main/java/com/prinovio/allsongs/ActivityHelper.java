/*
 * Gives the player screens one shared set-up call, init, which does nothing with the activity it
 * is given.
 */
package com.prinovio.allsongs;

import android.app.Activity;

/**
 * Per-screen set-up shared by the player screens; this app's screens need none beyond their own.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    public static void init(final Activity activity) {
    }
}
