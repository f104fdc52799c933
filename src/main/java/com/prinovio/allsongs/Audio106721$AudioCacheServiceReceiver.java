/*
 * Broadcast receiver that holds an Audio106721 field; its onReceive does nothing with any
 * broadcast.
 */
package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106721$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio106721 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
