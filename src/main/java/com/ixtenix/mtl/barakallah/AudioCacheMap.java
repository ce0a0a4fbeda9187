package com.ixtenix.mtl.barakallah;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's source URI. It holds at most
 * {@code capacity} entries: adding one more drops the least recently used entry and deletes its
 * cached file, which the delete listener hears of. All methods may be called from any thread.
 */
public class AudioCacheMap {
    /**
     * Hears the result of deleting the file of an entry dropped for room.
     */
    public interface DeleteListener {
        void onDeleted(String sourceUri, String currentFilePath, boolean success);
    }

    /** A map that keeps nothing (capacity 0); it stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the cached files, below the external storage root. */
    private static final String CACHE_FOLDER = "Android/data/com.ixtenix.mtl.barakallah/cache/audio";

    /** Told of each setStatus / setProgressAndStatus call; may be null. */
    public volatile TrackLoader.StatusListener statusListener;
    /** Told when the file of a dropped entry was deleted; may be null. */
    public volatile DeleteListener deleteListener;

    /** Access order, so the eldest entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true turns on access order: get and put move an entry to the end,
        // while containsKey and iteration leave the order alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, with the map's lock held. With capacity 0 the new entry is
                // itself the eldest and is dropped at once, so EMPTY never keeps anything.
                if (size() > capacity) {
                    // The file is deleted on a background task; the listener hears of it later,
                    // after the entry is already gone.
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String sourceUri, CacheItem item) {
        final String path = item.fileName;
        // An entry not marked cached, or without a path, is dropped without touching the disk.
        if (item.cached && path.length() > 0) {
            new DeleteFileTask(new DeleteFileTask.Listener() {
                @Override
                public void onDeleted(boolean success) {
                    // Read once into a local, so a listener cleared meanwhile is never called as
                    // null.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(sourceUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The entry for the URI, made (state NONE) when there is none. Call with the lock held. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // Adding counts as a use and may push out the least recently used entry.
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Copies every entry of the other map into this one. The other map's entries are the newer
     * ones, so they replace entries of the same URI.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map's lock is let go before this one's is taken, so two maps merging into each
        // other cannot deadlock. The copy keeps the other's order, least recently used first.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The entry objects are shared with the other map, not copied. Each put may drop this
            // map's eldest entry and delete its file.
            items.putAll(entries);
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        // containsKey does not count as a use, unlike the getters below.
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    /** Path of the cached file, or "" when none was made for the URI. */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).fileName = path;
    }

    /**
     * A path in the cache folder for the URI: its last path segment (for the file type), made
     * safe for a file name, after the URI's hash so that equal names of different URIs differ.
     * The same URI always gets the same path.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /** The cache folder on external storage (not made here). */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /** State of the URI's entry, NONE when there is no entry. */
    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The listener is called after the lock is let go, so it never runs while the map is locked.
     */
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            item(fromUri).state = state;
        }
        notifyStatus(fromUri, state);
    }

    /** Saves the playback position (milliseconds) of the track. */
    public synchronized void setProgress(String fromUri, int position) {
        item(fromUri).position = position;
    }

    public void setProgressAndStatus(String fromUri, int position, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(fromUri);
            item.position = position;
            item.state = state;
        }
        notifyStatus(fromUri, state);
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState state) {
        TrackLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /** The URI's entry itself, or an empty item when there is none. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The live entry, not a copy: changing it changes the map without its lock. The item for a
        // missing URI is not put into the map.
        return item != null ? item : CacheItem.empty();
    }

    /** File name (without folder) of the URI's cached file, "" when it has none. */
    public String getName(String fromUri) {
        // A missing entry gives "" here too, as new File("") has an empty name.
        return new File(getPath(fromUri)).getName();
    }

    /**
     * Writes the entries, least recently used first, as JSON to the file in the app's files
     * folder: {"items":[{"uri","cached","fileName","state","position"}, ...]}.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            // Iterating does not reorder, so the file lists entries least recently used first and
            // load brings that order back.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("uri", entry.getKey());
                json.put("cached", item.cached);
                json.put("fileName", item.fileName);
                json.put("state", item.state.name());
                json.put("position", item.position);
                array.put(json);
            }
        }
        // The text is built and written after the lock is let go, so disk work does not block the
        // map.
        String text = new JSONObject().put("items", array).toString();
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by {@link #save} into a new map of the default capacity, without
     * listeners. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8 to match save; a file without "items" throws JSONException.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // A file with more entries than the default capacity loses its least recently used ones
        // while loading, and their cached files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.cached = json.getBoolean("cached");
            item.fileName = json.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.position = json.getInt("position");
            // No lock is needed: the new map is not yet visible to any other thread.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }
}
