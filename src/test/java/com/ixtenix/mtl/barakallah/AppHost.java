package com.ixtenix.mtl.barakallah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the system's part for the app under Robolectric, and no more: one instance per service,
 * the real binders of the bound services, started intents delivered to their services, the
 * loopers and background tasks waited for, and a media duration per data source in place of the
 * device's decoder.
 */
public final class AppHost {
    /** Duration the stand-in decoder gives a data source that has none set. */
    public static final int DEFAULT_DURATION_MILLIS = 125000;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Durations per data source; the tests may set their own. */
    public final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * Each service class is built and created once; later calls get the same instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // The lambda reads the map each time a source is prepared, so durations put in after
        // construction still count. A source without one lasts 125000 ms, shown as "2:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durations.getOrDefault(source, DEFAULT_DURATION_MILLIS), 0));
        // The screen binds only AudioService (Robolectric keeps one binder for bindService).
        bindable(AudioService.class);
    }

    /** Starts the launcher activity of the manifest and lets it settle. */
    public ActivityController<Audio619889> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio619889> controller = Robolectric.buildActivity(Audio619889.class, launcher).setup();
        settle();
        return controller;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // The first call runs the service's onCreate; later calls don't.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** Hands every started intent to its service's onStartCommand; returns how many. */
    public int deliverStartedServices() {
        int delivered = 0;
        Intent intent;
        // Each call takes the intent off the queue, so it is delivered once, and intents started
        // from onStartCommand are taken in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Only explicit intents can be handled: the component must name the service class.
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Start IDs count up across all services, starting at 1.
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered++;
        }
        return delivered;
    }

    /**
     * Delivers started intents, waits for the services' worker loopers and the background tasks,
     * and idles the main looper, until nothing is pending (bounded).
     */
    public void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietRounds = 0;
        // At most 400 rounds, and done after 3 quiet rounds in a row; sleeping alone takes at most
        // about 400 × 10 ms = 4 s.
        for (int round = 0; round < 400 && quietRounds < 3; round++) {
            boolean busy = deliverStartedServices() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled below, after the checks; loopers of threads that have
                // ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A task still running or queued keeps the round busy, even though nothing here waits
            // on it.
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            // Checked before idling, so work posted to the main looper during this round counts as
            // busy.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Three quiet rounds in a row are needed, so work that background threads post between
            // rounds is still caught.
            quietRounds = busy ? 0 : quietRounds + 1;
            sleep(busy ? 10 : 5);
        }
    }

    private void bindable(Class<? extends Service> serviceClass) {
        Service service = service(serviceClass);
        // The real binder is registered, so a bindService from the screen reaches the same
        // instance that service() gives the tests.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
