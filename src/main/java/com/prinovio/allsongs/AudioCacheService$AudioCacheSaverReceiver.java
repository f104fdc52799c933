package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies that match service.savingFile. Saved, cancelled and failed saves
 * all go on to start any pending load, so a failed save never blocks switching files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.example.allsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // The service is marked idle before the pending load starts. Clearing
                    // pendingFile afterwards also covers a loadCache call ignored because that
                    // file is already loading.
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.example.allsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.example.allsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
