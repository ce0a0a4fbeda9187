package com.ixtenix.mtl.barakallah;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the extras of
 * the request (source, target, cache file name, autoplay and its PendingIntent):
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). The data goes to TO_PATH + ".part" first and is renamed when complete, so a
 * file at TO_PATH is always whole; a failed or cancelled download leaves no file.
 * <p>
 * action.CANCEL (FROM_URI, TIMESTAMP) is taken in onStartCommand, not queued behind the running
 * download: it cancels the requests for that URI made at or before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.ixtenix.mtl.barakallah.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ixtenix.mtl.barakallah.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ixtenix.mtl.barakallah.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixtenix.mtl.barakallah.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.ixtenix.mtl.barakallah.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixtenix.mtl.barakallah.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.ixtenix.mtl.barakallah.extra.TIMESTAMP";

    /** Milliseconds between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 500;

    /** Source URI -> TIMESTAMP of its latest cancel request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while a download may be running
        // on the worker thread. That is why cancelTimes is a concurrent map, which the worker
        // polls between reads.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel of the same URI replaces the earlier time. A missing TIMESTAMP gives
            // 0, which cancels only requests stamped 0.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel is still queued, as a no-op, so the service stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Uses >=, so a cancel at 1000 stops requests stamped 1000 or 999 but not one stamped
        // 1001.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Already recorded in onStartCommand, so there is nothing to do here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(toPath);

        // Checked before connecting, so a request cancelled while it waited in the queue never
        // touches the network.
        if (isCancelled(fromUri, timestamp)) {
            send(echo(BROADCAST_CANCELLED, intent));
            return;
        }
        // Without OVERWRITE a finished earlier download of this target is kept as it is.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(echo(BROADCAST_DOWNLOADED, intent));
            return;
        }
        send(echo(BROADCAST_DOWNLOADING, intent));

        // The download is written here first and renamed to toPath only when complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // Stays ERROR unless a later step sets DOWNLOADED or CANCELLED.
        String result = BROADCAST_ERROR;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Parameters are cut off and the type is lowercased, so the unacceptable list must
            // hold bare lowercase types such as "text/html".
            String mimeType = mimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only 200 counts as success; any other code, including 206, becomes ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType + ": " + fromUri;
            } else {
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // Starting at 0 makes the first chunk broadcast PROGRESS at once.
                long lastProgressTime = 0;
                boolean cancelled = false;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked once per read of up to 8192 bytes. A read that blocks on the
                        // network delays the cancel until it returns.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The rename comes only after both streams are closed in the finally above.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else if (partFile.renameTo(file)) {
                    // One last PROGRESS with the full count, because the throttle may have skipped
                    // the final chunks.
                    broadcastProgress(intent, progressBytes, totalBytes);
                    result = BROADCAST_DOWNLOADED;
                } else {
                    errorMessage = "Unable to write " + toPath;
                }
            }
        } catch (IOException e) {
            // A read failure after a cancel is reported as CANCELLED, not ERROR.
            if (isCancelled(fromUri, timestamp)) {
                result = BROADCAST_CANCELLED;
            } else {
                errorMessage = e.toString();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path. After a successful rename no .part file remains; otherwise this
            // removes the partial data.
            partFile.delete();
        }

        Intent broadcast = echo(result, intent);
        if (errorMessage != null) {
            // errorMessage is set only on paths where result stays ERROR.
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        send(broadcast);
    }

    /** "text/html; charset=utf-8" -> "text/html"; "" when there is no content type. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Locale.US keeps the lowercasing independent of the device language.
        return contentType.trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = echo(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        send(intent);
    }

    /** A broadcast with the action and all extras of the request (the receivers want DEFAULT). */
    static Intent echo(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent matches only filters that list all of its categories, so the receivers'
        // filters must name DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can tell which download the broadcast
        // belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
