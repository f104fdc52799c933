package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status updates. URIs not in the current cache are
 * ignored, which happens after a load has replaced it. service.cache is never null here, because
 * onDestroy unregisters this receiver before clearing the cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Downloading
        if ("com.example.allsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
            if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                String destinationPath = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH);

                service.cache.setStatus(originUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(originUri, destinationPath);
            }
        }

        // Downloaded
        if ("com.example.allsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
            if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                String destinationPath = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH);

                // Marked cached, but downloadFile still re-checks that the file exists before
                // skipping a download.
                service.cache.setCached(originUri, true);
                service.cache.setStatus(originUri, CacheStatus.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, false);
                service.broadcastDownloaded(originUri, destinationPath, autoplay);
            }
        } else if ("com.example.allsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {   // Cancelled
            String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
            if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                // A cancellation only updates the status; the service sends no broadcast of its
                // own.
                service.cache.setStatus(originUri, CacheStatus.CANCELLED);
            }
        } else if ("com.example.allsongs.FileDownloader.broadcast.ERROR".equals(action)) {   // Error
            String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
            if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                service.cache.setStatus(originUri, CacheStatus.ERROR);

                // The downloader's error message is forwarded as the FILE extra. A missing or
                // empty message produces the generic error with an empty FILE extra.
                String errorFile = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE);
                if (errorFile != null && errorFile.length() > 0) {
                    service.broadcastErrorFile(errorFile);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
