/*
 * Same-process binder that returns the AudioService it was built with. AudioServiceConnection
 * casts the binder to this type to reach the service.
 */
package com.prinovio.allsongs;

import android.os.Binder;

/**
 * Hands a bound client the AudioService itself; clients run in the same process.
 */
public class LocalBinder extends Binder {
    private final AudioService service;

    public LocalBinder(final AudioService service) {
        this.service = service;
    }

    public AudioService getService() {
        return service;
    }
}
