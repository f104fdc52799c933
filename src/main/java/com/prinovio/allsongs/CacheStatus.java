/*
 * States a cached track moves through. Each name is sent as text, so renaming one changes the
 * broadcast.
 */
package com.prinovio.allsongs;

/**
 * Download state of one cache item. Broadcast by name in STATUS_CHANGE.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
