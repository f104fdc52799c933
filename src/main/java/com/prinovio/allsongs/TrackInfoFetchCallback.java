/*
 * Turns the read outcome into the info argument: a successful read passes the shared empty
 * TrackInfo and a failed one passes null. showTrackInfo decides the rest.
 */
package com.prinovio.allsongs;

/**
 * Shows a file's information once its metadata was read; a file that could not be read shows what
 * the playlist knows of it, as TrackInfoErrorPoster does.
 */
public class TrackInfoFetchCallback {
    private final Audio106721 activity;
    private final AudioItem item;

    public TrackInfoFetchCallback(final Audio106721 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onFetched(final boolean read) {
        activity.showTrackInfo(item, read ? TrackInfo.empty() : null);
    }
}
