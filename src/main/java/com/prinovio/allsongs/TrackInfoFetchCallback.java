package com.prinovio.allsongs;

/**
 * Shows a file's information once its metadata was read, or the error poster when it could not
 * be read.
 */
public class TrackInfoFetchCallback {
    private final Audio106721 activity;
    private final AudioItem item;

    public TrackInfoFetchCallback(final Audio106721 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onFetched(final boolean read) {
        if (read) {
            activity.showTrackInfo(item, TrackInfo.empty());
        }
        else {
            activity.pendingTask = null;
            activity.pendingTrackItem = null;
            new TrackInfoErrorPoster(activity, item).run();
        }
    }
}
