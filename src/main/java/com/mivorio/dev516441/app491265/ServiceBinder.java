package com.mivorio.dev516441.app491265;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: a weak reference to the service, so
 * a client's binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so every holder must check it.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
