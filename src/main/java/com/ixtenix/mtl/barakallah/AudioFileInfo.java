package com.ixtenix.mtl.barakallah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file, read with {@link MediaMetadataRetriever}. A field is null when the
 * file does not carry it; a file that can't be read gives an info with every field null.
 */
public class AudioFileInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String date;

    /**
     * An info without any field, for a file that could not be read.
     */
    AudioFileInfo() {
        title = null;
        artist = null;
        album = null;
        date = null;
    }

    /**
     * Reads the tags of the data source the retriever has been given.
     */
    AudioFileInfo(MediaMetadataRetriever retriever) {
        // Each extractMetadata call gives null when the file lacks that tag.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year tag reads best in the dialog's "Year" row; the full date is the fallback.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        date = year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    /**
     * Frees the retriever's native resources once the tags are read (or the source was refused).
     */
    static void release(MediaMetadataRetriever retriever) {
        // Caught because release is declared to throw IOException.
        try {
            retriever.release();
        } catch (IOException ex) {
            // Nothing is left to free
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDate() {
        return date;
    }

    /**
     * MediaMetadataRetriever has no comment or description key, so a file never gives one here and
     * the screen shows the playlist's description instead.
     */
    public String getDescription() {
        return null;
    }
}
