/*
 * The cache operations the app uses, each keyed by a track's location string. AudioCacheMap
 * implements them in memory, and an AudioCacheListener hears status changes.
 */
package com.prinovio.allsongs;

/**
 * A cache of downloaded tracks, keyed by each track's location.
 */
public interface AudioCacheStore {
    CacheItem getItem(String item);

    boolean hasItem(String item);

    String getCacheDirectory();

    /**
     * A new path in the cache directory for the item's file.
     */
    String generateFilePath(String item);

    String getFilePath(String item);

    void setFilePath(String item, String filepath);

    String getFileName(String item);

    void setListener(AudioCacheListener listener);

    void setStatus(String item, CacheStatus status);

    void setProgress(String item, int progress);

    /**
     * In AudioCacheMap, progress is stored before the status, so a listener told of the status
     * already sees the new progress.
     */
    void setProgressWithState(String item, int progress, CacheStatus status);

    void setCached(String item, boolean cached);

    boolean isCached(String item);

    CacheStatus getStatus(String item);
}
