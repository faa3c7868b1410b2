/*
 * Streams an HTTP response to a local file on the IntentService worker thread, checking status
 * code and content type before writing. One intent yields DOWNLOADING, then one PROGRESS per chunk
 * read, then DOWNLOADED or ERROR, all under the same prefix, so a receiver matches them to a
 * request by the start intent's extras.
 */
package com.Evvotix.dedeenklash;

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

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and answers with the broadcasts that
 * AudioCacheService.FileDownloaderReceiver handles. Each broadcast carries the start intent's
 * extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.example.dedeenklash.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        File file = new File(intent.getStringExtra("com.example.dedeenklash.extra.TO_PATH"));

        // Sent before connecting, so even a request that fails at once gets DOWNLOADING followed
        // by ERROR.
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;

        try {
            // A url whose connection is not an HttpURLConnection fails this cast with a
            // RuntimeException, which the catch below turns into ERROR.
            connection = (HttpURLConnection)new URL(
                    intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI")).openConnection();

            String accept = intent.getStringExtra("com.example.dedeenklash.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Any 2xx passes: 204 / 100 is 2, while 304 / 100 is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable
                    = intent.getStringArrayListExtra("com.example.dedeenklash.extra.UNACCEPTABLE_MIME_TYPES");

            // Compared on the bare lowercased media type: audio/MPEG; charset=x becomes
            // audio/mpeg, so the list entries must be lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {

                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {

                byte[] buffer = new byte[8192];

                for (int count; (count = in.read(buffer)) >= 0; ) {

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    Intent progress = new Intent();
                    progress.putExtra("com.example.dedeenklash.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.example.dedeenklash.extra.TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", progress.putExtras(intent));
                }
            }

            broadcast("DOWNLOADED", intent);
        }
        catch (IOException | RuntimeException e) {

            // No partial file is left behind.
            file.delete();

            Intent error = new Intent().putExtras(intent);
            // Put after the copied extras, so this message replaces any extra of the same name.
            error.putExtra("com.example.dedeenklash.extra.ERROR_MESSAGE", e.toString());
            broadcast("ERROR", error);
        }
        finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent extras) {

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + action).putExtras(extras);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
