package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that owns the selected AudioCacheMap and drives the downloader,
 * loader, saver and updater services by intent. Their results come back as local broadcasts, which
 * this class turns into AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * Static, so a map outlives the service instance that created it; keyed by cache filename.
     * Stays null until the first registerMap call with a non-empty filename, which is why getMap
     * checks for null.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save or load in flight, or "" when idle. Only one of each is tracked, and
     * result broadcasts for any other filename are ignored.
     */
    private String savingFilename, loadingFilename;
    /**
     * Counts download() calls that reached startForeground, minus downloads that finished, were
     * cancelled or failed. When it drops to 0 the cache is saved and the foreground notification
     * is removed.
     */
    private int foregroundCount;
    String currentFilename = "";
    /**
     * A filename to load once the running save ends, or "" when there is none. startLoader clears
     * it if that file gets loaded first.
     */
    private String pendingFilename = "";
    /**
     * Millisecond wall-clock stamps. Both start at 0, so nothing counts as unsaved until the first
     * status change or load.
     */
    private long lastSaveTime, lastChangeTime;
    private StatusListener statusListener;
    /**
     * fromUri values of downloads in flight. Set back to null whenever it becomes empty, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Every AudioCacheMap this service creates is built with this same value, so changing it
     * affects all of them alike.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Every call reuses the same notification id, so one notification is shown however many
     * downloads run. Each call must be matched by one decrement in a receiver for the notification
     * to go away.
     */
    private void showForegroundNotification(Notification notification) {
        // Increment foregroundCount and show a notification in the status bar
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map unregisters filename. A null or empty filename is ignored either way, so the
     * registry never holds an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap map) {

        // Don't register an empty file map since it cannot have a valid filename
        if (filename == null || filename.length() == 0) {
            return;
        }

        // Create the static registry the first time this service runs
        if (mapRegistry == null) {
            mapRegistry = new ConcurrentHashMap<>();
        }

        // Add or remove the specified map according to whether map is null
        if (map != null) {
            // Register the specified AudioCacheMap under the filename
            mapRegistry.put(filename, map);
        } else {
            // Remove AudioCacheMaps that are already registered
            mapRegistry.remove(filename);
        }
    }

    /**
     * Writes "notfound_" + filename as true in the "AudioCacheService" preferences. apply()
     * updates memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        // Don't mark an empty filename
        if (filename == null || filename.length() == 0) {
            return;
        }

        // Mark the specified filename as not found so it is not mistakenly loaded
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first,
     * replacing any map already there. savingFilename is set before the start, so a second request
     * for the same file is dropped until a saver broadcast clears it. From Android 8.0 a service
     * started this way must call startForeground promptly.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // Don't save an empty file map since it cannot have a valid filename
        if (filename == null || filename.length() == 0) {
            return;
        }

        // Don't save if the same file is already being saved
        if (map == null || filename.equals(savingFilename)) {
            return;
        }

        // Create an intent to save the cache
        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the AudioCacheMap if it hasn't been registered yet
        registerMap(filename, map);

        // Pass the filename of the cache to save
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME", filename);

        // Mark the cache as saving
        savingFilename = filename;

        // Save the cache
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Static lookup. Returns null for an empty filename, before any map has been registered, or
     * when none is registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        // Retrieve the registered AudioCacheMap for the specified filename
        if (filename == null || filename.length() == 0 || mapRegistry == null) {
            return null;
        }
        return mapRegistry.get(filename);
    }

    /**
     * Example: a status change at 5000 ms after a save acknowledged at 4000 ms reports true until
     * the next SAVED broadcast.
     */
    private boolean hasUnsavedChanges() {
        // Determine if any changes have been made since the cache was last saved
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set for one update stay on the builder until
     * overwritten. Channel "audio_cache" is created in onCreate on Android 8.0 and later.
     * setOnlyAlertOnce keeps frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so download() and the DOWNLOADING broadcast can both add the
     * same fromUri without it being counted twice.
     */
    private void addPendingDownload(String fromUri) {
        // Keep track of pending downloads so we know when the cache needs to be saved
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder that gives local clients access to this service
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Retrieve the notificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; earlier versions ignore the channel id
        // given to the builder. IMPORTANCE_LOW posts without sound, and VISIBILITY_SECRET hides
        // the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Setup the status listener
        if(cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            // The field initializer already built a map. It is replaced only when it was cleared
            // or is AudioCacheMap.DEFAULT; otherwise the existing map is kept and only gets the
            // status listener.
            cacheMap = new AudioCacheMap(getCacheSize(), fileDeleteListener);
        }
        // This listener stamps lastChangeTime on every status change, which is what makes
        // hasUnsavedChanges true.
        cacheMap.statusListener = mapStatusListener;

        // Retrieve the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the FileDownloaderReceiver
        if (downloaderReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process through it,
            // so the helper services must report through it too. Each receiver is registered only
            // while its field is null, which prevents a double registration.
            IntentFilter filter = new IntentFilter("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT, and an intent matches only if each of its categories
            // is listed in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Setup the AudioCacheSaverReceiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Start listening for save events to the cache
            broadcastManager.registerReceiver(saverReceiver, filter);

            // Reset tracking variable
            savingFilename = "";
        }

        // Setup the AudioCacheLoaderReceiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Start listening for load events to the cache
            broadcastManager.registerReceiver(loaderReceiver, filter);

            // Reset tracking variable
            loadingFilename = "";
        }

        // Setup the AudioCacheUpdaterReceiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Order matters here. savingFilename is cleared while the saver receiver is removed, so the
     * saveIfNeeded call below is not skipped as a duplicate; that save's result broadcast then
     * reaches no receiver. The receivers are removed before cacheMap is cleared, so none of them
     * run against a null map.
     */
    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the cache has been modified and not updated then save it immediately
        saveIfNeeded();

        // Detach the listeners from the cache map
        if (cacheMap != null) {
            // The map stays in the static registry after this service is gone. Detaching the
            // listeners stops it from calling back into a destroyed service until selectFile or
            // the loader attaches new ones.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the delegating getters return empty defaults, and download and delete return
        // false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry one of the AudioCache actions. An empty FILENAME extra falls
     * back to currentFilename; when that is empty too, startSave or startLoader skips the work.
     * Because of START_NOT_STICKY, a killed process is not restarted, and pendingDownloads and
     * foregroundCount are lost with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle actions
        String filename;
        String action = intent.getAction();
        if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.START")) {
            // Nothing to do when the service is only started
        } else if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.SAVE_CACHE")) {
            // Save the specified cache, or the current one if none is specified
            filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when a change is newer than the last
            // acknowledged save. Without the extra it always runs.
            if (!intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.DOWNLOAD")) {
            String downloadFromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
            // OVERWRITE makes download() skip its already-in-cache check.
            boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY_INTENT");
            download(downloadFromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.action.DELETE")) {
            // Mark the specified file as not cached
            String fromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
            // The FROM_URI extra is the key passed to delete().
            delete(fromUri);
        }

        // Don't restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind on the next bind after every client has
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves under currentFilename. With no file selected (""), startSave returns and the changes
     * stay unsaved; the save is also skipped while one for the same file is running.
     */
    private void saveIfNeeded() {
        // Save the cache file if one of the cached files has been modified
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under filename even when it is not currentFilename, registering that
     * map there in place of any other.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Makes filename current. If no map is registered for it, a new empty map becomes current at
     * once and a loader is started; when LOADED arrives for the still-current file, this runs
     * again with loadedFromFile true. Otherwise the registered map is reused and gets this
     * service's listeners back. When loadedFromFile is true, the map being replaced is merged into
     * it. An empty filename leaves an unregistered map with no loader, and saveIfNeeded then skips
     * it.
     */
    final void selectFile(String filename, boolean loadedFromFile) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // Create a new cache map
            cacheMap = new AudioCacheMap(getCacheSize(), fileDeleteListener);

            // Setup the status listener
            cacheMap.statusListener = mapStatusListener;

            // Register the newly created AudioCacheMap
            registerMap(filename, cacheMap);

            // Load the specified file
            startLoader(filename);
        } else {
            // Setup the delete listener
            map.deleteListener = fileDeleteListener;

            // Setup the status listener
            map.statusListener = mapStatusListener;

            // If requested, merge the current cache map into the selected cache map
            if (loadedFromFile && cacheMap != null && map != cacheMap) {
                // Listeners are reattached because onDestroy detaches them from maps that stay in
                // the registry.
                map.mergeFrom(cacheMap);
            }

            // Replace the current cache map with the selected cache map
            cacheMap = map;
        }

        // Mark the new cache as selected
        currentFilename = filename;
    }

    /**
     * Only one load is tracked. Starting a different file replaces loadingFilename, so CANCELLED,
     * FILE_NOT_FOUND and ERROR for the earlier file no longer match. LOADED is checked against
     * currentFilename instead.
     */
    final void startLoader(String filename) {
        // Don't load an empty file map since it cannot have a valid filename
        if (filename == null || filename.length() == 0) {
            return;
        }

        // Don't load if the same file is already being loaded
        if (filename.equals(loadingFilename)) {
            return;
        }

        // Create an intent to load the cache
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME", filename);

        // Mark the cache as loading
        loadingFilename = filename;

        // Load the cache
        startService(intent);

        // Clear the pending filename if the specified file was pending
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    final void notifyLoaded(String filename) {
        // Broadcast that the specified cache file has been loaded
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        // Broadcast that loading or saving the specified cache file was cancelled
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as "", so receivers can tell this generic error from one tied to a file.
     */
    final void notifyError() {
        // Broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyError(String file, String errorMessage) {
        // Broadcast that an error occurred for the specified file
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyAlreadyInCache(String fromUri, String toPath) {
        // Broadcast that the file specified by fromUri already exists in the cache at toPath
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        // Broadcast that the file specified by fromUri has been downloaded to toPath
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String path) {
        // Broadcast that the cached file of fromUri at path has been deleted
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null fromUri or when nothing is pending (the set is null).
     */
    final boolean isPending(String fromUri) {
        // If there is a set of pending downloads then check if it contains the specified fromUri value
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.ItemStatus status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progressPercentage) {
        if(cacheMap != null) {
            cacheMap.setProgress(fromUri, progressPercentage);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progressPercentage, CacheItem.ItemStatus status) {
        if(cacheMap != null) {
            cacheMap.setProgress(fromUri, progressPercentage, status);
        }
    }

    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, its file is already on disk, or its download
     * was started. Returns false for an empty uri, no map or no connection. Only a download that
     * is started reaches startForeground, so no other request raises foregroundCount.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Don't download if a download is already in progress for the specified fromUri
        if(isPending(fromUri)) {
            return true;
        }

        // Don't download an empty fromUri
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Check if the file already exists in the cache
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // A cached entry counts only if its file still exists; a missing file falls through
            // and is downloaded again.
            String targetPath = cacheMap.getPath(fromUri);
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                notifyAlreadyInCache(fromUri, targetPath);
                return true;
            }
        }

        // Don't download if there isn't an Internet connection available
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Mark the file as queued to be downloaded
        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

        // Make sure the cache directory exists before downloading
        File cacheDirectory = new File(cacheMap.getCacheDirectory());
        // mkdirs returns false when the directory already exists, so its result is not read as a
        // failure.
        cacheDirectory.mkdirs();

        // Create a target path using the fromUri
        String targetPath = cacheMap.createTargetPath(fromUri);

        // Store the target path for look-up later
        cacheMap.setPath(fromUri, targetPath);

        // Download the specified fromUri to targetPath
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file selected now. The receiver compares this with
        // currentFilename on completion to decide which cache records the result.
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TIMESTAMP", System.currentTimeMillis());

        // Provide an optional intent to launch after the download is complete
        if (autoplayIntent != null) {
            intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.OVERWRITE", false);

        // List of unacceptable mime types
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Start this service as a foreground service
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns true whenever the entry is cached, although the file removal finishes later in
     * FileDeleteTask and reports through DELETED or ERROR broadcasts. A file already gone from
     * disk is reset at once with no broadcast, and an empty path changes nothing. Not cached or no
     * map give false; no network is needed.
     */
    @Override
    public final boolean delete(final String fromUri) {
        // Don't delete an empty file name
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Check if the file already exists in the cache
        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
                        // Runs later and uses whatever cacheMap is current at that time, which may
                        // not be the map the path came from.
                        @Override
                        public void onDeleteComplete(boolean success) {
                            if(success) {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                notifyDeleted(fromUri, path);
                            }
                            else {
                                notifyError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The delegating methods below fall back to "", CacheItem.empty() or false once onDestroy has
     * cleared cacheMap.
     */
    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public final String getRelativeName(String fromUri) {
        return cacheMap != null ? cacheMap.getRelativeName(fromUri) : "";
    }

    @Override
    public final boolean contains(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final void setFlag(String fromUri, boolean value) {
        if(cacheMap != null) {
            cacheMap.setFlag(fromUri, value);
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Broadcasts are handled when the download was tagged with the current cache file or the
     * current map already holds the fromUri. Others are ignored, except DOWNLOADED, which also
     * goes to AudioCacheUpdater for its owning file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFilename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUDIO_CACHE_FILENAME");
            // An untagged broadcast (null extra) never matches, even when currentFilename is "".
            final boolean matchesFilename = (intentFilename != null && intentFilename.equals(currentFilename));

            if ("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check if the filename contains the fromUri, otherwise if it doesn't and this
                    // isn't a filename that is already pending from another cache then ignore it
                    if(matchesFilename || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Marks the uri pending even if download() on this instance did not, so
                        // its end releases foreground status.
                        addPendingDownload(fromUri);

                        // Broadcast that the file specified by fromUri is being downloaded
                        Intent downloading = new Intent();
                        downloading.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check if the filename contains the fromUri, otherwise if it doesn't and this
                    // isn't a filename that is already pending from another cache then ignore it
                    if(matchesFilename || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        // Launch the pending autoplay intent associated with the specified fromUri if it was initially scheduled
                        if(intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelled) {
                                    // Do nothing
                                }
                            }
                        }

                        // Only release foreground status if matchesFilename is true or the filename is pending
                        boolean releaseForegroundStatus = (matchesFilename || isPending(fromUri));

                        // Remove the specified fromUri from the set of pending downloads
                        if(pendingDownloads != null) {
                            // releaseForegroundStatus is taken before this removal because
                            // isPending returns false afterwards.
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the owner of the specified fromUri must update its UI to reflect that the file is in the cache and ready to be played
                        notifyDownloaded(fromUri, toPath);

                        // Decrement foregroundCount
                        if(releaseForegroundStatus) {
                            // Clamped at 0, so later downloads start counting from zero again.
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save the cache since all of the files that were downloading are now complete
                                saveIfNeeded();

                                // Remove the notification from the status bar
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater, which is started as a foreground service. All original
                    // extras, including AUTOPLAY, are copied, then AUDIO_CACHE_FILENAME, KEY and
                    // PATH are set. If the uri is still pending at this point, foregroundCount is
                    // lowered later, when the updater's SAVED, CANCELLED or ERROR arrives.
                    if (!matchesFilename) {
                        // If the download belongs to another cache file then have the updater
                        // mark the file as downloaded in that cache file
                        final String toPath = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH");
                        if (intentFilename != null && intentFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updater = new Intent("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updater.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.KEY", fromUri);
                            updater.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Check if the filename contains the fromUri, otherwise if it doesn't and this
                // isn't a filename that is already pending from another cache then ignore it
                String fromUri  = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(matchesFilename || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TOTAL_BYTES", 0);

                        String fileName = "";
                        String toPath = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH");
                        if (toPath != null) {
                            // The name shown is the last path segment, so "/a/b/song.mp3" gives
                            // "song.mp3". '\\' is tried only when there is no '/', and a path with
                            // neither is shown whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex < 0) {
                                fileName = toPath;
                            } else {
                                fileName = toPath.substring(separatorIndex + 1);
                            }
                        }

                        // Send a notification to the status bar to show the current download progress
                        final Notification noti = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                        // Byte counts are cast to int, so sizes above 2147483647 bytes wrap.
                        // Reusing the foreground notification id updates that notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, noti);
                    }
                }
            }
            else if ("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check if the filename contains the fromUri, otherwise if it doesn't and this
                    // isn't a filename that is already pending from another cache then ignore it
                    if(matchesFilename || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // Only release foreground status if matchesFilename is true or the filename is pending
                        boolean releaseForegroundStatus = (matchesFilename || isPending(fromUri));

                        // Remove the specified fromUri from the set of pending downloads
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement foregroundCount
                        if(releaseForegroundStatus) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save the cache since all of the files that were downloading are now complete
                                saveIfNeeded();

                                // Remove the notification from the status bar
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Check if the filename contains the fromUri, otherwise if it doesn't and this
                    // isn't a filename that is already pending from another cache then ignore it
                    if(matchesFilename || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ERROR_MESSAGE");

                        // Notify an error occurred
                        if(errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's message is sent in the FILE extra. Without a
                            // message, the generic error with an empty FILE is sent instead.
                            Intent error = new Intent();
                            error.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            notifyError();
                        }

                        // Only release foreground status if matchesFilename is true or the filename is pending
                        boolean releaseForegroundStatus = (matchesFilename || isPending(fromUri));

                        // Remove the specified fromUri from the set of pending downloads
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement foregroundCount
                        if(releaseForegroundStatus) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save the cache since all of the files that were downloading are now complete
                                saveIfNeeded();

                                // Remove the notification from the status bar
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Results of AudioCacheUpdater, where KEY holds the fromUri. Only keys still pending on this
     * instance lower foregroundCount, so each download is released once, whether it ends here or
     * in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Only notify the owner of the item identified by key if the value of key is not empty
                String key = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.PATH");

                    // Launch the pending autoplay intent associated with the specified fromUri if it was initially scheduled
                    if(intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelled) {
                                // Do nothing
                            }
                        }
                    }

                    // Only release foreground status if the key is pending
                    boolean releaseForegroundStatus = isPending(key);

                    // Remove the specified fromUri from the set of pending downloads
                    if(pendingDownloads != null) {
                        // As above, pending status is read before this removal.
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Broadcast that the owner of the specified fromUri must update its UI to reflect that the file is in the cache and ready to be played
                    notifyDownloaded(key, path);

                    // Decrement foregroundCount
                    if(releaseForegroundStatus) {
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save the cache since all of the files that were downloading are now complete
                            saveIfNeeded();

                            // Remove the notification from the status bar
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.KEY");
                // CANCELLED and ERROR only release the pending entry and foreground status; item
                // status and UI broadcasts are left alone.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove the specified fromUri from the set of pending downloads
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement foregroundCount
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        // Save the cache since all of the files that were downloading are now complete
                        saveIfNeeded();

                        // Remove the notification from the status bar
                        stopForeground(true);
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove the specified fromUri from the set of pending downloads
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement foregroundCount
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        // Save the cache since all of the files that were downloading are now complete
                        saveIfNeeded();

                        // Remove the notification from the status bar
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Loader results. LOADED is matched against currentFilename; CANCELLED, FILE_NOT_FOUND and
     * ERROR are matched against loadingFilename. With MERGE_AND_DELETE, the loaded file is folded
     * into the current cache instead of being selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // If the filename is marked as merge and delete than merge the current cache into the loaded cache and delete the loaded cache file
                    if (intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.MERGE_AND_DELETE", false)) {
                        // Attempt to merge the current cache into the loaded cache
                        boolean merged = false;
                        // Merging a file into itself is skipped, as is a file with no registered
                        // map; nothing is broadcast in either case.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getMap(filename);
                            if (loadedMap != null) {
                                // Setup the delete listener
                                loadedMap.deleteListener = fileDeleteListener;

                                // Setup the status listener
                                loadedMap.statusListener = mapStatusListener;

                                // If a cache map already exists then merge it into the newly loaded cache map
                                if (loadedMap != cacheMap) {
                                    if (cacheMap != null) {
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                }

                                // Discard the current cache map and replace it with the loaded map
                                cacheMap = loadedMap;

                                // Register the merged cache map under the current filename
                                registerMap(currentFilename, cacheMap);

                                // Delete the loaded cache file and mark the file as not found so it is not mistakenly loaded
                                final File file = getFileStreamPath(filename);
                                // getFileStreamPath points into the app's private files directory.
                                // The source file is deleted, marked not found and dropped from
                                // the registry, so the merged data survives only under
                                // currentFilename. When currentFilename is "", registerMap ignores
                                // it and the merged map is registered nowhere.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheDeleteHandler(AudioCacheService.this, path));
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // mapRegistry is non-null here because getMap just returned a map
                                // from it.
                                mapRegistry.remove(filename);

                                merged = true;
                            }
                        }

                        // The merge counts as a change, so the next saveIfNeeded writes the merged
                        // map.
                        if (merged) {
                            // Notify the cache has been merged
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // Finish loading only if the loaded file is still the current one
                        if (filename.equals(currentFilename)) {
                            // Load and select the cache map
                            selectFile(filename, true);

                            // Clear the pending filename if the specified file was pending
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Notify the cache has been loaded
                            lastChangeTime = System.currentTimeMillis();
                            // lastChangeTime is stamped first, so a freshly loaded cache counts as
                            // unsaved and is written back by the next saveIfNeeded.
                            notifyLoaded(filename);

                            // Mark the cache as loaded
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Notify loading the cache was cancelled
                    notifyCancelled(filename);

                    // Clear the loading marker
                    loadingFilename = "";
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // If the file name is marked as merge and delete, then mark the file as not found so it isn't merged or loaded later
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                // For a merge source, a missing file is only marked not found; no error is
                // broadcast and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify the cache could not be loaded
                        notifyError();

                        // Clear the loading marker
                        loadingFilename = "";
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                // Loader errors for a merge source are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify the cache could not be loaded
                        notifyError();

                        // Clear the loading marker
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every status change, including transient ones such as QUEUED or DOWNLOADING, stamps
     * lastChangeTime and so marks the cache unsaved. status must not be null, since its name() is
     * broadcast.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.STATUS", status.name());
            intent.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Reports deletions made by the map itself, with the same DELETED and error broadcasts as
     * delete().
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean success) {
            if(success) {
                notifyDeleted(fromUri, path);
            }
            else {
                // Notify there was an error deleting the file at path
                notifyError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so this line must stay below fileDeleteListener. If
     * it were placed above it, the map would be built with a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), fileDeleteListener);

    /**
     * Saver results count only for the filename in savingFilename; stale ones are ignored.
     * Whatever the outcome, savingFilename is cleared and pendingFilename, if set, is loaded now,
     * so a deferred load starts only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Keep track of the last time the cache was saved
                    // Only a successful save moves lastSaveTime; after CANCELLED or ERROR the
                    // changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify that the cache was saved
                    Intent saved = new Intent();
                    saved.setAction("com.dranelix.LaguMalaysiaMP3Offline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);

                    // Mark the cache as not saving
                    savingFilename = "";

                    // Load the pending filename if one is available
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // startLoader already clears pendingFilename when it matches. This line
                        // also clears it when startLoader returned early because that file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify saving the cache was cancelled
                    notifyCancelled(filename);

                    // Mark the cache as not saving
                    savingFilename = "";

                    // Load the pending filename if one is available
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dranelix.LaguMalaysiaMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify the cache could not be saved
                    notifyError();

                    // Mark the cache as not saving
                    savingFilename = "";

                    // Load the pending filename if one is available
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
