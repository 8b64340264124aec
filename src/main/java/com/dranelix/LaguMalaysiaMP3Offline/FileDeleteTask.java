/*
 * Runs on an AsyncTask: doInBackground deletes every path it is given and combines the results,
 * and onPostExecute passes that combined result to the listener, which may be null.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether every
 * file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCompleteListener {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCompleteListener listener;

    FileDeleteTask(DeleteCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted, and deletion goes on after a
            // failure. For example, paths a (deleted) and b (still present) give false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteComplete(success);
        }
    }
}
