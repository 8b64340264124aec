/*
 * Exercises the playlist manager IntentService through its save, load, expand and cancel intents.
 * Each test calls onHandleIntent directly on the test thread and then idles the main looper so
 * that local broadcasts are delivered. It then checks the recorded broadcasts, the static current
 * playlist, AudioService.playlist and the files written to app storage. Both playlists are static
 * and outlive a test, so setUp seeds one and clears the other every time.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are looked up as this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.getActionPrefix();

    private Application app;
    private List<Intent> broadcasts;
    private Audioplayer_1588424757_7fcb8e8c56_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset must come before record so the receiver is registered on a fresh
        // LocalBroadcastManager, not on one left over from an earlier test.
        StartedServices.reset();
        broadcasts = StartedServices.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        manager = Robolectric.buildService(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.class).create().get();
        // Seeds a one-track playlist with id pl-1 for save and expand to work on.
        Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl-1", "Mine")
                .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"mp3"}).toPlaylist());
        // Cleared so tests can tell whether the manager set it. Load and expand assert it becomes
        // the current playlist; a stale load asserts it stays null.
        AudioService.playlist = null;
    }

    /** Runs the intent as the manager's worker thread does; returns the last broadcast. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        // The list keeps growing across calls in one test, so this is the newest broadcast. With
        // none at all, get(-1) throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent action(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static void assertBroadcast(String kind, PlaylistStatus status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + kind, broadcast.getAction());
        // The status extra carries the enum constant's name, compared as a string.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist current() {
        return Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Intent saved = handle(action("SAVE", "saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved", saved.getStringExtra(EXTRA + "FILENAME"));
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // save must have landed.
        assertTrue(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {
        Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, handle(action("SAVE", "none")));
    }

    @Test
    public void loadBringsBackTheSavedPlaylist() {
        handle(action("SAVE", "mine"));
        // Clearing the current playlist ensures the values checked below come from the file, not
        // from memory.
        Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.createLoadIntent(app, "mine"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Mine", current().name);
        assertArrayEquals(new String[] {"a.mp3"}, current().files);
        assertArrayEquals(new String[] {"A"}, current().titles);
        assertArrayEquals(new String[] {"first"}, current().descriptions);
        assertArrayEquals(new String[] {"mp3"}, current().trackTypes);
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void aMissingUnnamedOrStalePlaylistIsNotLoaded() throws InterruptedException {
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle(action("LOAD", "absent")));
        // A missing file reports NOT_FOUND as a plain not-loaded result, while an empty name is
        // reported as a loading error.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, handle(action("LOAD", "")));

        handle(action("SAVE", "old"));
        // Sleeping 5 ms makes the saved file older than the 1 ms max age given next, so it is
        // judged stale.
        Thread.sleep(5);
        Intent load = action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle(load));
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() {
        Intent expand = action("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand).getAction());
        // With saving requested, two broadcasts arrive: PLAYLIST_EXPANDED first at index 0, then
        // PLAYLIST_SAVED as the last one.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The two resource tracks are appended after the seeded a.mp3.
        assertArrayEquals(new String[] {"a.mp3", "track_01.mp3", "track_02.mp3"}, current().files);
        assertArrayEquals(new String[] {"A", "Track 1", "Track 2"}, current().titles);
        assertSame(current(), AudioService.playlist);

        handle(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.createLoadIntent(app, "expanded"));
        // Loading the saved file back yields 1 seeded + 2 added = 3 track types, which shows the
        // expansion was written out.
        assertEquals(3, current().trackTypes.length);
    }

    @Test
    public void expandingWithNothingLoadedIsAnError() {
        Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(action("EXPAND", null)));
    }

    @Test
    public void aLoadOrExpansionAfterCancelIsCancelled() {
        handle(action("SAVE", "mine"));
        // Cancel is sent through onStartCommand with an arbitrary startId of 1, not through
        // onHandleIntent. The later load and expand then both report cancelled.
        manager.onStartCommand(new Intent(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, handle(action("LOAD", "mine")));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, handle(action("EXPAND", null)));
        // Three broadcasts in all: the save and the two cancellation errors, so cancel itself
        // broadcasts nothing.
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void statusIsReadFromWhatTheServiceSaved() {
        handle(action("SAVE", "mine"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.isBusy(app));

        app.getSharedPreferences(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.isExpanding(app));
        // An expanding status also counts as loading and busy.
        assertTrue(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.isBusy(app));
    }
}
