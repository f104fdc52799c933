package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. Only a reply for service.loadingFile is acted on, and stale
 * replies are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.example.allsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // The loaded map replaces the whole cache, dropping unsaved changes, which is why
                // requestLoad saves first. The extra must be present, or the setListener call
                // below throws.
                service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUDIOCACHE);
                if (filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }

                // The new map was built outside the service and has no listener until this call.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";

            }
        } else if ("com.example.allsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.example.allsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
