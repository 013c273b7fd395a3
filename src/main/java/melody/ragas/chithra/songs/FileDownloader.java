/*
 * Serves download requests one at a time on the IntentService worker thread. An existing target
 * without OVERWRITE is reported DOWNLOADED at once. Otherwise the HTTP status and content type are
 * checked, DOWNLOADING is sent, and the body is copied in 8192-byte chunks with a PROGRESS
 * broadcast after each. Stopping the service raises the cancelled flag, which the copy loop checks
 * before every read.
 */
package melody.ragas.chithra.songs;

import android.app.IntentService;
import android.app.PendingIntent;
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
 * Fetches one url over HTTP per request into the file TO_PATH, broadcasting DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED. A failed or cancelled transfer leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "melody.ragas.chithra.songs.extra.";
    private static final String BROADCAST_PREFIX = "melody.ragas.chithra.songs.FileDownloader.broadcast.";
    /**
     * Set by onDestroy on the main thread, read by the transfer on the worker thread.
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
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Skips the network entirely, so no DOWNLOADING or PROGRESS broadcast precedes this
        // DOWNLOADED.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends in ERROR with a message such as "HTTP 404 Not
            // Found", before the target file is opened.
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=UTF-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // The type is lowercased before the lookup, so entries in UNACCEPTABLE_MIME_TYPES only
            // match when written in lowercase.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case.
            long total = Math.max(connection.getContentLength(), 0);
            send(result(intent, "DOWNLOADING"));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    // Cumulative: after three reads of 8192 bytes each, PROGRESS_BYTES is 24576.
                    progress += count;
                    Intent progressIntent = result(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    send(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partly written file is removed before CANCELLED is sent.
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                sendDownloaded(intent);
            }
        } catch (IOException e) {
            // Also reached when opening the connection or reading the response fails, so with
            // OVERWRITE set an earlier file at TO_PATH is deleted too.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A broadcast that carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
     */
    private Intent result(Intent request, String name) {
        // The action is the broadcast prefix followed by the event name, for example PROGRESS,
        // with the default category.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            // Request extras that are absent are copied as null, so receivers can still read all
            // three names.
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void sendDownloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        // Used both when the download is skipped and after a finished transfer, so the autoplay
        // settings reach receivers either way.
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
