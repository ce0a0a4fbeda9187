/*
 * Presents a single audio playlist as a scrolling list with a play, pause and seek control bar,
 * and sends playback commands as intents to a bound AudioService, while
 * Audio619889_PlaylistManager loads, expands and saves the playlist in the background and answers
 * through local broadcasts. onCreate either builds the playlist from four resource arrays or asks
 * the manager to load it. onStart binds the service and registers the broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them. When isSameAs matches, the activity and
 * the service share one Playlist object, and most UI updates run only while
 * isServicePlayingPlaylist holds. Shuffle and repeat modes persist in a named SharedPreferences
 * file, and the list scroll position in the activity's own preferences. The item context menu sets
 * ringtones through a chain of permission requests, shares tracks, shows a track-info dialog
 * filled by background metadata tasks, and manages cache downloads.
 */
package com.ixtenix.mtl.barakallah;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so the adapter receives this activity three times when it is created in
 * refreshPlaylistAdapter.
 */
public class Audio619889 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; these live in a
     * different namespace from the permission request codes below, so sharing the value 2 causes
     * no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes 1 to 3 select the sound type in requestStoragePermissionAndSet and
     * onRequestPermissionsResult, and are kept in pendingRequestCode across the system settings
     * round trip.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches it to continue the ringtone permission chain.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
    /**
     * Keys in the activity's private preferences from getPreferences; saveListPosition writes all
     * three and restoreListPosition reads only the list index.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_SAVED_LIST_INDEX = "listIndex";
    /**
     * Keys in the shared file named by ACTIVITY_PREFERENCES; the stored values are enum constant
     * names that the load methods turn back into enums with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String ACTIVITY_PREFERENCES = "com.ixtenix.mtl.barakallah.AudioActivity";
    private static boolean USE_AUDIO_SERVICE = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Item whose metadata the progress dialog is fetching; it is saved in the instance state, so a
     * recreated activity knows a fetch was in flight and onPrepareDialog can start it again.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
     * each completion path sets it back to null.
     */
    BackgroundTask infoTask;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, and
     * onCreate uses it to choose a maximum playlist age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track-info texts below are filled by the metadata callbacks and read by onPrepareDialog,
     * where an empty or null value hides the matching section; they are also saved across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Resource id used by AppInfo.getName for the share fallback text; it is resolved once in
     * onCreate while still -1.
     */
    int sourceId = -1;
    /**
     * Stream URI compared by isNewBadHtml; a live item with this URI gets empty statistics instead
     * of a new StreamInfoTask, and the value is preserved in the instance state.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing;
     * refreshPlaybackUi and the receivers compare it with the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private TrackLoader cacheLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist is expandable (dynamic).
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * Boolean to store whether the playlist should start playing as soon as it has been loaded.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * Refresh action item, or null before the menu exists or when the refresh action has been
     * removed; the refresh animation swaps its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's instance, and
     * the playlist manager receiver replaces it with a loaded or expanded one.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Tint values used until applyToolbarColors replaces them from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected, and serviceBinding from the moment bindService is
     * called, so onStart does not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 means no request is pending; these two values carry the sound type and the track position
     * across the asynchronous permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once by refreshPlaylistAdapter or onServiceConnected and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Signals whether the service is bound and can be used.
     */
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Visibility used on the next blink toggle; it starts false, so the first toggle hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread; background task callbacks post through it so
     * that dialog and field updates happen on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService once the bind made in onStart or playTrack completes, then joins
     * this playlist with the service's and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind serviceRef, so get() can return null; the later
            // checks on audioService guard against that.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Drawn before the playlist is reconciled below, so the control bar already shows the
            // service's state, but only if the service is playing this playlist.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: a service that holds a non-empty playlist isSameAs this one has its
            // instance adopted so both share the current index and state; a service with no or an
            // empty playlist receives this one; a service playing another playlist is left
            // unchanged.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so set this playlist as the current one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoplay index wins over the first-track request, and both flags are
                // cleared so playback is requested only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Run after the playlist may have been swapped, because the mode getters fall back to
            // the playlist's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // checks serviceBound before relying on the binding.
            serviceBound = false;
        }
    };
    /**
     * Points the cache service at audio_cache.dat, and merges a separate per-activity cache file
     * when one is found.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // When a map is loaded under another filename, that map is registered and
                    // saved before switching, so its entries are not lost; with no current
                    // filename the map is kept and passed as true; with no map the file is simply
                    // selected.
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(filename, true);
                        } else {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(filename, false);
                }
            }
            // If the per-activity cache file exists and is not already the current one,
            // AudioCacheLoader is started with MERGE_AND_DELETE to fold it into the current cache.
            String mainCacheFilename = "Audio619889_cache.dat";
            if (mainCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, mainCacheFilename)
                    && !mainCacheFilename.equals(cacheService.currentFilename)) {
                Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.ixtenix.mtl.barakallah.extra.FILENAME", mainCacheFilename);
                cacheIntent.putExtra("com.ixtenix.mtl.barakallah.extra.MERGE_AND_DELETE", true);
                cacheService.startService(cacheIntent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * The toggle flips the current-time label between visible and invisible to mark paused
     * playback; startBlinking schedules it, and stopBlinking stops it and restores visibility.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service once per second; it reposts itself
     * only while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report; the label then falls back to
            // 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text "title (album, year, artist)", omitting missing parts and their
     * commas; for example title Intro with album A and artist B gives "Intro (A, B)". A remote
     * item gets its URI appended after a space, an untitled item uses the URI alone, and the
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request, then either shows a rationale dialog, asks the system for storage
     * permission, or, when it is already granted, starts the ringtone service right away and
     * clears the pending values.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int storagePermissionState = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionState != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The user should be asked for permission. Check if this app already prompted for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An explanation is required. Can be displayed in a Dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system request, using
                                // the stored code; any other button clears the pending request so
                                // later callbacks do nothing.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio619889.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the permission code to a RingtoneManager type; an unknown code does nothing,
            // and the pending values are cleared either way.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The load runs in the playlist manager service; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which is registered in onStart.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        // Asynchronously load the playlist: this could take long
        Intent loadIntent = new Intent("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.action.LOAD", null,
                this, Audio619889_PlaylistManager.class);
        loadIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILENAME", "Audio619889_playlist.json");
        loadIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    // Shows the track info dialog for a stream, with the server statistics if there are any
    private void showTrackInfo(AudioItem item, ShoutcastStats stats) {
        // Called from the stream task's completion callback; the fields are cleared first so the
        // saved state no longer restarts the fetch, and the UI work is posted to the main thread.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio619889.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // stats is compared by reference with ShoutcastStats.empty(), so the value
                    // handed in for a known bad stream shows only the plain title; otherwise a
                    // stream title is appended after two line breaks, for example "Radio" and
                    // "Song" give "Radio\n\nSong".
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackTitle = stats.getStreamTitle().length() > 0
                                ? item.title + lineBreak + lineBreak + stats.getStreamTitle() : item.title;
                        // The statistics section lists online or offline status, then the current
                        // and unique listeners, the peak, the maximum and the bitrate, one per
                        // line.
                        trackShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's; when shuffling, the
     * service copies the activity's order so both play the same sequence, then the indicator is
     * updated and the mode persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean synchronizedState = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The order is copied only when the service playlist is empty or has the same
                    // length; for example 10 and 10 items copy, while 10 against 12 makes the
                    // service shuffle independently to avoid indexes out of range.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        synchronizedState = true;
                    }
                }
                if (!synchronizedState) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the setting in preferences
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the getShuffleMode calls that follow immediately
                // see the new value.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the secondary tint, ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist independently, so it still
     * persists the choice when neither exists yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the setting in preferences
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the indicator already has and only retints it with the
     * primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; in every
     * other case play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is empty, so the cache checks treat
     * such entries as missing files.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes any non-null URI count as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The system settings screen is opened from the positive button; onActivityResult then
     * re-checks the permission and continues with the storage step using the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Scopes the settings screen to this application package so the
                                // user lands on its own write-settings toggle.
                                manageIntent.setData(Uri.parse("package:com.ixtenix.mtl.barakallah"));
                                Audio619889.this.startActivityForResult(manageIntent, ACTIVITY_REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses a single Toast so rapid toggles replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means no swatch color, so the primary color comes from the toolbar theme
     * foreground, keeping its old value when the theme attribute is missing; the secondary color
     * is derived from the theme and the primary, otherwise it equals the primary.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            // Apply the stock play button and text color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the secondary tint here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, a non-live item, and
     * telephony hardware for the ringtone type; each failure shows its own long toast, otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Allow the user to set ringtone only if the device has telephony hardware
                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ixtenix.mtl.barakallah.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.ixtenix.mtl.barakallah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ixtenix.mtl.barakallah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String currentTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentTime);
        }
    }

    /**
     * Needs the adapter, because the item is fetched from it; the call does nothing until both the
     * item and the service exist. audioService can still be set while serviceBound is false after
     * a disconnect or onStop, in which case the same intent is also used to bind, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.ixtenix.mtl.barakallah.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the cached view makes refreshPlaybackUi look it up again and take the title
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; callers pass only those
     * three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringRes);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons reflect the
     * intended title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Hands the manager a template playlist without items through the static shared slot, plus the
     * resource ids of the four track arrays; the manager expands and saves it and then broadcasts
     * PLAYLIST_EXPANDED or an error, either of which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // Asynchronously let the playlist manager service expand the playlist
        Intent expandIntent = new Intent("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio619889_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio619889/" + "playlist_1067302_873070_619889";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio619889_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619889_track_files);
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619889_track_titles);
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619889_track_descriptions);
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619889_track_types);
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILENAME", "Audio619889_playlist.json");
        expandIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter or gives it the current playlist, restores the scroll position, then
     * runs a pending autoplay only if the service is stopped, or paused on a different playlist,
     * so a paused track of this playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Playback was requested as soon as the playlist has been loaded
                    boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !samePlaylistAsService) {
                        playTrack(autoPlayTrack);
                    }
                    // The autoplay index is dropped even when playback was skipped; without a
                    // service, both flags stay set for onServiceConnected to consume.
                    autoPlayTrack = -1;
                } else if (startPlaybackPending) {
                    // Ensure playback of the first track has been requested
                    boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !samePlaylistAsService) {
                        playTrack(0);
                    }
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * One named file shared by every instance of this activity; it differs from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so the playlist and service fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not an enum constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String savedRepeatMode = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String savedShuffleMode = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Defaults to the top of the list when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(STATE_SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also resolves the seek bar view, because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service holds a playlist that isSameAs this one; it gates the seek bar,
     * the play/pause state, the receivers and the prev/next routing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the user has write setting permission
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides and
     * blocks the ringtone option.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag prevents a second post of the blink task, which would toggle the label
     * twice per interval.
     */
    private void startBlinking() {
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.task, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, its action view becomes the progress layout; otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startNow = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startNow = false;
        }
        startProgressWhenReady = startNow;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time, then either mirrors the service's position, duration
     * and title or, when the service is not playing this playlist, resets every control to its
     * idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = audioService != null && isServicePlayingPlaylist();
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // text is unset or no_track, so an error message set by the receiver is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    // Starts the progressUpdater loop once the service is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist; the elapsed-time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset everything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static shared slot before the SAVE intent, so the
     * service reads this exact object; PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.action.SAVE", null,
                this, Audio619889_PlaylistManager.class);
        saveIntent.putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.FILENAME", "Audio619889_playlist.json");
        // Asynchronously let the playlist manager service save the playlist instead of doing it here
        Audio619889_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Needs the current-time view to exist, and forces it visible so the label is never left
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a click on an item in the playlist.
     *
     * @param position Position of the item that was clicked.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Fills the context menu for the item.
     *
     * @param menu     The context menu instance.
     * @param position The position where the item was clicked.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the list position, which
        // onContextItemSelected reads back; track info is offered only for a real item, and the
        // ringtone entry only on devices with telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the activity title used in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619889_activity_title);
    }

    /**
     * Returns the type of the activity used in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns a list of class names representing the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared ParentChecker with the
        // material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen, the permission is re-checked; if granted, the stored
        // request continues to the storage permission step, otherwise the pending values are
        // cleared. The result is always passed on to super.
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                boolean canWriteSettings = canWriteSettings();
                // Check if the user granted permission for settings
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Now ask the user for permission to write to external storage
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play hands this playlist to the service and asks for its current index, or 0 without a
        // playlist; pause and stop are forwarded unchanged; prev and next go to the service only
        // when it plays this playlist.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.ixtenix.mtl.barakallah.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
            // Without a matching service, previous and next only move this playlist's cursor and
            // redraw the list; nothing starts playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // getShuffleMode is read fresh from preferences, so the toggle flips the persisted
            // mode, not a possibly stale field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            } else {
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode;
            // for example OFF becomes ONE_TRACK and shows repeating_current_song.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    String toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;

                case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;

                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;

                default:
            }
        }
    }

    /**
     * Handles a context item that was selected by the user.
     *
     * @param item The selected item
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateItemContextMenu; -1 marks an item
        // that was not added by this menu and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }

                // The ringtone, notification and alarm groups first need write-settings permission
                // and then storage permission; each step stores the code and the position so the
                // asynchronous answers can finish the request.
                boolean canWriteSettings = canWriteSettings();
                // Check if the user granted permission for settings
                if (canWriteSettings) {
                    // Now ask the user for permission to write to external storage
                    requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                }
                break;
            }
            case 2: {
                if (!notificationEnabled) {
                    break;
                }

                boolean canWriteSettings = canWriteSettings();
                // Check if the user granted permission for settings
                if (canWriteSettings) {
                    // Now ask the user for permission to write to external storage
                    requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;
            }
            case 3: {
                if (!alarmEnabled) {
                    break;
                }

                boolean canWriteSettings = canWriteSettings();
                // Check if the user granted permission for settings
                if (canWriteSettings) {
                    // Now ask the user for permission to write to external storage
                    requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                }
                break;
            }
            case 4: {
                if (!shareEnabled) {
                    break;
                }

                // Share the track via an intent
                String text = null;
                // Share text comes from the selected item; a missing playlist or item shows a
                // toast and no share intent is sent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        text = getNowPlayingText(item2);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                Intent sharingIntent = null;
                if (text != null) {
                    sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Set before showDialog so onPrepareDialog of the progress dialog finds
                        // the item and starts the matching metadata task.
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Builds a PendingIntent that plays the track after the download finishes,
                        // carrying the playlist id, the manager's action prefix, the title and a
                        // pending load intent; two separate request codes keep the two
                        // PendingIntents from matching each other.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixtenix.mtl.barakallah.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio619889_PlaylistManager.createLoadIntent(this, "Audio619889_playlist.json");
                        playIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same URI and autoplay intent go to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                cacheService.queueDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixtenix.mtl.barakallah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtenix.mtl.barakallah.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixtenix.mtl.barakallah.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtenix.mtl.barakallah.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Plain download without autoplay, through the bound service when there is
                        // one, otherwise through a DOWNLOAD intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixtenix.mtl.barakallah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtenix.mtl.barakallah.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.ixtenix.mtl.barakallah.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = selectedItem.uri;
                        // Only QUEUED or DOWNLOADING entries are cancelled; the cancel intent
                        // carries the URI, a timestamp and the current cache filename so
                        // FileDownloader can update the right cache map.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ixtenix.mtl.barakallah.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixtenix.mtl.barakallah.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixtenix.mtl.barakallah.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixtenix.mtl.barakallah.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            case 16: {
                // Pause and stop act only when the selected row is the current track of the
                // service's own playlist, so other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Rewind the track to its beginning
                if (audioService != null && playlist != null) {
                    // A playing current track is sought to 0 and its saved progress reset; any
                    // other track only has its saved progress reset, which needs the cache
                    // service; the list is redrawn when something changed.
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletion goes to the bound cache service, or to AudioCacheService as a
                        // DELETE intent when none is bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixtenix.mtl.barakallah.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixtenix.mtl.barakallah.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a disabled option or a missing item meant
        // nothing happened.
        return true;
    }

    /**
     * This method is called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated and wired, the list is set up, saved state is
        // restored, then the playlist is loaded or built, and the theme colors are applied last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619889_activity_title);

        // Replaces the stub with the control bar layout; setting NO_ID leaves the inflated view's
        // own id in place, so findViewById for the music_controls id used elsewhere still resolves
        // inside it.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControlsView = controlsStub.inflate();
            if (inflatedControlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is used without null checks in several methods, so the layout must contain the
        // recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getNameResId(this);
        }

        boolean showingTrackInfoSaved = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingInfoItem means a metadata fetch was under way, which counts as
            // showing track info when choosing the playlist age below.
            if (pendingInfoItem != null) {
                showingTrackInfoSaved = true;
            } else {
                showingTrackInfoSaved = false;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for that track to start once the playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is already loading or expanding, no second request is sent; the result
        // arrives through the receiver registered in onStart.
        if (!Audio619889_PlaylistManager.isLoadingOrExpanding(this)) {
            // First check if the playlist should expand
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Asynchronously load the playlist: this could take long
                long maxPlaylistAge = 86400000L;
                if (showingTrackInfo || showingTrackInfoSaved) {
                    maxPlaylistAge = 0;
                }

                loadPlaylist(maxPlaylistAge);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays; if their lengths differ, the item list stays null.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio619889" + "/" + "playlist_1067302_873070_619889";
                builder.status = Playlist.PlaylistBuilder.Status.RUNNING;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio619889_track_files);
                String[] titles = res.getStringArray(R.array.Audio619889_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio619889_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio619889_track_types);
                builder.items = null;
                builder.status = Playlist.PlaylistBuilder.Status.RUNNING;
                if (files != null && titles != null && descriptions != null && types != null) {
                    if (files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, count = files.length; i < count; ++i) {
                            if (builder.status == Playlist.PlaylistBuilder.Status.CANCELLED) {
                                // The builder was asked to stop
                                break;
                            }
                            // valueOf throws if a track type string is not an AudioItem.Type
                            // constant name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                }
                if (builder.status != Playlist.PlaylistBuilder.Status.CANCELLED) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.PlaylistBuilder.Status.DONE;
                }
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                // Built with the persisted modes, then given to the adapter; with no service yet,
                // autoplay waits for onServiceConnected.
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Update the needRefreshAction flag for the UI
            if (savedInstanceState == null) {
                // A fresh start still needs the refresh flags, which a recreated activity already
                // restored from its bundle.
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            // A background service is working on the playlist
            if (Audio619889_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the correct color to the UI controls
        applyToolbarColors(-1);
    }

    /**
     * Creates the dialogs used by this activity.
     *
     * @param id The dialog id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused, with onPrepareDialog filling them each
        // time; the progress dialog is removed after every fetch, so it is recreated on the next
        // request.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and forgets the item, so no result
                        // dialog appears later; with no task the dialog is simply dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Handles the creation of the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon, or removed when sharing from
        // the menu is disabled.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh animation
        // requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps its callback from posting dialogs to a destroyed
        // activity; the service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles action bar item clicks here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Repeat items count as handled only with a playlist; shuffle items are applied but not
        // marked handled, so they are also passed to super.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.goto_current_track) {
            // The go-to-current-track action only shows the no_current_track message.
            String toastMessage = getString(R.string.no_current_track);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshPlaylistAdapter restores it
            // when the expanded list arrives.
            saveListPosition();

            expandPlaylist();

            handled = true;
        } else if (id == R.id.share) {
            String trackTitle = "";
            // Prefers the service's now-playing text when it has a prepared track, appending the
            // URI of a remote item; otherwise uses this playlist's current item, and finally the
            // app name.
            if (audioService != null && audioService.isPrepared()) {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += nowPlayingItem.uri;
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    trackTitle = getNowPlayingText(nowPlayingItem);
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(sharingIntent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position and current track even if the process is killed
        // after the pause.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Prepares the track info dialogs for display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section is shown only when its text is non-empty; an empty title falls back to
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        }
                        trackTitleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastStatsView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastStatsView != null) {
                            shoutcastStatsView.setText(trackShoutcast);
                            shoutcastStatsView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastStatsView != null) {
                            shoutcastStatsView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionView != null) {
                            trackDescriptionView.setText(trackDescription);
                            trackDescriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the description has been
                                // laid out; scrolling earlier could be clamped against a shorter
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackDescriptionView != null) {
                            trackDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks the metadata source by item kind: live streams query server statistics,
                // skipped for the URI stored in lastBadHtml; assets open a file descriptor; other
                // items are read from their URI; every result is posted to the main thread before
                // showing the info dialog.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLive()) {
                        // Get the server statistics of the stream
                        if (isNewBadHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;
                            StreamInfoTask.IServerInfoEvents listener = new StreamInfoTask.IServerInfoEvents() {
                                @Override
                                public final void onCompleted(ShoutcastStats stats) {
                                    showTrackInfo(infoItem, stats);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, ShoutcastStats.empty());
                        }
                    } else {
                        pendingInfoItem = infoItem;
                        // The shared callback prefers the file's own tags and falls back to the
                        // item's title and description, turning null artist, album and year into
                        // empty strings so those sections are hidden.
                        IFileInfoEvents listener = new IFileInfoEvents() {
                            @Override
                            public final void onCompleted(AudioItem item, AudioFileInfo audioInfo) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackTitle = audioInfo.getTitle();
                                            if (trackTitle == null || trackTitle.isEmpty()) {
                                                trackTitle = infoItem.title;
                                            }
                                            trackArtist = audioInfo.getArtist();
                                            if (trackArtist == null) {
                                                trackArtist = "";
                                            }
                                            trackAlbum = audioInfo.getAlbum();
                                            if (trackAlbum == null) {
                                                trackAlbum = "";
                                            }
                                            trackYear = audioInfo.getDate();
                                            if (trackYear == null) {
                                                trackYear = "";
                                            }
                                            trackShoutcast = "";
                                            trackDescription = audioInfo.getDescription();
                                            if (trackDescription == null) {
                                                trackDescription = infoItem.description;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are joined with the playlist folder when one is set; for
                        // example folder a and file b.mp3 give a/b.mp3.
                        if (infoItem.isAsset()) {
                            // Read the metadata off the asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String fileName = infoItem.uri;
                                // Asset paths are relative to the playlist folder when one is set; a
                                // playlist still loading (after a rotation) has none yet.
                                String fileFolder = (playlist != null) ? playlist.folder : null;
                                String filePath = fileName;
                                if (fileFolder != null && !"".equals(fileFolder)) {
                                    filePath = fileFolder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException ex) {
                                // A missing asset still shows a dialog, filled only from the
                                // item's own title and description.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackTitle = infoItem.title;
                                            trackShoutcast = "";
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read the metadata from the file
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no item pending, the progress dialog is removed and no info dialog
                    // follows.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the persisted modes; any mode other than SEQUENTIAL
        // checks shuffle on, and repeat defaults to off.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleSubMenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                }

                MenuItem menuItem = repeatSubMenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the request permission callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Uses the stored track index, because the system callback carries only the request code;
        // an empty result array means the request was cancelled and nothing starts.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, handled or not, so a stale request cannot fire later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only dynamic playlists are rechecked: an EXPANDED status triggers a new expansion, and a
        // SAVED status a load accepting a playlist up to 24 hours old.
        if (playlistExpandable) {
            // Check if the playlist has been updated externally and refresh the list if needed
            AdManager.onRestart();
            PlaylistStatus status = Audio619889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Asynchronously load the playlist: this could take long
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in onCreate; the dialog scroll is read from the live view
        // only while the info dialog is open.
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View viewToScroll = trackInfoView.findViewById(R.id.scrollview);
                if (viewToScroll != null) {
                    trackInfoScrollY = viewToScroll.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Performs activity startup tasks.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed on every start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is active or in progress; BIND_AUTO_CREATE
        // creates the service if needed, and onServiceConnected runs later.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent audioIntent = new Intent("com.ixtenix.mtl.barakallah.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered once per start with the local broadcast manager; onStop
        // unregisters it and sets it to null, so the next onStart registers a fresh one.
        if (audioReceiver == null) {
            // Create and register for broadcasts for the audio service
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtenix.mtl.barakallah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtenix.mtl.barakallah.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtenix.mtl.barakallah.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtenix.mtl.barakallah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Create and register for broadcasts for the save ringtone service
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtenix.mtl.barakallah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Drawn before the bind completes; with no service yet this shows the idle state, which
        // onServiceConnected later replaces.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only save the current playlist if it is known to be dynamic
        if (playlistExpandable) {
            if (!Audio619889_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect and release the audio service
        if (serviceBound || serviceBinding) {
            // Unbinds when bound or while a bind is still in progress.
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View caches are dropped so later lookups use the current views; the refresh animation is
        // cleared because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no swatch color, in which case the control bar background is left unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixtenix.mtl.barakallah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtenix.mtl.barakallah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's one and
     * may be handed to the service, a missing saved playlist triggers an expansion from resources,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service playlist is missing or the same as the current playlist
                boolean applyToService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        applyToService = true;
                    }
                }

                // Save the currently used repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Save the currently used playlist mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now restore the playlist
                Playlist loadedPlaylist = Audio619889_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Now sync the adapter with the loaded playlist
                    refreshPlaylistAdapter();

                    // Update shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Update repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    // Asynchronously let the playlist manager service save the playlist instead of doing it here
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Start the animation if playback is currently paused
                        if (isServicePlayingPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service playlist is missing or the same as the current playlist
                boolean applyToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        applyToService = true;
                    }
                }

                // Save the currently used repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Save the currently used playlist mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now restore the playlist
                Playlist loadedPlaylist = Audio619889_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Update repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the refresh animation even when the shared playlist turned out to be null.
                stopRefreshAnimation();
            } else if ("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has a handler.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                    }
                }
            }
        }

        // Links the loaded playlist to the audio service, keeping the track that is currently playing selected
        private void applyLoadedPlaylist(Playlist playlist) {
            // Compares the service's playlist field by field with the activity's one; when they
            // differ but are isSameAs, it finds the service's current track in the new list so the
            // highlighted row stays on the playing track, then copies the playback state and hands
            // the playlist to the service.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepareCompare();
                    // See if the service playlist matches the current playlist
                    Playlist current = Audio619889.this.playlist;
                    boolean playlistsAreIdentical = true;
                    if (current != servicePlaylist) {
                        if (current instanceof Playlist) {
                            if (!ObjectUtils.equals(servicePlaylist.name, current.name)
                                    || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                    || !ObjectUtils.equals(servicePlaylist.origin, current.origin)
                                    || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                    || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                    || !ObjectUtils.equals(servicePlaylist.createdAt, current.createdAt)
                                    || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                    || !ObjectUtils.equals(servicePlaylist.version, current.version)
                                    || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                    || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                                playlistsAreIdentical = false;
                            }
                        } else {
                            playlistsAreIdentical = false;
                        }
                    }
                    if (!playlistsAreIdentical) {
                        // A playlist that is not isSameAs the service's one is left out entirely,
                        // including the setPlaylist call below.
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        // Find the item that is being played, first by the index in the service playlist
                        int itemIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if the item at that index is still
                        // the one playing; otherwise the item is searched first by equals and then
                        // by case-insensitive URI, for example when service index 3 now holds a
                        // different track.
                        if (itemIndex == -1
                                || !AudioItem.same(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            itemIndex = -1;
                            if (currentItem != null) {
                                if (playlist.items != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentItem.equals(playlist.items.get(i))) {
                                            itemIndex = i;
                                            break;
                                        }
                                    }
                                }
                                if (itemIndex == -1) {
                                    // Try to match the item by its URI
                                    String currentUri = currentItem.uri;
                                    if (playlist.items != null && currentUri != null) {
                                        int size = playlist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (currentUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                                itemIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // An index still at -1 after both searches fails isValidIndex, so the
                        // current index is left unchanged.
                        if (playlist.isValidIndex(itemIndex)) {
                            playlist.setCurrentIndex(itemIndex);
                        }
                    }

                    // Keep the current playback state
                    playlist.playerState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so events from
            // other playlists do not change the controls.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.ixtenix.mtl.barakallah.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.STATE");
                intent.getIntExtra("com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the position, so the bar
                    // looks active while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows' playback markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtenix.mtl.barakallah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixtenix.mtl.barakallah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixtenix.mtl.barakallah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.NOW_PLAYING_TEXT");
                String trackTitleBeginText = nowPlayingText;
                // An empty text shows no_track; a real text is blanked when the service has
                // already stopped and the title is not no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    trackTitleBeginText = getString(R.string.no_track);
                } else {
                    // Clear the title if the service has stopped
                    if (audioService != null) {
                        AudioService.PlaybackState serviceState = audioService.getState();
                        if (serviceState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitleBeginText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackTitleBeginText);
            } else if ("com.ixtenix.mtl.barakallah.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixtenix.mtl.barakallah.broadcast.ERROR".equals(action)) {
                // Got an error broadcast
                String errorMessage = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.ERROR_MESSAGE");
                // Errors are shown in the title area, where refreshPlaybackUi keeps them because
                // it only replaces unset or no_track titles.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on storage and with the
     * service's playback state in the background, returning a Boolean that tells onPostExecute
     * whether the list needs a redraw; owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio619889 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updateUi = false;
            if (playlist != null && owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable;
                // Read-only external storage still counts as available, because only existence
                // checks are needed.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = false;
                } else {
                    externalStorageAvailable = true;
                }
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another playlist, an empty placeholder stands in for
                    // the playing item, so no row is marked as now playing.
                    boolean samePlaylistAsService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    if (samePlaylistAsService) {
                        nowPlayingItem = owner.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int itemCount = owner.playlist.getCount();
                    updateUi = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isNowPlaying;
                            if (nowPlayingItem != null && item.uri != null && nowPlayingItem.uri != null) {
                                // URIs are normalized and compared without case, so spelling
                                // variants of the same URI still match.
                                isNowPlaying = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingItem.uri));
                            } else {
                                isNowPlaying = false;
                            }
                            if (owner.cacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                // A record flagged cached whose file has gone is unflagged; a
                                // DOWNLOADED record that is not yet flagged becomes cached if its
                                // file exists, otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    // Make sure the cached file is still there
                                    if (!(externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemCached(itemUrl, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when the network policy allows;
                                // leftover PLAYING or STREAMING marks on rows that are not now
                                // playing become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylistAsService || !isNowPlaying)) {
                                    owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // The now-playing row gets STREAMING, PLAYING or PAUSED from the
                            // service; a row that is neither playing nor paused keeps its status.
                            if (samePlaylistAsService && isNowPlaying) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(itemUrl, status);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run: a cached entry with its file
                    // present is skipped, other downloaded entries are corrected and count as
                    // changed.
                    int itemCount = owner.playlist.getCount();
                    updateUi = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && updateUi && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
