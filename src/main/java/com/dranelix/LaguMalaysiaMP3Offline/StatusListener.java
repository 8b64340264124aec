/*
 * AudioCacheMap.setStatus calls it on the setting thread, after releasing the map's lock.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

/**
 * Told of every status an AudioCacheMap sets on one of its items.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
}
