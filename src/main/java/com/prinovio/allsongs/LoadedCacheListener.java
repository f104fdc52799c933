/*
 * Forwards each status change of a loaded cache to AudioCacheService. It reads the service from
 * the receiver at each call rather than holding it.
 */
package com.prinovio.allsongs;

/**
 * Broadcasts the status changes of a cache that AudioCacheLoader read from a file.
 */
public class LoadedCacheListener implements AudioCacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(final String item, final CacheStatus status) {
        receiver.service.broadcastStatusChange(item, status);
    }
}
