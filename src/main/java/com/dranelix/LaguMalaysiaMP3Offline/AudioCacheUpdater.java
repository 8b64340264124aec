/*
 * Handles the single action SET_DOWNLOADED on a worker thread. It finds the map for the named
 * cache file, sets the item's path, cached flag and DOWNLOADED status, and writes the map through
 * the inherited save. Any other action returns without a broadcast. The result goes out through
 * the inherited send with the start extras.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that ended after its cache file stopped being the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, the registered map or else
 * the one on disk, and saves that file. Broadcasts SAVED, CANCELLED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.KEY");
        String result = "ERROR";
        // A registered map is changed in place, so whoever holds it sees the download too;
        // otherwise a private map is filled from the file and dropped after saving.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // The file is written anew
                }
            }
            // The path and flag are set before the status, so a StatusListener told DOWNLOADED can
            // already read both.
            map.setPath(key, intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            result = save(filename, map);
        } catch (IOException e) {
            // Reported as ERROR
        }
        send(intent, "com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast." + result);
    }
}
