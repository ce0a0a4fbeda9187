package com.ixtenix.mtl.barakallah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. Clients bind to it through a
 * {@link LocalBinder}, hand it the playlist with {@link #setPlaylist(Playlist)} and drive it with
 * the START / PLAY / PAUSE / STOP / PREVIOUS / NEXT intents; it reports back through local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 * Everything runs on the main thread; the playlist manager's static callbacks are posted there.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixtenix.mtl.barakallah.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixtenix.mtl.barakallah.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixtenix.mtl.barakallah.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixtenix.mtl.barakallah.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixtenix.mtl.barakallah.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.ixtenix.mtl.barakallah.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ixtenix.mtl.barakallah.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixtenix.mtl.barakallah.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixtenix.mtl.barakallah.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixtenix.mtl.barakallah.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.ixtenix.mtl.barakallah.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixtenix.mtl.barakallah.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ixtenix.mtl.barakallah.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixtenix.mtl.barakallah.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.ixtenix.mtl.barakallah.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtenix.mtl.barakallah.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixtenix.mtl.barakallah.extra.PLAYLIST_LOAD_INTENT";

    /** How many times a failed remote track is tried again before ERROR is reported. */
    private static final int MAX_RETRIES = 3;

    private static final AudioAttributes PLAYBACK_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    /** The service that is alive, for the playlist manager's callbacks. Used on the main thread only. */
    private static AudioService runningService;

    /** Retries used on the current remote track; clients clear it when they start playback. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The item loaded into the player; null while stopped. */
    private AudioItem currentItem;
    /** Repeat mode set on the service; null until set, the playlist's own mode applies then. */
    private Playlist.RepeatMode repeatMode;
    /** Player type of the last request, sent back with every state change. */
    private int playerType;
    private boolean autoResume;
    /** A play request waiting for a playlist the service does not hold yet. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A prepared track ends the retry run, so the next failure starts from 0 again.
            retryCount = 0;
            // A pause that came while preparing leaves the prepared track paused
            if (state == PlaybackState.Preparing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist applies the repeat mode and its shuffle order; -1 means the end
            int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
            if (next == -1) {
                stop();
            } else {
                playTrack(next);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlaybackError();
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without the extra keeps the type of the last one that had it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // START only creates the service, which has happened by now
            if (ACTION_PLAY.equals(action)) {
                onPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    int previous = playlist.previous();
                    if (previous != -1) {
                        playTrack(previous);
                    }
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    int next = playlist.next(Playlist.AdvanceReason.MANUAL);
                    if (next != -1) {
                        playTrack(next);
                    }
                }
            }
        }
        // A killed service is not restarted, so no null intent is redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only for this instance, so a newer service's registration is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist manager's worker thread when it has loaded a playlist. A play request
     * that waits for this playlist is carried out now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the service's fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // A load for another playlist, or one while no request waits, is ignored.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingTrackIndex;
                    // Cleared before playing, so a second load of the same playlist does not start
                    // playback again.
                    service.clearPendingRequest();
                    service.setPlaylist(loaded);
                    service.retryCount = 0;
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager's worker thread when it has expanded a playlist, with the
     * expanded playlist. A play request that waits for this playlist is carried out with it now.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Makes the given playlist the service's one; the track loaded in the player keeps playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The service's repeat mode, once set, overrides the one the playlist came with.
        if (playlist != null && repeatMode != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current item, or its URI when it has none; empty while stopped. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /** Position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The guard also keeps a released (null) player from being touched, as prepared is false
        // whenever there is none.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item is played from the network: a remote file or a live stream. */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.isRemote() || currentItem.type.isLive());
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (repeatMode != null) {
            return repeatMode;
        }
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets the repeat mode for every playlist the service plays, the current one included. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Seeks the prepared track and broadcasts the new position. */
    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the position asked for; the player may still be seeking.
            player.seekTo(position);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Handles PLAY. A request for a playlist the service does not hold sends the intent that loads
     * it and waits for {@link #onPlaylistLoaded(Playlist)}.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No playlist id means the playlist already held; an id for the held one plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request just waits for a load started elsewhere.
            sendPendingLoadIntent();
            return;
        }
        play(index);
    }

    /** Resumes the paused track when it is the one asked for; otherwise starts the track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Pausing and then asking for the same track resumes it instead of loading it again.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            resume();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // No track chosen yet (the play button sends -1): start with the first one
            index = 0;
            if (!playlist.isValidIndex(index)) {
                return;
            }
        }
        playTrack(index);
    }

    /** Makes the track at index the current one, loads it into a new player and prepares it. */
    private void playTrack(int index) {
        // Only one player exists at a time; the old one is released and prepared cleared before
        // the new one is made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(PLAYBACK_ATTRIBUTES);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Preparing is set before prepareAsync, and its callback comes later on the main thread,
        // so onPrepared always sees this state unless a pause came in between.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textBroadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textBroadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textBroadcast);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * An asset item is read from the playlist's assets folder (the same path rule as the screen's
     * track info); any other URI is handed to the player as it is.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = item.uri;
            // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
            // "a.mp3".
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + item.uri;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                // setDataSource with an AssetFileDescriptor exists only from Android 7.0 (API 24);
                // older versions get the descriptor, offset and length.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            } finally {
                // The player has taken what it needs by the time setDataSource returns, so the
                // descriptor can be closed here.
                descriptor.close();
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** A remote track is tried again while retries are left; otherwise playback stops with ERROR. */
    private void onPlaybackError() {
        // With MAX_RETRIES 3 a remote track is tried at most 4 times in a row; local files fail at
        // once.
        if (currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // This may come back here at once when setDataSource throws again; retryCount bounds
            // that recursion.
            playTrack(playlist.getCurrentIndex());
            return;
        }
        // Built before stop, which clears the current item and would leave an empty title in the
        // message.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        // Stopped goes out first: the screen blanks the title on Stopped and then shows the error
        stop();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The player keeps preparing; onPrepared sees Paused and does not start it. Stopped or
            // already paused: nothing to do.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: the prepared listener starts it
            setState(PlaybackState.Preparing);
        }
    }

    /** Releases the player; the service stops itself until the next request. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // A service with bound clients stays alive after stopSelf until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state for whoever holds the playlist.
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPendingLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting request.
                clearPendingRequest();
            }
        }
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
    }

    /** Every broadcast carries the default category, which the receivers' filters name. */
    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
