package com.ixtenix.mtl.barakallah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem}s with a current track, a shuffle order and the shuffle / repeat
 * modes that decide which track comes next.
 * <br/>A playlist is known by its id and its name; the name is the path given to its
 * {@link PlaylistBuilder}, which is also the assets folder holding its asset tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the playlist moves on: a user request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public List<AudioItem> items;
    /** Indices of {@link #items} in the order they are played in SHUFFLE mode. */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Assets folder of the asset tracks. */
    public String folder;
    public String id;
    public String name;
    public PlaylistOrigin origin;
    public long createdAt;
    public int version;
    public String title;
    public String description;
    public String imageUrl;
    public boolean autoPlay;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the given loader read from its file.
     *
     * @param loader  a task whose {@link FileTask#load(Context, String)} succeeded
     * @param context the caller's context (nothing more is read from it)
     */
    public Playlist(FileTask loader, Context context) {
        Playlist p = loader.playlist;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playerState = p.playerState;
        folder = p.folder;
        id = p.id;
        name = p.name;
        origin = p.origin;
        createdAt = p.createdAt;
        version = p.version;
        title = p.title;
        description = p.description;
        imageUrl = p.imageUrl;
        autoPlay = p.autoPlay;
        currentIndex = p.currentIndex;
    }

    /**
     * Whether this screen's playlist is expandable, i.e. built and kept by the playlist manager
     * (bool resource {@code playlist_expandable}).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before two playlists are compared field by field. Those fields are plain values,
     * enums, lists of {@link AudioItem} (compared with equals) and the shuffle order, all
     * comparable as they are, so nothing needs to be prepared.
     */
    public static void prepareCompare() {
    }

    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    /** The item at the given index, or null for an index outside the list. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < getCount());
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the given index current; an index outside the list clears it (-1). */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return (currentIndex != -1) && (i == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at the given index, or null for an index outside the list. */
    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is no next
     * track (the current index is then unchanged). SEQUENTIAL follows the list, SHUFFLE follows
     * {@link #shuffleOrder}. With no current track the first one is next. ONE_TRACK keeps the
     * current track when it {@link AdvanceReason#COMPLETED completed}; only ALL_TRACKS wraps
     * from the last track to the first.
     */
    public int next(AdvanceReason reason) {
        if (getCount() == 0) {
            return -1;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the track before the current one and returns its index, or -1 when there is none
     * (the current index is then unchanged). Follows the same order as {@link #next}; only
     * ALL_TRACKS wraps from the first track to the last.
     */
    public int previous() {
        if (getCount() == 0) {
            return -1;
        }
        return step(-1);
    }

    /**
     * Makes a fresh random order of all indices of the list.
     */
    public void shuffle() {
        int count = getCount();
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when the other playlist has the same id and name (the same playlist, maybe another copy). */
    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equals(id, other.id) && ObjectUtils.equals(name, other.name);
    }

    /**
     * Moves the current index by delta positions in the play order (the list, or the shuffle
     * order in SHUFFLE mode).
     */
    private int step(int delta) {
        int count = getCount();
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        if (shuffled && ((shuffleOrder == null) || (shuffleOrder.size() != count))) {
            // The mode was switched on without an order for these items yet
            shuffle();
        }

        // Position of the current track in the play order; -1 when there is none
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        if (position == -1) {
            position = (delta > 0) ? -1 : count;
        }
        position += delta;
        if ((position < 0) || (position >= count)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = (position < 0) ? count - 1 : 0;
        }

        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Collects what a playlist is made of; {@link #build()} makes the playlist.
     * {@link #path} becomes the playlist's name and its assets folder.
     */
    public static class PlaylistBuilder {

        public enum Status { PENDING, RUNNING, CANCELLED, DONE }

        /** Name of the playlist and assets folder of its asset tracks. */
        public String path;
        public String id;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        /** Time the items were collected; becomes the playlist's createdAt. */
        public long timestamp;
        public volatile Status status = Status.PENDING;
        public String title;
        public String description;
        public String imageUrl;
        public boolean autoPlay;

        /**
         * A builder for a new playlist; the caller sets id and path.
         *
         * @param context the caller's context (nothing is read from it)
         */
        public PlaylistBuilder(Context context) {
        }

        /** A builder for the playlist with the given id and name (= path). */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.path = name;
        }

        /**
         * Makes one item per entry of the arrays (uri, title, description and the
         * {@link AudioItem.Type} name). Arrays of unequal length give no items. Stops early when
         * cancelled; otherwise sets the timestamp and DONE.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            items = null;
            if (status != Status.CANCELLED) {
                status = Status.RUNNING;
            }
            if ((files != null) && (titles != null) && (descriptions != null) && (types != null)) {
                if ((files.length == titles.length)
                        && (files.length == descriptions.length)
                        && (files.length == types.length)) {
                    items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0, count = files.length; i < count; ++i) {
                        if (status == Status.CANCELLED) {
                            break;
                        }
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                        items.add(itemBuilder.build());
                    }
                }
            }
            if (status != Status.CANCELLED) {
                timestamp = System.currentTimeMillis();
                status = Status.DONE;
            }
            return this;
        }

        /**
         * Makes the playlist: no current track, player state Stopped, and in SHUFFLE mode a fresh
         * shuffle order.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = path;
            p.folder = path;
            p.origin = origin;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = (items != null) ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
            p.shuffleOrder = new ArrayList<Integer>();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            p.createdAt = timestamp;
            p.title = title;
            p.description = description;
            p.imageUrl = imageUrl;
            p.autoPlay = autoPlay;
            return p;
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder.
     */
    public static class FileTask {

        public enum TaskStatus { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile TaskStatus status = TaskStatus.PENDING;
        /** Time the file was saved (after a load or a save). */
        public long timestamp;

        private Playlist playlist;

        /** A task for loading. */
        public FileTask() {
        }

        /** A task for saving the given playlist. */
        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == TaskStatus.CANCELLED;
        }

        /**
         * Reads the playlist from the given file. A file that cannot be understood sets
         * {@link TaskStatus#ERROR} and is not an exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            status = TaskStatus.RUNNING;
            String text;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                status = TaskStatus.ERROR;
                throw e;
            }

            Playlist p;
            long savedAt;
            try {
                JSONObject json = new JSONObject(text);
                savedAt = json.getLong("savedAt");
                p = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                status = TaskStatus.ERROR;
                return;
            }
            if (isCancelled()) {
                return;
            }
            playlist = p;
            timestamp = savedAt;
            status = TaskStatus.DONE;
        }

        /**
         * Writes the playlist given to the constructor to the given file, with the time of saving
         * as {@link #timestamp}.
         */
        public void save(Context context, String filename) throws IOException {
            status = TaskStatus.RUNNING;
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", now);
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                status = TaskStatus.ERROR;
                throw new IOException(e);
            }
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(data);
            } catch (IOException e) {
                status = TaskStatus.ERROR;
                throw e;
            }
            timestamp = now;
            status = TaskStatus.DONE;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", orNull(p.id));
            json.put("name", orNull(p.name));
            json.put("folder", orNull(p.folder));
            json.put("origin", orNull(p.origin));
            json.put("createdAt", p.createdAt);
            json.put("version", p.version);
            json.put("title", orNull(p.title));
            json.put("description", orNull(p.description));
            json.put("imageUrl", orNull(p.imageUrl));
            json.put("autoPlay", p.autoPlay);
            json.put("shuffleMode", orNull(p.shuffleMode));
            json.put("repeatMode", orNull(p.repeatMode));
            json.put("playerState", orNull(p.playerState));
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null) {
                for (Integer i : p.shuffleOrder) {
                    order.put(i.intValue());
                }
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            if (p.items != null) {
                for (AudioItem item : p.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", orNull(item.uri));
                    itemJson.put("title", orNull(item.title));
                    itemJson.put("description", orNull(item.description));
                    itemJson.put("album", orNull(item.album));
                    itemJson.put("artist", orNull(item.artist));
                    itemJson.put("year", orNull(item.year));
                    itemJson.put("type", orNull(item.type));
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = getString(json, "id");
            p.name = getString(json, "name");
            p.folder = getString(json, "folder");
            String origin = getString(json, "origin");
            p.origin = (origin != null) ? PlaylistOrigin.valueOf(origin) : null;
            p.createdAt = json.getLong("createdAt");
            p.version = json.getInt("version");
            p.title = getString(json, "title");
            p.description = getString(json, "description");
            p.imageUrl = getString(json, "imageUrl");
            p.autoPlay = json.getBoolean("autoPlay");
            String shuffleMode = getString(json, "shuffleMode");
            p.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : null;
            String repeatMode = getString(json, "repeatMode");
            p.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : null;
            String playerState = getString(json, "playerState");
            p.playerState = (playerState != null)
                    ? AudioService.PlaybackState.valueOf(playerState) : AudioService.PlaybackState.Stopped;

            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = getString(itemJson, "uri");
                builder.title = getString(itemJson, "title");
                builder.description = getString(itemJson, "description");
                builder.album = getString(itemJson, "album");
                builder.artist = getString(itemJson, "artist");
                builder.year = getString(itemJson, "year");
                String type = getString(itemJson, "type");
                builder.type = (type != null) ? AudioItem.Type.valueOf(type) : null;
                p.items.add(builder.build());
            }

            JSONArray order = json.getJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<Integer>(order.length());
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }

            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /** The value to store: the text (enum name) or JSON null. */
        private static Object orNull(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return (value instanceof Enum) ? ((Enum<?>) value).name() : value;
        }

        /** The text stored under the key, or null for JSON null. */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
