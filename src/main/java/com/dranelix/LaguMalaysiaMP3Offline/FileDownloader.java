/*
 * Streams an HTTP response into a file on the IntentService worker thread, one intent after
 * another. onHandleIntent rejects non-2xx answers and refused content types before writing
 * anything. It then copies in 8 KiB chunks while sending throttled progress, and ends by sending
 * DOWNLOADED, or by deleting the partial file and sending CANCELLED or ERROR. The broadcast
 * helpers add the start extras, so receivers can tell which request a report belongs to.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one intent at a time, asking for ACCEPT_HEADER and
 * refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. Tells how it goes by local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the extras it was
 * started with. A download still running when the service is destroyed is cancelled.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by onDestroy on the main thread and checked before each read, so a cancel takes effect
     * once the current read returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; the Accept header must be set before
            // getResponseCode sends the request.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 206 / 100 = 2 passes, 404 / 100 = 4
            // fails. Nothing has been written to the target at this point.
            if (code / 100 != 2) {
                send(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html"
            // before the lookup, so the list must hold lowercase types without parameters.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                send(intent, "ERROR", "Unacceptable type " + type);
                return;
            }
            // This is -1 when the server sends no length, and receivers then get TOTAL_BYTES -1.
            long total = connection.getContentLength();
            long progress = 0;
            send(intent, "DOWNLOADING", null);
            // FileOutputStream creates or truncates the target, so an earlier file at that path is
            // replaced.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long lastProgressTime = System.currentTimeMillis();
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most four progress broadcasts a second
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        // The clock restarts after each broadcast. With reads every 100 ms,
                        // progress goes out at 300, 600 and so on.
                        lastProgressTime = System.currentTimeMillis();
                        sendProgress(intent, progress, total);
                    }
                }
            }
            if (cancelled) {
                // The partial file is deleted after both streams have closed, so no half-written
                // download is left behind.
                target.delete();
                send(intent, "CANCELLED", null);
                return;
            }
            // A final progress report always comes before DOWNLOADED, so receivers see the full
            // count even when the last chunk fell inside the 250 ms window.
            sendProgress(intent, progress, total);
            send(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // This also covers failures before any byte arrives, such as a malformed url or a
            // refused connection; deleting a target that was never created just returns false.
            target.delete();
            send(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, the early returns included.
                connection.disconnect();
            }
        }
    }

    /**
     * Counts are sent as longs, so downloads past 2 GiB report correctly.
     */
    private void sendProgress(Intent intent, long progress, long total) {
        Intent broadcast = broadcast(intent, "PROGRESS");
        broadcast.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void send(Intent intent, String event, String errorMessage) {
        Intent broadcast = broadcast(intent, event);
        if (errorMessage != null) {
            broadcast.putExtra("com.dranelix.LaguMalaysiaMP3Offline.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static Intent broadcast(Intent intent, String event) {
        // The action is the class prefix plus the event, for example ending in broadcast.PROGRESS.
        Intent broadcast = new Intent("com.dranelix.LaguMalaysiaMP3Offline.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        return broadcast;
    }
}
