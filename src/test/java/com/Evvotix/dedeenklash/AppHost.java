/*
 * Stands in for the Android system while a Robolectric test drives the app's services. The
 * constructor registers one recorder for every pairing of the known broadcast prefixes and names,
 * and appends each matching local broadcast to a shared list. start and controller keep one
 * ServiceController per service class in a map, creating the service on first use and feeding it
 * start commands. runUntilIdle repeatedly pumps the main looper, the other loopers and any
 * services started in the meantime, until the system has stayed quiet long enough. close must be
 * called after each test so that services are destroyed and the receiver is unregistered.
 */
package com.Evvotix.dedeenklash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host that Android would be, for tests and the Start driver under Robolectric: it runs each
 * service that the app starts, one instance a class, waits until all of them are idle, destroys
 * those that stopped themselves, and records every local broadcast.
 */
final class AppHost {

    /**
     * Each prefix is joined with each name in the constructor, so 6 prefixes and 15 names give 90
     * recorded actions.
     */
    static final String[] BROADCAST_PREFIXES = {
            "com.example.dedeenklash.AudioCache.broadcast.",
            "com.example.dedeenklash.FileDownloader.broadcast.",
            "com.example.dedeenklash.AudioCacheSaver.broadcast.",
            "com.example.dedeenklash.AudioCacheLoader.broadcast.",
            "com.example.dedeenklash.AudioCacheUpdater.broadcast.",
            PlaylistManager.getActionPrefix() + "broadcast."};

    static final String[] BROADCAST_NAMES = {
            "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A LinkedHashMap keeps creation order, so close destroys services in the order they were
     * created.
     */
    final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds every intent passed to start, including those that runUntilIdle picks up, so a test
     * can check that a given service start took place.
     */
    final List<Intent> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Raised before each onStartCommand, so start ids run 1, 2, 3 and so on across all services.
     */
    private int startId;

    AppHost() {

        IntentFilter filter = filter();

        for (String prefix : BROADCAST_PREFIXES) {
            for (String name : BROADCAST_NAMES) {
                filter.addAction(prefix + name);
            }
        }

        // Only local broadcasts are recorded; a broadcast sent through the Context goes past this
        // receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * A filter for the actions, in the default category that the app's broadcasts carry.
     */
    static IntentFilter filter(String... actions) {

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String action : actions) {
            // Without the default category, an intent that carries CATEGORY_DEFAULT would not
            // match, because an intent's categories must all be in the filter.
            filter.addAction(action);
        }

        return filter;
    }

    /**
     * Destroys the service as Android does when it is stopped; the next start creates a new one.
     */
    void stop(Class<? extends Service> serviceClass) {

        ServiceController<?> controller = services.remove(serviceClass);

        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Destroys every service and stops recording, so that no receiver outlives a test.
     */
    void close() {

        // The keys are copied because stop removes entries from the map while the loop runs.
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            stop(serviceClass.asSubclass(Service.class));
        }

        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> controller(Class<T> serviceClass) {

        ServiceController<T> controller = (ServiceController<T>)services.get(serviceClass);

        if (controller == null) {
            // create runs onCreate once here; later calls return the same instance until stop
            // removes it.
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            services.put(serviceClass, controller);
        }

        return controller;
    }

    /**
     * Starts the intent's service as startService would, without waiting for it.
     */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) throws ClassNotFoundException {

        started.add(intent);

        // The intent must name its component explicitly, because the service class is looked up
        // from that component's class name.
        Service service = controller((Class<? extends Service>)Class.forName(
                intent.getComponent().getClassName())).get();
        // onStartCommand is called directly with flags 0, and the service's return value is
        // ignored.
        service.onStartCommand(intent, 0, ++startId);

        return service;
    }

    /**
     * Runs the main looper, the services started meanwhile and their worker threads until nothing
     * has happened for a while, then destroys the services that stopped themselves.
     */
    void runUntilIdle() throws Exception {

        // quiet counts consecutive passes with no new start and an idle main looper; any activity
        // resets it to 0.
        for (int quiet = 0; quiet < 10; ) {

            shadowOf(Looper.getMainLooper()).idle();

            // Intents that the app passed to startService are queued by Robolectric and taken one
            // by one here, so a service started by another service also runs.
            Intent next = shadowOf(app).getNextStartedService();

            if (next != null) {
                start(next);
                quiet = 0;
                continue;
            }

            // Worker threads with their own loopers only advance when idled explicitly.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }

            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            }
            else if (++quiet == 10) {

                for (Map.Entry<Class<?>, ServiceController<?>> entry
                        : new ArrayList<>(services.entrySet())) {

                    if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                        stop(entry.getKey().asSubclass(Service.class));
                        quiet = 0;
                    }
                }
            }
            else {
                // With 20 ms per quiet pass, the loop ends after at least nine sleeps, about 180
                // ms of quiet.
                Thread.sleep(20);
            }
        }
    }
}
