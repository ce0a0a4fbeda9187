package com.ixtenix.mtl.barakallah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load/save/expand requests on
 * {@link Playlist}s in a background thread.
 * All processing is done in {@link #onHandleIntent(Intent)}.
 */
public class Audio619889_PlaylistManager extends IntentService {
    /**
     * Prefix for broadcast actions.
     */
    private final static String ACTION_PREFIX =
            "com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.";

    private volatile Playlist.FileTask loader;
    private volatile Playlist.PlaylistBuilder expander;

    /** Status of the last executed method. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /** Playlist being managed for loading, saving or expanding. */
    private static volatile Playlist sharedPlaylist;

    /** Helper class for broadcasting messages. */
    private LocalBroadcastManager broadcastManager;

    //<editor-fold defaultstate="collapsed" desc="Constants">
    private final static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private final static String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private final static String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    //<editor-fold defaultstate="collapsed" desc="PLAYLIST_NOT_LOADED">
    /** Notifies that playlist loading failed. */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Provides the name of the status of this service. */
    public static final String BROADCAST_PARAM_STATUS =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.STATUS";

    /** Provides the name of the playlist file. */
    public static final String BROADCAST_PARAM_FILENAME =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILENAME";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PLAYLIST_LOADED / PLAYLIST_SAVED / PLAYLIST_EXPANDED">
    /** Notifies that a playlist was loaded. */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Notifies that a playlist was saved. */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Notifies that a playlist was expanded. */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Unique id of a playlist. */
    public static final String BROADCAST_PARAM_PLAYLIST_ID =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.PLAYLIST_ID";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ERROR">
    /** Notifies that an error occurred. */
    public static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Extras">
    /** Number of milliseconds after which the playlist is considered stale. */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Default time in milliseconds after which the playlist is considered stale. */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    /** Resource id of the string array containing the files of the tracks to expand. */
    private final static String EXTRA_FILES_RES_ID =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of the string array containing the titles of the tracks to expand. */
    private final static String EXTRA_TITLES_RES_ID =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id of the string array containing the descriptions of the tracks to expand.
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the string array containing the media types of the tracks to expand.
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates whether the playlist should be saved after expanding or not.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixtenix.mtl.barakallah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    //</editor-fold>
    //</editor-fold>

    public Audio619889_PlaylistManager() {
        super("Audio619889_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a {@link Playlist} from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio619889_PlaylistManager.class);
        i.putExtra(BROADCAST_PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Handles requests on playlists in a background thread.
     *
     * @param intent the Intent with the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //<editor-fold defaultstate="collapsed" desc="ACTION_LOAD">
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(BROADCAST_PARAM_FILENAME);
                // Without the extra, loads fall back to a 24 hour staleness limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                //Filename was not passed through the intent.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAgeMillis);

                // The cancel check runs after loading so that a cancel arriving mid-load wins over
                // a successful result; the expander is checked too because the cancel action flags
                // both tasks at once.
                if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (p != null) {
                    broadcastPlaylistLoaded(filename, p);
                }
                else {
                    // Reached when loading returned null without cancellation: NOT_FOUND, STALE
                    // or ERROR_LOADING (also for a file the loader could not understand). The
                    // status extra lets receivers tell these cases apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(BROADCAST_PARAM_STATUS, status.name());
                    broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="ACTION_EXPAND">
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once into a local so that a concurrent
                // setSharedPlaylist call cannot swap it halfway through the expansion.
                Playlist oldPl = sharedPlaylist;

                if (oldPl != null) {
                    String playlistId = oldPl.id;
                    // Resource ids default to 0 when missing; getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(BROADCAST_PARAM_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename; a null
                    // filename still passes this test and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveOnExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist p = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    }
                    else if (oldPl != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(oldPl.id, oldPl.name);

                            if (expander != null) {
                                String[] resFiles = res.getStringArray(files);
                                String[] resTitles = res.getStringArray(titles);
                                String[] resDescriptions = res.getStringArray(descriptions);
                                String[] resMediaTypes = res.getStringArray(types);

                                // Metadata is copied from the old playlist so the expanded one
                                // keeps the same id, name, title, description, image and auto-play
                                // setting.
                                expander.title = oldPl.title;
                                expander.description = oldPl.description;
                                expander.imageUrl = oldPl.imageUrl;
                                expander.autoPlay = oldPl.autoPlay;
                                p = expander.
                                        addTracks(resFiles, resTitles, resDescriptions, resMediaTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel that came while the new builder ran is reported here.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist is passed here; sharedPlaylist is replaced with it
                        // in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(p);

                        broadcastPlaylistExpanded(p);

                        if (saveOnExpand) {
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="ACTION_SAVE">
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(BROADCAST_PARAM_FILENAME);

                // Saves whatever playlist is shared at this moment; if none is shared,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            //</editor-fold>
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the current request in all its steps when a cancel action is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio619889_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so once cancelled, every later request handled by this
                // service instance also reports cancellation.
                cancelled = true;

                if (loader != null) {
                    // Setting the loader status directly is how its load is cancelled; saves check
                    // nothing here, which matches the rule in onDestroy that saving cannot be
                    // stopped.
                    loader.status = Playlist.FileTask.TaskStatus.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Terminates the loading/expansion operation when this service stops.<br />
     * Saving the playlist cannot be stopped.
     */
    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless a save is in progress, because
        // during a save the loader field holds the save task.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.status == Playlist.FileTask.TaskStatus.PENDING) ||
                (loader.status == Playlist.FileTask.TaskStatus.RUNNING))) {
            loader.status = Playlist.FileTask.TaskStatus.CANCELLED;
        }

        if ((expander != null) &&
                ((expander.status == Playlist.PlaylistBuilder.Status.PENDING) ||
                (expander.status == Playlist.PlaylistBuilder.Status.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /** Returns the latest status of this service in responding to an async. request. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager", Context.MODE_PRIVATE);

        // With no stored status yet, UNKNOWN is returned.
        if ((settings != null) && (settings.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * Loads a {@link Playlist} using the info in the given file.
     * Sets {@link #status} field with the most significant status of the current task.
     * @param filename Filename from where the playlist is obtained.
     * @return Playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.FileTask();

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the request time
                // and is not inflated by slow reads.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled and failed loads return null; a cancel keeps the status for the caller
                // to set, a file that could not be understood is ERROR_LOADING.
                if ((loader.isCancelled()) ||
                    (loader.status == Playlist.FileTask.TaskStatus.ERROR)) {
                    if (loader.status == Playlist.FileTask.TaskStatus.ERROR) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                // Example: now = 100000000 and timestamp = 10000000 give an age of 90000000 ms,
                // which exceeds the default 86400000 (24 hours), so the playlist is reported STALE
                // and not returned.
                long ageMillis = now - loader.timestamp;

                // A non-positive max age disables the staleness check; createLoadIntent passes 0L,
                // so loads it starts never report STALE. A negative age means the file timestamp
                // lies in the future and is treated as stale too.
                if ((maxAgeMillis > 0) &&
                    ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // Status becomes FRESH only after the Playlist is built, so readers of the stored
                // status never see FRESH for a playlist that failed to construct.
                p = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e) {
                //Handle file entry does not exist scenario
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                //Handle a problem reading playlist
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Saves the given playlist to the given file.
     * <br/>Status is updated.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        // Set again so that an expand followed by a save reports SAVING while the write runs,
        // which onDestroy relies on to avoid cancelling it.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later cancel or onDestroy acts on the save task and not
        // on an earlier load.
        loader = new Playlist.FileTask(p);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            //<editor-fold defaultstate="collapsed" desc="PLAYLIST_SAVED">
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            //</editor-fold>
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Primitive method to save the status of this PlaylistManager.
     * Status can be obtained from an extra in error messages.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus("STATUS", this.status);
    }

    /**
     * Put the given PlaylistStatus to SharedPreferences, indexed by the provided key.
     */
    private void putStatus(String key, PlaylistStatus s) {
        final String prefs = "com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Broadcast methods">
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending so that receivers calling getSharedPlaylist
        // see the new playlist.
        sharedPlaylist = p;
        broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
        broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Same as for loading: the expanded playlist becomes shared before the broadcast goes out.
        sharedPlaylist = p;
        broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error message using the provided parameters.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers must call setStatus before
        // broadcastError. Null filename or id extras are left out rather than sent as null.
        broadcast.putExtra(BROADCAST_PARAM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    //</editor-fold>
}
