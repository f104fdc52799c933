/*
 * Clears the activity's showingTrackInfo flag and removes dialog 2 rather than only dismissing it.
 * Its kept state is dropped, so the next showDialog(2) creates it again.
 */
package com.prinovio.allsongs;

import android.content.DialogInterface;

/**
 * Back closes the track information; the next request builds its dialog afresh.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    private final Audio106721 activity;

    public TrackInfoCancelListener(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
