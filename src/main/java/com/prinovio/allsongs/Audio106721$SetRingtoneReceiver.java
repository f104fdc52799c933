/*
 * Broadcast receiver registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR
 * actions; its onReceive takes no action on either.
 */
package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106721$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio106721 activity;

    public Audio106721$SetRingtoneReceiver(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
