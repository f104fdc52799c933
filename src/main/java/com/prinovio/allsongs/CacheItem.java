/*
 * Per-track cache fields are package-private so the package writes them directly, while other code
 * reads them through getters.
 */
package com.prinovio.allsongs;

/**
 * What the cache knows of one track, keyed by its location: the file it is saved to, whether the
 * file is complete, the download status and the saved playback position.
 */
public class CacheItem {
    /**
     * Returned for every unknown location, so a write to its fields would show for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Starts empty rather than null, so callers can read it without a null check.
     */
    String filePath = "";
    CacheStatus status = CacheStatus.NONE;
    /**
     * Starts at 0, the start of the track.
     */
    int progress;
    boolean cached;

    /**
     * The shared item returned for unknown locations; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public String getFilePath() { return filePath; }

    public CacheStatus getStatus() { return status; }

    public int getProgress() { return progress; }

    public boolean isCached() { return cached; }
}
