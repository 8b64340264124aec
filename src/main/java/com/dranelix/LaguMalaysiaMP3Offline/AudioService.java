/*
 * Keeps the playlist to play in one volatile static field, so a write from a loading thread is
 * seen by readers on any thread. Loading and expanding both replace it whole.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

/**
 * The player's side of the playlist hand-over: the PlaylistManager hands it each playlist it loads
 * or expands, and the last one handed over is the one to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
