/*
 * Receives on the main thread the result of a CacheDeleteTask for one item and its path, and
 * updates AudioCacheService to match.
 */
package com.prinovio.allsongs;

/**
 * Once the file is deleted, the item is no longer cached and DELETED is broadcast; a file that
 * could not be deleted stays cached.
 */
public class CacheDeleteCallback {
    private final AudioCacheService service;
    private final String item;
    private final String path;

    public CacheDeleteCallback(final AudioCacheService service, final String item, final String path) {
        this.service = service;
        this.item = item;
        this.path = path;
    }

    /**
     * Status goes back to READY, not NONE. The failure broadcast carries only the path, not the
     * item.
     */
    void onDeleted(final boolean deleted) {
        if (deleted) {
            service.setCached(item, false);
            service.setStatus(item, CacheStatus.READY);
            service.broadcastDeleted(item, path);
        }
        else {
            service.broadcastErrorFile(path);
        }
    }
}
