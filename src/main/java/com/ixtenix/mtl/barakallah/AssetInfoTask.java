package com.ixtenix.mtl.barakallah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, through the asset's file descriptor
 * (the asset lies inside the APK at an offset, with a length). Executed with the one
 * AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, AudioFileInfo> {
    private final IFileInfoEvents listener;

    public AssetInfoTask(IFileInfoEvents listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; executing with none throws.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's bytes inside the APK file that the
            // descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new AudioFileInfo(retriever);
        } catch (RuntimeException ex) {
            // Not a file the retriever can read: an info without fields still opens the dialog
            return new AudioFileInfo();
        } finally {
            // Done in finally, so the retriever is freed and the descriptor closed on success and
            // on failure alike.
            AudioFileInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException ex) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        listener.onCompleted(null, info);
    }
}
