/*
 * Maps the stored stream type name back to a StreamType, defaulting to STREAM when nothing is
 * stored. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.prinovio.allsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's default stream type, under "stream_type" in the default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(final Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name()));
    }
}
