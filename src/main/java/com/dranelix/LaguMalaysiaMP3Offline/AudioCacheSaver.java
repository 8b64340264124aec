/*
 * Saves a registered cache map to its private file in a foreground IntentService and reports the
 * result by local broadcast. onHandleIntent looks the map up by FILENAME, save writes it and
 * clears the file's not-found flag, and send copies the start extras into the result broadcast.
 * save and send are final and package-visible, which is how AudioCacheUpdater reuses them under
 * its own intent handling.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when no map is registered there or the write fails,
 * or CANCELLED when the service was destroyed first. AudioCacheService starts it as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by save on the worker thread; once a write has
     * started, it runs to the end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted once in onCreate, on the "audio_cache" channel, so that the service is in the
        // foreground before any intent is handled.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
        // getMap is called when the intent is handled on the worker thread, so the map saved is
        // the one registered at that moment.
        send(intent, "com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast." + save(filename, AudioCacheService.getMap(filename)));
    }

    /**
     * Writes map to the private file filename, which then no longer counts as not found.
     *
     * @return the broadcast's last word: SAVED, CANCELLED or ERROR.
     */
    final String save(String filename, AudioCacheMap map) {
        // A missing map gives ERROR even if the service was also cancelled.
        if (map == null) {
            return "ERROR";
        }
        if (cancelled) {
            return "CANCELLED";
        }
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        } catch (IOException e) {
            return "ERROR";
        }
        // Cleared only after a successful write, so AudioCacheLoader will read the file from then
        // on; apply stores the change asynchronously.
        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().remove("notfound_" + filename).apply();
        return "SAVED";
    }

    /**
     * Broadcasts action with the extras the service was started with.
     */
    final void send(Intent intent, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
