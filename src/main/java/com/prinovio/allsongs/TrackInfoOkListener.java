/*
 * Does for the OK button what TrackInfoCancelListener does for Back: clears showingTrackInfo and
 * removes dialog 2, whatever button index arrives.
 */
package com.prinovio.allsongs;

import android.content.DialogInterface;

/**
 * OK closes the track information; the next request builds its dialog afresh.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
    private final Audio106721 activity;

    public TrackInfoOkListener(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
