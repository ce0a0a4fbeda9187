package com.ixtenix.mtl.barakallah;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services to clients in the same process. It holds the
 * service only weakly, so a client that keeps the binder does not keep a destroyed service alive;
 * clients therefore check what {@link #serviceRef} yields for null.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        // With only a weak reference, get() returns null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
