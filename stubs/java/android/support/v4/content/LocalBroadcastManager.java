package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Android support library's LocalBroadcastManager, which is not served here:
 * broadcasts that never leave the app's process. A receiver registers with an IntentFilter;
 * sendBroadcast may be called from any thread and hands the intent to every receiver whose
 * filter matches it (action, categories, type, scheme and data, as IntentFilter.match decides)
 * on the main thread, in the order the broadcasts were sent.
 */
public final class LocalBroadcastManager {

    /** One registration: a receiver may hold several, one per filter it was registered with. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set on unregistering, so a broadcast already on its way skips the receiver. */
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The application's one manager. A new application (as in a new test) gets a new one.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            // Unlike the support library, which keeps its first instance for the process, a new
            // application context gets a new manager here.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver. Broadcasts sent before but not yet delivered
     * no longer reach it.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.unregistered = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it now; they get it on the main
     * thread with the application context.
     *
     * @return true when at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    if (!registration.unregistered) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
