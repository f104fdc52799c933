/*
 * On cancel, calls cancel(true) on the activity's pending task and clears that task. It then
 * forgets the track the task was fetching.
 */
package com.prinovio.allsongs;

import android.content.DialogInterface;

/**
 * Cancelling "getting track info" cancels the fetch.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Audio106721 activity;

    public ProgressCancelListener(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
        }
        // Cleared even when there was no task, so no track stays pending once the dialog is gone.
        activity.pendingTrackItem = null;
    }
}
