/*
 * The callback set through AudioCacheStore.setListener; AudioCacheMap calls it only when an item's
 * status actually changes.
 */
package com.prinovio.allsongs;

/**
 * Told of every status change of a cache item.
 */
public interface AudioCacheListener {
    void onStatusChanged(String item, CacheStatus status);
}
