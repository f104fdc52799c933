/*
 * Scrolls the given view to the vertical offset held in the activity's trackInfoScrollY. The field
 * is read when the runnable runs, not when it is built, so a later value is used.
 */
package com.prinovio.allsongs;

import android.widget.ScrollView;

/**
 * Restores the track information's scroll position after recreation.
 */
public class ScrollPoster implements Runnable {
    private final Audio106721 activity;
    private final ScrollView scrollView;

    public ScrollPoster(final Audio106721 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
