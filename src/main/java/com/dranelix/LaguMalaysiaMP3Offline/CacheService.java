/*
 * Declares what a bound client may call. The map methods have the same signatures as those of
 * AudioCacheMap, while download and delete act on the files themselves.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may do with the selected cache. Every fromUri names an
 * item of that cache.
 */
public interface CacheService {
    void setStatus(String fromUri, CacheItem.ItemStatus status);

    void setProgress(String fromUri, int progressPercentage);

    void setProgress(String fromUri, int progressPercentage, CacheItem.ItemStatus status);

    boolean download(String fromUri);

    /**
     * autoplayIntent is sent once the download has ended; the service test sees it as the app's
     * first broadcast after a download.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    String getPath(String fromUri);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setFlag(String fromUri, boolean value);
}
