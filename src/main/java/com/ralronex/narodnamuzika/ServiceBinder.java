package com.ralronex.narodnamuzika;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound service's clients. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Call get() each time; keeping its result would hold the service strongly again.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
