/*
 * Only removes dialog 3. It neither opens the track information nor touches showingTrackInfo.
 */
package com.prinovio.allsongs;

/**
 * With no track to show, closes the "getting track info" dialog.
 */
public class TrackInfoNullPoster implements Runnable {
    private final Audio106721 activity;

    public TrackInfoNullPoster(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
