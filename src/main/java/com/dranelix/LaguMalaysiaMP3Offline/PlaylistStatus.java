/*
 * Names the phases of loading, expanding and saving a playlist, each with an in-progress state and
 * its end states; UNKNOWN stands apart from them.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

/**
 * What the PlaylistManager is doing, or how its last action ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
