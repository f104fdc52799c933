/*
 * Passes fetched stream information to showTrackInfo. On null it records the item's location in
 * the activity's lastHtml and passes the empty TrackInfo instead, so the dialog still opens.
 */
package com.prinovio.allsongs;

/**
 * Shows a live stream's information once fetched. A failed fetch shows the plain information and
 * keeps the location in lastHtml, so that it is not fetched again.
 */
public class TrackInfoLoader {
    private final Audio106721 activity;
    private final AudioItem item;

    public TrackInfoLoader(final Audio106721 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onFetched(final TrackInfo info) {
        if (info == null) {
            activity.lastHtml = item.getLocation();
            activity.showTrackInfo(item, TrackInfo.empty());
        }
        else {
            activity.showTrackInfo(item, info);
        }
    }
}
