/*
 * Static helpers shared by the service tests. Call reset before record in each test. run drains
 * started services one at a time and idles the main looper between them, so each service's
 * broadcasts arrive before the next one runs.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: runs each IntentService that the app started, as Android
 * does (onCreate, onHandleIntent, onDestroy), and delivers the local broadcasts.
 */
final class StartedServices {

    /** A new LocalBroadcastManager for each test, since Robolectric keeps static fields between tests. */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static singleton makes the next getInstance build a new manager, dropping
        // earlier tests' receivers.
        instance.set(null, null);
    }

    static void run() throws Exception {
        // Idling first lets pending main-thread work, which may start services, run before the
        // queue is read.
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds onHandleIntent only if the started class declares it;
            // setAccessible is needed because it is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
            // Delivers this service's broadcasts before the next service is taken.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The local broadcasts of these actions, as they arrive. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories still match a filter listing one, so this does not narrow
        // what is kept.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The returned list is live, and the receiver is never unregistered.
        return received;
    }
}
