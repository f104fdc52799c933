/*
 * Runs when the scheduled hide fires. It first clears the hider's scheduled flag, then makes the
 * current-time view invisible, which keeps its space so the layout does not shift. Either field
 * may be null, and each step is then skipped.
 */
package com.prinovio.allsongs;

import android.view.View;

/**
 * Hides the current time of a paused track; cancelProgressHider shows it again.
 */
public class ProgressHiderCallback implements Runnable {
    private final Audio106721 activity;

    public ProgressHiderCallback(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressHider != null) {
            activity.progressHider.scheduled = false;
        }
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
        }
    }
}
