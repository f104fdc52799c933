/*
 * Posted on the seek bar's queue. Each run hands the whole refresh to the activity's
 * updatePlaybackUi, which decides whether to post it again.
 */
package com.prinovio.allsongs;

/**
 * Moves the seek bar and the current time; updatePlaybackUi posts it again each second while
 * playing.
 */
public class ProgressUpdater implements Runnable {
    private final Audio106721 activity;

    public ProgressUpdater(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.seekBar != null) {
            // Only one update stays scheduled, however often the screen asked for one.
            activity.seekBar.removeCallbacks(this);
        }
        activity.updatePlaybackUi();
    }
}
