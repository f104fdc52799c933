/*
 * Static hooks named after Activity lifecycle steps. Each takes what a screen would hand it and
 * does nothing, so the calls can stay in place without effect.
 */
package com.prinovio.allsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks that the player screens call at each step. This app adds nothing to its screen
 * around the steps, so the hooks are empty.
 */
public final class PlaybackLifecycle {
    private PlaybackLifecycle() {
    }

    /**
     * contentLayout is accepted, but nothing is added to it.
     */
    public static void onCreate(final Activity activity, final LinearLayout contentLayout) {
    }

    public static void onStart(final Activity activity) {
    }

    /**
     * Unlike the other hooks, it takes no activity.
     */
    public static void onRestart() {
    }

    public static void onResume(final Activity activity) {
    }

    public static void onPause(final Activity activity) {
    }

    public static void onStop(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
    }

    /**
     * It returns void, so it cannot report the back press as handled.
     */
    public static void onBackPressed(final Activity activity) {
    }
}
