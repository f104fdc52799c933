/*
 * Puts the bound AudioCacheService into the audioCacheService field of the Audio106721 screen when
 * the connection comes up, and clears that field when the connection is lost.
 */
package com.prinovio.allsongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives Audio106721 its AudioCacheService once bound.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
    private final Audio106721 activity;

    public AudioCacheServiceConnection(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // A binder of any other type leaves the field unchanged.
        if (binder instanceof AudioCacheBinder) {
            activity.audioCacheService = ((AudioCacheBinder) binder).getService();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Null tells the screen that it has no cache service until the next connection.
        activity.audioCacheService = null;
    }
}
