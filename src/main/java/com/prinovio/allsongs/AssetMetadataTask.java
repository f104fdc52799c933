/*
 * Gives MetadataTask a data source read from an asset's file descriptor. The retriever gets the
 * descriptor's start offset and length, so only that asset's span of the underlying file is read.
 */
package com.prinovio.allsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's metadata through its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(final TrackInfoFetchCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally {
            // The descriptor is closed even when setDataSource throws, and any exception still
            // reaches the caller.
            fd.close();
        }
    }
}
