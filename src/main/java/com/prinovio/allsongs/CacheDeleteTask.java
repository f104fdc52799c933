/*
 * Runs File.delete on a background thread for the path given to execute, then hands the boolean
 * result to its CacheDeleteCallback on the main thread.
 */
package com.prinovio.allsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and then tells its callback.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final CacheDeleteCallback callback;

    public CacheDeleteTask(final CacheDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. Deleting a file that is already gone returns false, so it
        // reports an error.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
