/*
 * Chooses how MetadataTask opens a track: a location containing a scheme separator is opened as a
 * URL with no extra headers, and anything else as a file path.
 */
package com.prinovio.allsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track given by URL or file path.
 */
public class MetadataFetchTask extends MetadataTask<String> {
    public MetadataFetchTask(final TrackInfoFetchCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String location) throws Exception {
        if (location.contains("://")) {
            retriever.setDataSource(location, new HashMap<String, String>());
        }
        else {
            retriever.setDataSource(location);
        }
    }
}
