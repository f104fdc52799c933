/*
 * A Binder that returns the AudioCacheService it was built with, so a client in the same process
 * can call the service directly.
 */
package com.prinovio.allsongs;

import android.os.Binder;

/**
 * Hands a bound client the AudioCacheService itself.
 */
public class AudioCacheBinder extends Binder {
    private final AudioCacheService service;

    public AudioCacheBinder(final AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
