/*
 * A Binder that only carries a service object, so that a client bound in the same process can call
 * it directly through getService.
 */
package com.Evvotix.dedeenklash;

import android.os.Binder;

/**
 * Hands the service that returned it from onBind to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
