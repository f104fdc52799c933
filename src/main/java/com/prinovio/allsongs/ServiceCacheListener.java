/*
 * Adapts the cache's listener interface to the service: every status change of an item goes
 * unchanged to broadcastStatusChange.
 */
package com.prinovio.allsongs;

/**
 * Broadcasts the status changes of the cache that AudioCacheService created.
 */
public class ServiceCacheListener implements AudioCacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String item, final CacheStatus status) {
        service.broadcastStatusChange(item, status);
    }
}
