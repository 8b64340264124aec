/*
 * Holds the cache entries of one file in an access-ordered LinkedHashMap and persists them. The
 * setters create an item on first use through item(), and each new key can evict the least
 * recently used entry, whose file is deleted on an AsyncTask and reported through deleteListener.
 * getItem answers an unknown uri with a detached empty item instead of adding one. write and read
 * share one DataOutput layout, and mergeFrom folds another map in while keeping entries whose file
 * this map holds.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the uri each is downloaded from. It holds at most
 * cacheSize items: one more pushes out the least recently used, whose file is deleted and reported
 * to deleteListener. The services and their worker threads share maps, so every access locks it.
 */
public class AudioCacheMap {

    /**
     * Called when FileDeleteTask reports back, after the deletion has ended; success is false when
     * the file still exists.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * The map of a service that has not been set up; AudioCacheService.onCreate replaces it.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getCacheSize(), null);

    /**
     * Read into a local before the call, so the null check and the call see the same listener even
     * if another thread changes the field.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;
    /**
     * Guarded by this map's monitor. In access order, every get and put moves the entry to the
     * end, so iteration runs from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int cacheSize, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order; 16 and 0.75 are the usual initial
        // capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put of a new key. For example, with cacheSize 3 the fourth
                // distinct uri makes size 4, so the eldest entry is removed and its file deleted.
                if (size() <= cacheSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * An entry never downloaded (cached false) or without a path has nothing on disk, and the
     * listener is not told of it.
     */
    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.path;
        if (!item.cached || path.length() == 0) {
            return;
        }
        // deleteListener is read when the task completes, not now, so a listener set after the
        // eviction still hears of it.
        new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
            @Override
            public void onDeleteComplete(boolean success) {
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(fromUri, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Callers hold the lock. The get counts as an access and moves an existing entry to the end,
     * and putting a new one may evict the eldest.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The lock is released before the listener runs, so a listener that calls back into this map,
     * or blocks, does not hold other threads out.
     */
    public void setStatus(String fromUri, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgress(String fromUri, int progressPercentage) {
        item(fromUri).progress = progressPercentage;
    }

    /**
     * These are two separately locked steps, so another thread may see the new progress before the
     * new status.
     */
    public void setProgress(String fromUri, int progressPercentage, CacheItem.ItemStatus status) {
        setProgress(fromUri, progressPercentage);
        setStatus(fromUri, status);
    }

    public synchronized void setFlag(String fromUri, boolean value) {
        item(fromUri).cached = value;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * An unknown uri reads as not cached, without adding an entry.
     */
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Returns the live item, so callers that change its fields change the map without taking its
     * lock. An unknown uri gets a new detached item.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Empty for an unknown uri.
     */
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The name of the item's file within the cache directory.
     */
    public String getRelativeName(String fromUri) {
        // An empty path gives an empty name.
        return new File(getPath(fromUri)).getName();
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory when the app starts, so a map
     * needs no Context to find it.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in the cache directory named after the uri's last segment, behind the uri's hash so
     * that uris ending alike get files of their own.
     */
    public String createTargetPath(String fromUri) {
        // getLastPathSegment is null for a uri without path segments, which leaves only the hex
        // hash and an underscore as the name.
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // a segment "my song!.mp3" becomes "my_song_.mp3" after the hash and an underscore.
        name = Integer.toHexString(fromUri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Takes the items of other, except where this map holds the file and other does not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock and released before this map is locked, so the two
        // locks are never held together.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
                // An entry from other is taken unless this map holds the file and other's entry
                // does not. For example, if this map has "a" cached and other has "a" queued, this
                // map's entry stays. Items are shared with other rather than copied, and each put
                // may evict this map's eldest.
                if (!isCached(entry.getKey()) || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as read() reads them back.
     */
    synchronized void write(OutputStream out) throws IOException {
        // Flushed but not closed, so out stays the caller's to close.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // The layout is a count, then per item the uri, path, cached flag, status name and
        // progress; writeUTF limits each string to 65535 encoded bytes.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.cached);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Entries go through item(), so they join what the map already holds, and reading more
        // than cacheSize entries evicts the eldest along with their files. An unknown status name
        // throws IllegalArgumentException, and a truncated file throws EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = item(data.readUTF());
            item.path = data.readUTF();
            item.cached = data.readBoolean();
            item.status = CacheItem.ItemStatus.valueOf(data.readUTF());
            item.progress = data.readInt();
        }
    }
}
