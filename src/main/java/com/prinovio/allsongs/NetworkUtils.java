/*
 * Answers whether the active network is connected, using the current application as its context. A
 * missing application, connectivity service or active network each give false.
 */
package com.prinovio.allsongs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the running application. Its callers pass no Context, so it asks the
 * application of this process.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isConnected() {
        final Context context = ActivityThread.currentApplication();
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }
}
