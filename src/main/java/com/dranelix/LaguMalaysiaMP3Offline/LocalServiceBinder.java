/*
 * Wraps a service object in a Binder, so onBind can return it and a client in the same process can
 * cast the binder and call getService.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.os.Binder;

/**
 * Hands a service to the clients that bind to it from this process.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
