/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. setUp points
 * java.io.tmpdir at the app's cache directory, runs AsyncTasks inline, and starts a server that
 * answers with "audio of <path>": 404 under /missing, and an HTML type for .html. It also collects
 * the listed AudioCache broadcasts with StartedServices.record and binds to a created service.
 * Tests send commands with start, run the services those commands started with
 * StartedServices.run, and read results with received after idling the main looper.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name shares this package prefix.
     */
    private static final String P = "com.dranelix.LaguMalaysiaMP3Offline.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    private Application app;
    private HttpServer server;
    private String url;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As Android does when the app starts
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTask work runs on the test thread, so a file deletion has finished by the time the
        // call that triggered it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartedServices.reset();
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(UTF_8);
            // .html paths get an HTML type, so downloading page.html fails as a refused type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing answer 404, for the failed-download test.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] actions = {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"};
        // Builds the full action names, for example P + "AudioCache.broadcast.SAVED".
        for (int i = 0; i < actions.length; i++) {
            actions[i] = P + "AudioCache.broadcast." + actions[i];
        }
        broadcasts = StartedServices.record(actions);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalServiceBinder, so the test calls the service object directly, as a
        // bound client in the same process would.
        service = ((LocalServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private void start(Intent intent) {
        // Every command is delivered with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    private String download(String name) throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, url + name));
        // The command may start further services; StartedServices.run runs them before the test
        // checks.
        StartedServices.run();
        return url + name;
    }

    private void save(String filename) throws Exception {
        start(action("SAVE_CACHE").putExtra(FILENAME, filename));
        StartedServices.run();
    }

    /** The last AudioCache broadcast of this kind, or null. */
    private Intent received(String kind) {
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is searched.
        shadowOf(getMainLooper()).idle();
        // Keeps the last match, so earlier broadcasts of the same kind from setup steps do not
        // count.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + kind)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        service.selectFile("downloads", false);
        String uri = url + "song.mp3";
        // Checked below as the app's first broadcast once the download has ended.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        start(download);
        StartedServices.run();

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(new File(service.getPath(uri)).toPath()), UTF_8));
        assertEquals(uri, received("DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", received("SAVED").getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("downloads").exists());

        // A second request for a cached uri answers ALREADY_IN_CACHE with its path instead of
        // downloading again.
        start(download);
        assertEquals(service.getPath(uri), received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // An empty uri makes a request that downloads nothing.
        start(action("DOWNLOAD").putExtra(FROM_URI, ""));
        // Neither request downloads, so neither keeps the download notification or skews the count
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
        // Drops earlier SAVED broadcasts, so the check below sees the save that followed this
        // download.
        broadcasts.clear();
        download("next.mp3");
        assertEquals("downloads", received("SAVED").getStringExtra(FILENAME));
    }

    @Test
    public void aFailedOrRefusedDownloadIsAnError() throws Exception {
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            download(name);
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url + name).status);
            assertFalse(service.isCached(url + name));
        }
        // The ERROR broadcast for the refused page names its content type in FILE.
        assertTrue(received("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("delete.mp3");
        String path = service.getPath(uri);
        // No StartedServices.run follows, because the deletion is reported without starting
        // another service.
        start(action("DELETE").putExtra(FROM_URI, uri));

        assertEquals(uri, received("DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveCacheWritesOnlyAChangedCacheWhenAskedTo() throws Exception {
        Intent saveIfChanged = action("SAVE_CACHE").putExtra(FILENAME, "changed").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        start(saveIfChanged);
        // An unchanged cache with ONLY_IF_CHANGED starts no saver at all.
        assertNull(shadowOf(app).getNextStartedService());

        // Any setter counts as a change to the cache.
        service.setStatus(url + "a.mp3", CacheItem.ItemStatus.QUEUED);
        start(saveIfChanged);
        StartedServices.run();
        assertEquals("changed", received("SAVED").getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("changed").exists());
    }

    @Test
    public void selectingASavedFileLoadsItsEntries() throws Exception {
        String uri = url + "kept.mp3";
        service.setFlag(uri, true);
        service.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
        save("loaded");
        // In a new process only the file holds it
        AudioCacheService.registerMap("loaded", null);
        // Selecting another file replaces the current map, so the entry is gone until "loaded" is
        // selected again.
        service.selectFile("other", false);
        StartedServices.run();
        assertFalse(service.isCached(uri));

        service.selectFile("loaded", false);
        StartedServices.run();
        assertEquals("loaded", received("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void loadingAMissingOrMarkedFileIsAnError() throws Exception {
        service.selectFile("absent", false);
        StartedServices.run();
        // A missing file surfaces as an ERROR broadcast with an empty FILE extra.
        assertEquals("", received("ERROR").getStringExtra(P + "extra.FILE"));

        save("marked");
        AudioCacheService.registerMap("marked", null);
        // commit writes synchronously, so the loader sees the flag; the file still exists, yet the
        // load is refused.
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().putBoolean("notfound_marked", true).commit();
        broadcasts.clear();
        // Set directly, so LOAD_CACHE targets the marked file without going through selectFile.
        service.currentFilename = "marked";
        start(action("LOAD_CACHE"));
        StartedServices.run();
        assertEquals("", received("ERROR").getStringExtra(P + "extra.FILE"));
        assertNull(received("LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        String uri = url + "old.mp3";
        service.setFlag(uri, true);
        service.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
        save("old");
        AudioCacheService.registerMap("old", null);
        service.selectFile("current", false);
        StartedServices.run();

        // Starts the loader directly with MERGE_AND_DELETE; the assertions below show the service
        // merging the loaded map into the current one, unregistering "old" and deleting its file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "old").putExtra(P + "extra.MERGE_AND_DELETE", true));
        StartedServices.run();
        assertEquals("old", received("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(uri));
        // The current map stays registered under "current"; merging does not replace it.
        assertSame(service.cacheMap, AudioCacheService.getMap("current"));
        assertNull(AudioCacheService.getMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void mergingKeepsTheCachedEntryOfEitherMap() {
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        AudioCacheMap current = new AudioCacheMap(8, null);
        loaded.setFlag("a", true);
        current.setStatus("a", CacheItem.ItemStatus.QUEUED);
        current.setFlag("b", true);
        loaded.setStatus("b", CacheItem.ItemStatus.ERROR);
        // Entry "a" is cached only in loaded and "b" only in current, so after the merge loaded
        // keeps its own "a" and takes current's "b".
        loaded.mergeFrom(current);
        assertTrue(loaded.isCached("a"));
        assertTrue(loaded.isCached("b"));
    }

    @Test
    public void aBoundClientQueriesAndUpdatesTheCurrentMap() {
        String uri = url + "bound.mp3";
        service.setStatus(uri, CacheItem.ItemStatus.QUEUED);
        Intent change = received("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, change.getStringExtra(P + "extra.FILE"));

        service.setProgress(uri, 40, CacheItem.ItemStatus.DOWNLOADING);
        service.setFlag(uri, true);
        assertEquals(40, service.getItem(uri).progress);
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(service.contains(uri));
        assertFalse(service.contains(url + "other.mp3"));
        // Follows from the tmpdir set in setUp.
        assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), service.getCacheDirectory());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.selectFile("first", false);
        StartedServices.run();
        String uri = url + "late.mp3";
        // The download is queued but its services do not run until after the switch to "second",
        // so it ends for a file that is no longer current.
        start(action("DOWNLOAD").putExtra(FROM_URI, uri));
        service.selectFile("second", false);
        StartedServices.run();

        assertEquals(uri, received("DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.contains(uri));
        // The download lands in the map of "first", which is still registered.
        assertTrue(AudioCacheService.getMap("first").isCached(uri));
        // Unregistering forces a reload from disk, which shows the update was saved to the file.
        AudioCacheService.registerMap("first", null);
        service.selectFile("first", false);
        StartedServices.run();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void anEntryPushedOutOfTheMapHasItsFileDeleted() throws Exception {
        String uri = download("oldest.mp3");
        String path = service.getPath(uri);
        // With a cache size of N, the downloaded entry plus N new ones make N + 1 entries, one too
        // many, so the downloaded entry, the eldest, is evicted.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
            service.setFlag(url + i, true);
        }
        // The eviction deletes the file and reports DELETED through the map's delete listener.
        assertEquals(uri, received("DELETED").getStringExtra(FROM_URI));
        assertFalse(service.contains(uri));
        assertFalse(new File(path).exists());
    }
}
