package com.ixtenix.mtl.barakallah;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a {@link Playlist}. The uri is a plain file name in the playlist's assets folder,
 * a local path or an http(s) URL. Parcelable, so it can be kept in the instance state and sent
 * in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The track-types resource array stores these names.
     */
    public enum Type {
        /** A finite track: an asset, a local file or a file at an http(s) URL. */
        FILE,
        /** A live stream (for example a Shoutcast station). */
        LIVE_STREAM;

        /** True only for a live stream. */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Collects the fields of an item; {@link #build()} makes the item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type = Type.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.year = year;
            item.type = type;
            return item;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // The fields are read in the exact order writeToParcel writes them; the two must
            // change together.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // A null type was written as null and stays null; any other name must be a Type
            // constant, or valueOf throws.
            item.type = (typeName != null) ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    private AudioItem() {
    }

    /**
     * An item with no uri and no title, used where "no item" must not match any track.
     */
    public static AudioItem empty() {
        // Its uri is null, so same() matches it only with itself.
        return new Builder().build();
    }

    /**
     * True when both are the same track: the same object, or URIs that are equal after
     * {@link #normalizeUri(String)} without regard to case. An item without uri matches only
     * itself.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if ((a == null) || (b == null) || (a.uri == null) || (b.uri == null)) {
            return false;
        }
        // Only the URIs count here, unlike equals, which compares every field exactly.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Brings a URI to one form for comparing: surrounding blanks removed, %-escapes decoded and
     * a trailing slash dropped, so "http://host/a%20b.mp3" and "http://host/a b.mp3 " match.
     */
    public static String normalizeUri(String uri) {
        // Trimming comes before decoding, so "a.mp3%20" becomes "a.mp3 " and keeps its decoded
        // blank.
        String normalized = Uri.decode(uri.trim());
        if ((normalized.length() > 1) && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True for an http:// or https:// uri. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a plain file name (no scheme, not an absolute path): the file lives in the
     * playlist's assets folder.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && (uri.indexOf(':') < 0) && !uri.startsWith("/");
    }

    /** True for a remote file that can be downloaded into the cache (not a live stream). */
    public boolean isCacheable() {
        return isRemote() && !type.isLive();
    }

    /**
     * Stricter than same(): two items for the same track with a different title are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri)
                && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description)
                && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals; both must change together.
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString((type != null) ? type.name() : null);
    }
}
