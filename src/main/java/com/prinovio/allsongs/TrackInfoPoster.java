/*
 * Steps run in a fixed order. The progress dialog goes first, and the item and info are stored in
 * the activity before showDialog(2) asks for the dialog. showingTrackInfo is set alongside, so the
 * activity can tell the dialog is open.
 */
package com.prinovio.allsongs;

/**
 * Closes the "getting track info" dialog, fills the track information and shows it in dialog 2.
 */
public class TrackInfoPoster implements Runnable {
    final Audio106721 activity;
    private final AudioItem item;
    private final TrackInfo info;

    public TrackInfoPoster(final Audio106721 activity, final AudioItem item, final TrackInfo info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, info);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
