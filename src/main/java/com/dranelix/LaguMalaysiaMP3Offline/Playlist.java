/*
 * Models a playlist as parallel string arrays and offers two helpers that build one. PlaylistStore
 * saves or loads a playlist file under a volatile state that a caller can cancel, and
 * PlaylistExpander appends tracks in batches. Both feed the Playlist constructor, which takes
 * their arrays by reference. Index i of files, titles, descriptions and trackTypes describes the
 * same track; no array lengths are checked.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its id, its name and, index by index, each track's file, title, description and type.
 */
public class Playlist {
    String id;
    String name;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * The playlist that store holds; context is the caller's, and nothing of it is kept.
     */
    Playlist(PlaylistStore store, Context context) {
        // The arrays are shared with store, not copied.
        id = store.id;
        name = store.name;
        files = store.files;
        titles = store.titles;
        descriptions = store.descriptions;
        trackTypes = store.trackTypes;
    }

    /**
     * Saves a playlist to, or loads one from, a private file of the app, with the time it was
     * saved. Setting state to CANCELLED from another thread stops a load.
     */
    static class PlaylistStore {
        enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Crosses threads: a caller sets CANCELLED from another thread while load runs.
         */
        volatile StoreState state = StoreState.PENDING;
        /**
         * Milliseconds since the epoch from System.currentTimeMillis at save time; zero until a
         * load or save sets it.
         */
        long timestamp;
        String id = "";
        String name = "";
        String[] files = {};
        String[] titles = {};
        String[] descriptions = {};
        String[] trackTypes = {};

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * CANCELLED sticks here: once set, end leaves it, so a cancelled load never reports
         * RUNNING, DONE or FAILED.
         */
        private void end(StoreState endState) {
            if (!isCancelled()) {
                state = endState;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when no such file was saved.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before load begins stays CANCELLED, yet the file is still read.
            end(StoreState.RUNNING);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Read in the order save writes: timestamp, id, name, then the four arrays.
                long savedTime = in.readLong();
                String savedId = in.readUTF();
                String savedName = in.readUTF();
                String[] savedFiles = readArray(in);
                String[] savedTitles = readArray(in);
                String[] savedDescriptions = readArray(in);
                String[] savedTypes = readArray(in);
                // Everything is read into locals first, so a cancel leaves the fields as they were
                // rather than half updated; this return also skips end(DONE).
                if (isCancelled()) {
                    return;
                }
                timestamp = savedTime;
                id = savedId;
                name = savedName;
                files = savedFiles;
                titles = savedTitles;
                descriptions = savedDescriptions;
                trackTypes = savedTypes;
            } catch (IOException e) {
                // This includes FileNotFoundException from openFileInput and EOFException for a
                // truncated file.
                end(StoreState.FAILED);
                throw e;
            }
            end(StoreState.DONE);
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save starts regardless of the state, replacing any CANCELLED.
            state = StoreState.RUNNING;
            // Set before the write, so the field holds the new time even when the write fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(name);
                writeArray(out, files);
                writeArray(out, titles);
                writeArray(out, descriptions);
                writeArray(out, trackTypes);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.DONE;
        }

        private static String[] readArray(DataInputStream in) throws IOException {
            // Each array is an int count followed by that many UTF strings; a count of 0 gives an
            // empty array.
            String[] array = new String[in.readInt()];
            for (int i = 0; i < array.length; i++) {
                array[i] = in.readUTF();
            }
            return array;
        }

        private static void writeArray(DataOutputStream out, String[] array) throws IOException {
            out.writeInt(array.length);
            for (String item : array) {
                out.writeUTF(item);
            }
        }
    }

    /**
     * Builds a longer playlist: expand adds tracks after those the expander holds. cancel(), from
     * any thread, stops an expansion that has not ended.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Volatile, so a cancel from another thread is seen by expand.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final String name;
        String[] files = {};
        String[] titles = {};
        String[] descriptions = {};
        String[] trackTypes = {};

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTypes) {
            // A cancelled expander ignores further batches and returns itself unchanged, so
            // chained calls still work.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Each batch builds new arrays: 3 files plus 2 more give a new array of 5, with the
            // new files at indexes 3 and 4. Playlists made earlier keep the old arrays.
            files = concat(files, moreFiles);
            titles = concat(titles, moreTitles);
            descriptions = concat(descriptions, moreDescriptions);
            trackTypes = concat(trackTypes, moreTypes);
            // A cancel that arrives during the concatenation leaves the state CANCELLED, although
            // the tracks were already added.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        Playlist toPlaylist() {
            PlaylistStore store = new PlaylistStore();
            store.id = id;
            store.name = name;
            store.files = files;
            store.titles = titles;
            store.descriptions = descriptions;
            store.trackTypes = trackTypes;
            // The Playlist shares the current arrays, and a later expand replaces rather than
            // changes them, so it leaves this playlist as it is. The constructor does not use the
            // context, so passing null is allowed.
            return new Playlist(store, null);
        }

        private static String[] concat(String[] first, String[] second) {
            // copyOf pads with nulls up to the combined length, and arraycopy then fills those
            // slots from second.
            String[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }
    }
}
