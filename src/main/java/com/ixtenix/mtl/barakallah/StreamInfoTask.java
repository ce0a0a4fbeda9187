package com.ixtenix.mtl.barakallah;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its statistics page "7.html", on the stream URL's
 * scheme, host and port. Executed with the one stream URL; answers {@link ShoutcastStats#empty()}
 * when the server can't be reached or its answer is not a statistics line.
 */
public class StreamInfoTask extends BackgroundTask<String, ShoutcastStats> {
    /**
     * The page is one short line; reading stops here should the server send the stream instead.
     */
    private static final int MAX_BODY_BYTES = 8192;
    private final IServerInfoEvents listener;

    /**
     * Called on the main thread with the statistics (never null).
     */
    public interface IServerInfoEvents {
        void onCompleted(ShoutcastStats stats);
    }

    public StreamInfoTask(IServerInfoEvents listener) {
        this.listener = listener;
    }

    /**
     * Every path returns a value, so the listener never gets null.
     */
    @Override
    protected ShoutcastStats doInBackground(String... params) {
        Uri streamUri = Uri.parse(params[0]);
        HttpURLConnection connection = null;
        try {
            // A URL without a port gets its scheme's default (80 for http)
            URL statsUrl = new URL(streamUri.getScheme(), streamUri.getHost(), streamUri.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast servers send their pages to browsers; other agents get the audio stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 gives the empty instance without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastStats.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The limit is checked before each read, so the body can grow past it by less than
                // one buffer: at most 8191 + 4096 = 12287 bytes.
                while (body.size() < MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // A character cut in two at the limit becomes a replacement character rather than
                // an exception.
                return ShoutcastStats.parse(body.toString("UTF-8"));
            }
        } catch (IOException ex) {
            // MalformedURLException is an IOException too, so a stream URL with a scheme java.net
            // can't handle also ends here.
            return ShoutcastStats.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, the early return for a non-200 status included.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        // This is the only place the listener is called.
        listener.onCompleted(stats);
    }
}
