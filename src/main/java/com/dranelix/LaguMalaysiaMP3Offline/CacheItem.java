/*
 * A plain mutable record whose defaults are an empty path, not cached, READY and progress 0.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

/**
 * One entry of an AudioCacheMap: where the file of a uri is kept, whether it is in the cache, and
 * how far its download has come.
 */
public class CacheItem {

    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Starts empty rather than null, so writeUTF and getRelativeName work for an item whose path
     * was never set.
     */
    public String path = "";
    public boolean cached;
    public ItemStatus status = ItemStatus.READY;
    /**
     * The percentage as given to setProgress; nothing here keeps it within 0 to 100.
     */
    public int progress;

    /**
     * A fresh item, for a uri the cache does not hold; changing it changes no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
