package com.ixtenix.mtl.barakallah;

/**
 * Listener of {@link AssetInfoTask} and {@link FileInfoTask}, called on the main thread when the
 * tags have been read.
 */
public interface IFileInfoEvents {
    /**
     * @param item the playlist item, or null when the task was not given one (the tasks are built
     *             with the listener alone)
     * @param info the tags that were read; never null, its fields are null when the file had none
     *             or could not be read
     */
    void onCompleted(AudioItem item, AudioFileInfo info);
}
