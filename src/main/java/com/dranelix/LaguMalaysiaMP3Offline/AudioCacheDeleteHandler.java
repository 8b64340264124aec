/*
 * Receives the outcome of a file deletion, holding a service and path that it never reads.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

final class AudioCacheDeleteHandler implements FileDeleteTask.DeleteCompleteListener {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteHandler(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * Success and failure are treated alike, and this handler reports neither.
     */
    @Override
    public void onDeleteComplete(boolean success) {
        // Do nothing
    }
}
