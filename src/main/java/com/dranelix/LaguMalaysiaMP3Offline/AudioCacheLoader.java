/*
 * Loads one saved cache file on an IntentService worker thread and reports the outcome by local
 * broadcast. onHandleIntent first checks a not-found flag in shared preferences, then reads the
 * file into a fresh map, and registers that map only when the read succeeded. It then always sends
 * exactly one broadcast, whose action ends in the result word. onDestroy sets the cancelled flag,
 * which is checked once the read has finished.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it under that
 * name (AudioCacheService.registerMap) and broadcasts LOADED. A missing file, or one that
 * AudioCacheService marked not found, gives FILE_NOT_FOUND, an unreadable one ERROR, and a load
 * ended by the service's destruction CANCELLED. Every broadcast carries the extras it was started
 * with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after map.read returns, so a read already under way runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A file flagged not found is skipped without touching disk; AudioCacheSaver.save clears
        // the flag once it has written the file.
        if (!getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                result = cancelled ? "CANCELLED" : "LOADED";
            } catch (FileNotFoundException e) {
                // result stays FILE_NOT_FOUND
            } catch (IOException e) {
                result = "ERROR";
            }
            // Only a fully read, uncancelled map is registered, so a partly read map is never
            // registered.
            if (result.equals("LOADED")) {
                AudioCacheService.registerMap(filename, map);
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start extras lets receivers match the result to its request, by FILENAME or
        // MERGE_AND_DELETE.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
