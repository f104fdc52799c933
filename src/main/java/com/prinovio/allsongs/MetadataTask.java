/*
 * Subclasses say how to open a source. doInBackground opens the first source and extracts the
 * title as a read check. It releases the retriever whatever the outcome, and onPostExecute passes
 * true or false to TrackInfoFetchCallback.onFetched.
 */
package com.prinovio.allsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata with MediaMetadataRetriever off the main thread and tells the callback
 * whether the track could be read.
 */
abstract class MetadataTask<Source> extends AsyncTask<Source, Void, Boolean> implements PendingTask {
    private final TrackInfoFetchCallback callback;

    MetadataTask(final TrackInfoFetchCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

    @Override
    protected Boolean doInBackground(final Source... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            // The title is thrown away. The call only proves the track can be read.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return true;
        }
        catch (Exception ex) {
            // Any failure in opening the source or in extracting the title gives false.
            return false;
        }
        finally {
            try {
                // release sits in finally so the retriever is freed on both outcomes.
                retriever.release();
            }
            catch (Exception ex) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(final Boolean read) {
        // AsyncTask skips this when the task is cancelled, so the callback is not told then.
        callback.onFetched(read);
    }
}
