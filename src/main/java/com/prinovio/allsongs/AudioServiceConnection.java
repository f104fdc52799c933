/*
 * Connects Audio106721 to AudioService. When the bind completes, it stores the service taken from
 * a LocalBinder, refreshes the playback controls and redraws the list rows. When the service goes
 * away, it clears both fields the activity reads.
 */
package com.prinovio.allsongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Gives Audio106721 its AudioService once bound and brings the screen up to date.
 */
public class AudioServiceConnection implements ServiceConnection {
    private final Audio106721 activity;

    public AudioServiceConnection(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // serviceRunning turns true before the binder is checked, so a binder of another type
        // still marks the service running while audioService stays as it was.
        activity.serviceRunning = true;
        if (binder instanceof LocalBinder) {
            activity.audioService = ((LocalBinder) binder).getService();
            activity.updatePlaybackUi();
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                // Rows are redrawn only after audioService is set, so they are drawn against the
                // bound service.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        activity.audioService = null;
        activity.serviceRunning = false;
    }
}
