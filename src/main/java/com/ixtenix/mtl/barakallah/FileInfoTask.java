package com.ixtenix.mtl.barakallah;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a track given by URI: an http(s) URL (read over the network with request
 * headers), a file:// URI or a plain file path. Executed with the one URI.
 */
public class FileInfoTask extends BackgroundTask<String, AudioFileInfo> {
    private final IFileInfoEvents listener;

    public FileInfoTask(IFileInfoEvents listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                Map<String, String> headers = new HashMap<>();
                // Headers can be given only on the network branch.
                headers.put("User-Agent", "Mozilla/5.0");
                retriever.setDataSource(uri, headers);
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return new AudioFileInfo(retriever);
        } catch (RuntimeException ex) {
            // Missing, unreachable or not audio: an info without fields still opens the dialog
            return new AudioFileInfo();
        } finally {
            // Runs on success and on failure alike.
            AudioFileInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        // item is always null, because the task holds no playlist item.
        listener.onCompleted(null, info);
    }
}
