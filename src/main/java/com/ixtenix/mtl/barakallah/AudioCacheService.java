/*
 * Keeps the audio cache map for the current cache file in memory and drives downloads, saves and
 * loads through other services, reporting every outcome as a local broadcast. A download request
 * goes through queueDownload, which marks the item, shows a foreground notification and starts
 * FileDownloader. The downloader's broadcasts come back to FileDownloaderReceiver, which updates
 * the map, relays the result and counts the download down. Results for another cache file are
 * handed to AudioCacheUpdater, whose replies arrive at AudioCacheUpdaterReceiver. Saving and
 * loading run in AudioCacheSaver and AudioCacheLoader, which find maps by filename in the static
 * cacheMaps registry. The receivers are registered in onCreate, so they must exist before any
 * request is made, and lastChangeTime against lastSaveTime decides whether a save is needed when
 * the last download ends or the service is destroyed.
 */
package com.ixtenix.mtl.barakallah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder from onBind, while started clients send actions through
 * onStartCommand. Both reach the same cacheMap, so a change made one way is seen the other way.
 */
public class AudioCacheService extends Service implements TrackLoader {
    /**
     * Static, so the registry outlives any one service instance and is reachable through
     * getCacheMap by other classes. It stays null until the first registerCacheMap call with a
     * non-empty name, and getCacheMap treats null as "no map".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URIs whose download this instance started or saw begin. It is reset to null rather than left
     * empty once the last URI is removed, so every reader must check for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-empty, each outcome handled by the saver receiver starts a load of this name and
     * then clears it. startLoad clears it too when it starts a load of the same name.
     */
    private String pendingSaveFilename = "";
    /**
     * hasChanged compares these two. For example, a status change at 5000 ms after a save at 4000
     * ms counts as unsaved. Both start at 0, so nothing counts as changed until the first status
     * change or load.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * The cache file the active map belongs to. Every queued download is tagged with it, which is
     * how the downloader receiver tells its own results (isCurrent) from those meant for another
     * file.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Names of the save and load now in flight, or "" when there is none. startSaver and startLoad
     * skip a second request for the same name, and the saver and loader receivers act only on
     * results whose filename matches.
     */
    private String savingFilename, loadingFilename;

    /**
     * Turns deletion results from a map into either a DELETED broadcast or an ERROR broadcast
     * carrying a localized message. The same listener is attached to every map that becomes
     * current.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String sourceUri, String currentFilePath, boolean success) {
            if(success) {
                broadcastDeleted(sourceUri, currentFilePath);
            }
            else {
                broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, currentFilePath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so fileDeleteListener is already set when this map
     * is built. onCreate replaces the map only if it is null or AudioCacheMap.EMPTY, and the
     * status listener is attached there.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

    /**
     * The size passed to every AudioCacheMap this service builds, at the field initializer, in
     * onCreate and in setCurrentFile. Changing it here changes all three.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private TrackLoader.StatusListener externalStatusListener;

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the file. It
     * then broadcasts STATUS_CHANGE, where the state travels as its enum name string, and forwards
     * the change to externalStatusListener when one is set.
     */
    private TrackLoader.StatusListener itemStatusListener = new TrackLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);

            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Built lazily by getNotificationBuilder and shared by the queued and progress notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts calls to showForeground not yet matched by a finished, cancelled or failed download.
     * The finishing paths clamp it at 0 and stop the foreground state once it gets there.
     */
    private int activeDownloads;

    /**
     * Each call counts one more download. Because the same notification id is passed every time,
     * repeated calls replace the one notification instead of stacking new ones.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null value removes the entry, and a null or empty filename is ignored entirely. For
     * example, registerCacheMap("a", null) removes "a", while registerCacheMap("", map) does
     * nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap value) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(filename, value);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Handles the FileDownloader broadcasts. A broadcast is acted on when its download was tagged
     * with currentFilename or when its URI is already an item of the current map, so results for
     * unrelated files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing cache filename extra gives false, so such a result is handled only if the
            // map already holds the URI.
            boolean isCurrent = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename)));
            if("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(isCurrent || (cacheMap.hasItem(sourceUri))) {
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as pending, so the DOWNLOADED, CANCELLED and ERROR
                        // handlers below find it through isPending.
                        addPending(sourceUri);

                        // Relays the start as this service's own ACTION_DOWNLOADING, carrying the
                        // source URI and the destination path.
                        Intent i = new Intent();
                        i.setAction(ACTION_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, sourceUri);
                        i.putExtra(EXTRA_TO_PATH, destPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(isCurrent || (cacheMap.hasItem(sourceUri))) {
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked cached before its status becomes DOWNLOADED.
                        cacheMap.setCached(sourceUri, true);
                        cacheMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);

                        // A PendingIntent that has already been cancelled is silently skipped. The
                        // download is still recorded and broadcast as usual.
                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before removePending, because removePending clears the very
                        // flag that isPending tests.
                        boolean removeFileDownloadFlag = (isCurrent || isPending(sourceUri));

                        removePending(sourceUri);
                        broadcastDownloaded(sourceUri, destPath);
                        // Counts this download down. For example, with two downloads active, the
                        // first result leaves 1 and the notification stays; the second reaches 0,
                        // saves if anything changed and removes the notification with
                        // stopForeground(true).
                        if(removeFileDownloadFlag) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(! isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file is forwarded only when the cache filename, the URI and the path
                        // are all non-empty, since the updater needs all three to record the item.
                        if((audioCacheFilename != null) && (audioCacheFilename.length() > 0)
                                && (sourceUri != null) && (sourceUri.length() > 0)
                                && (destPath != null) && (destPath.length() > 0)
                                ) {
                            Intent i = new Intent("com.ixtenix.mtl.barakallah.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null , getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // putExtras copies every original extra, including the autoplay
                                // flag and its PendingIntent. The three putExtra calls that follow
                                // then set the filename, key and path on top of them.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            i.putExtra("com.ixtenix.mtl.barakallah.extra.KEY", sourceUri);
                            i.putExtra("com.ixtenix.mtl.barakallah.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    // Progress only refreshes the notification; it does not change the map or send
                    // any broadcast.
                    String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if ((sourceUri != null) && (sourceUri.length() > 0)) {
                        if (isCurrent || (cacheMap.hasItem(sourceUri))) {
                            long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                            long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                            String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                            // Shows just the last path segment. For example, "/data/cache/abc.mp3"
                            // becomes "abc.mp3", a backslash is used when there is no slash, a
                            // path with no separator is shown whole, and null is shown as empty.
                            if (destPath == null) destPath = "";
                            int lastSlash = destPath.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = destPath.lastIndexOf('\\');
                            if (lastSlash >= 0) {
                                destPath = destPath.substring(lastSlash + 1);
                            }
                            // Reuses the shared builder, so the title and icon set up in
                            // getNotificationBuilder stay. notify with the id used by
                            // startForeground updates that notification in place.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(destPath)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
            }
            else if("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    // The status is set only for items this service knows of. The count-down below
                    // is a separate test, so a pending URI that is missing from the map still
                    // releases its slot.
                    if(isCurrent || (cacheMap.hasItem(sourceUri))) {
                        cacheMap.setStatus(sourceUri, CacheItem.CacheState.CANCELLED);
                    }

                    if(isCurrent || (isPending(sourceUri))) {
                        removePending(sourceUri);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    if(isCurrent || (cacheMap.hasItem(sourceUri))) {
                        cacheMap.setStatus(sourceUri, CacheItem.CacheState.ERROR);

                        // A message from the downloader is passed on with the URI. Without one,
                        // broadcastError sends an ERROR with an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent i = new Intent();
                            i.setAction(ACTION_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            i.putExtra(EXTRA_FILE, sourceUri);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            broadcastError();
                        }
                    }

                    // Like the cancel path, the slot is released only for current or pending
                    // downloads. When the last one ends, the map is saved if changed and the
                    // notification is removed.
                    if(isCurrent || (isPending(sourceUri))) {
                        removePending(sourceUri);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads belonging to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.KEY");
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    String destPath = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.PATH");

                    // The autoplay handling matches the direct download path, so playback can
                    // start whichever way the item was recorded.
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URI is counted down and may end the foreground state.
                    // Otherwise the result is just relayed as DOWNLOADED.
                    if(isPending(sourceUri)) {
                        removePending(sourceUri);
                        broadcastDownloaded(sourceUri, destPath);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(sourceUri, destPath);
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.KEY");
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    // A URI that is not pending is ignored, since no slot was counted for it here.
                    if(isPending(sourceUri)) {
                        removePending(sourceUri);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.ixtenix.mtl.barakallah.extra.KEY");
                if((sourceUri != null) && (sourceUri.length() > 0)) {
                    // As with cancel, a failed update releases the slot only for pending URIs, and
                    // it sends no error broadcast.
                    if(isPending(sourceUri)) {
                        removePending(sourceUri);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFilename are ignored. Each outcome clears
     * savingFilename, so a later save of the same name is accepted, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename))) {
                    // lastSaveTime is stamped only on success. After a cancel or an error
                    // hasChanged stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction(ACTION_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                    savingFilename = "";

                    if((pendingSaveFilename != null) && (pendingSaveFilename.length() > 0)) {
                        // Cleared after startLoad, since startLoad skips a name that is already
                        // loading, and the queued name must not linger either way.
                        startLoad(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if((pendingSaveFilename != null) && (pendingSaveFilename.length() > 0)) {
                        startLoad(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if((pendingSaveFilename != null) && (pendingSaveFilename.length() > 0)) {
                        startLoad(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.length() > 0)) {
                    boolean update = false;
                    // In merge-and-delete mode the loaded file is folded into the current state
                    // and then removed. Otherwise the load is an ordinary load of the current
                    // file.
                    boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(delete) {
                        // Merge the loaded map into the current one, then drop its file
                        if(! filename.equals(currentFilename)) {
                            // The map registered under the loaded name takes this service's
                            // listeners, calls merge with the old current map, and is then
                            // registered under currentFilename as the new current map.
                            AudioCacheMap map = getCacheMap(filename);
                            if(map != null) {
                                update = true;
                                map.deleteListener = fileDeleteListener;
                                map.statusListener = itemStatusListener;

                                if((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // result of that deletion is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    DeleteFileTask.Listener listener = new DeleteFileTask.Listener() {
                                        @Override
                                        public void onDeleted(boolean success) { }
                                    };
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(listener);
                                    deleteFileTask.execute(filePath);
                                }
                                // Marks the file as not found so isNotFound reports it, and drops
                                // its registry entry so getCacheMap for that name returns null.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) cacheMaps.remove(filename);
                            }
                        }
                    }
                    else {
                        // A load result for a file that is no longer current is ignored, apart from
                        // ending its load. Only the registered map remains for that file.
                        if (filename.equals(currentFilename)) {
                            // setCurrentFile adopts the registered map again, merging only when a
                            // different map is current.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingSaveFilename)) {
                                pendingSaveFilename = "";
                            }
                            update = true;
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }

                    // Stamps lastChangeTime so the loaded or merged content counts as unsaved,
                    // then broadcasts LOADED. A merge-and-delete load leaves loadingFilename as it
                    // was.
                    if(update) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        if(! delete) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel results for any name other than the tracked load are ignored.
                if((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only remembered as not found, with no error
                // broadcast. markNotFound ignores a null or empty name.
                if(delete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-mode loads are dropped without any broadcast. Errors for the
                // tracked load are reported and end that load.
                if(! delete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map was ever registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if((filename != null) && (filename.length() > 0)
            && (cacheMaps != null)
            ) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound writes, under the key prefix plus the filename; for example
     * "x.map" is read from "notfound_x.map". The filename must not be null, and an empty name
     * gives false without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_CACHE_MAP_FILE, Context.MODE_PRIVATE);
            if(sp != null) {
                String key = KEY_PREFIX_NOT_FOUND + filename;
                result = sp.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * apply writes the preference asynchronously. Nothing in this class ever clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_CACHE_MAP_FILE, Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    String key = KEY_PREFIX_NOT_FOUND + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Action and extra names for intents sent to this service and broadcasts sent from it. Clients
     * match these exact strings.
     */
    public static final String EXTRA_FILENAME = "com.ixtenix.mtl.barakallah.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixtenix.mtl.barakallah.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixtenix.mtl.barakallah.extra.MERGE_AND_DELETE";

    private static final String ACTION_LOADED = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.SAVED";
    public static final String EXTRA_FILE = "com.ixtenix.mtl.barakallah.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixtenix.mtl.barakallah.extra.ERROR_MESSAGE";

    static final String EXTRA_STATUS ="com.ixtenix.mtl.barakallah.extra.STATUS";
    public static final String ACTION_STATUS_CHANGE = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.ERROR";
    private static final String ACTION_DELETED = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.DELETED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String EXTRA_FROM_URI = "com.ixtenix.mtl.barakallah.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixtenix.mtl.barakallah.extra.TO_PATH";
    public static final String ACTION_START = "com.ixtenix.mtl.barakallah.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.ixtenix.mtl.barakallah.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DOWNLOADING = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.ixtenix.mtl.barakallah.AudioCache.broadcast.CANCELLED";
    public static final String EXTRA_OVERWRITE = "com.ixtenix.mtl.barakallah.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixtenix.mtl.barakallah.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixtenix.mtl.barakallah.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.ixtenix.mtl.barakallah.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ixtenix.mtl.barakallah.extra.TOTAL_BYTES";
    public static final String ACTION_DELETE = "com.ixtenix.mtl.barakallah.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.ixtenix.mtl.barakallah.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.ixtenix.mtl.barakallah.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixtenix.mtl.barakallah.AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixtenix.mtl.barakallah.extra.ONLY_IF_CHANGED";

    /**
     * Name of the SharedPreferences file that holds the not-found flags, and the prefix put before
     * each cache filename to form a flag key.
     */
    private static final String PREFERENCE_CACHE_MAP_FILE = "AudioCacheService";
    private static final String KEY_PREFIX_NOT_FOUND = "notfound_";

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every call.
        return new LocalBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later require a channel before notifications can be posted. Its id
        // "audio_cache" must match the one used in getNotificationBuilder, and it is low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer attaches only the delete listener, so the status listener is set
        // here for both a kept map and a replaced one.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is registered only once. Every sender adds CATEGORY_DEFAULT, and an intent
        // matches only a filter that lists all of its categories, so each filter must list that
        // category too.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixtenix.mtl.barakallah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the tracked save, so no stale name can
                // block a new save.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver resets the tracked load in the same way.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Saves the current map under the given name. startSaver ignores a null or empty name.
     */
    void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, so
     * getCacheMap(filenameToSave) already returns it when that service runs. A second request for
     * a name still being saved is skipped.
     */
    private void startSaver(String filenameToSave, AudioCacheMap map) {
        if(filenameToSave != null) {
            if ((filenameToSave.length() > 0) && (map != null)) {
                if (!filenameToSave.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filenameToSave, map);
                    intent.putExtra(EXTRA_FILENAME, filenameToSave);
                    savingFilename = filenameToSave;
                    // Started as a foreground service, which Android 8.0 and later require of a
                    // service started while the app may be in the background.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public String getCacheDirPath() {
        String result = "";
        if(cacheMap != null) result = cacheMap.getDirectory();
        return result;
    }

    /**
     * Sends an empty EXTRA_FILE rather than none, so receivers read "" and not null.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String sourceUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered, and a load is
     * started to fill it. Otherwise the registered map is adopted, merged with the old map only
     * when replaceMap is set and the two differ. currentFilename is updated in both cases.
     */
    void setCurrentFile(String filename, boolean replaceMap) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        }
        else {
            map.deleteListener = fileDeleteListener;
            map.statusListener = itemStatusListener;
            if((replaceMap) && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * A name already being loaded is skipped. The loader is started with startService and not as a
     * foreground service.
     */
    void startLoad(String filenameToLoad) {
        if(filenameToLoad != null) {
            if ((filenameToLoad.length() > 0)
                    && (! filenameToLoad.equals(loadingFilename))
                    ) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filenameToLoad);
                loadingFilename = filenameToLoad;
                startService(intent);

                // A save that was waiting to trigger this load no longer has to, since the load is
                // now running.
                if(filenameToLoad.equals(pendingSaveFilename)) {
                    pendingSaveFilename = "";
                }
            }
        }
    }

    /**
     * Saves under currentFilename. While that is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * setContentText and setProgress change the shared builder, and those changes persist between
     * uses, so queueDownload resets the text to "" before showing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, is already cached on disk, or a download was
     * started. Returns false for an invalid request or when the network policy forbids downloads.
     * The notification is shown and counted only when a download is started.
     */
    public boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Checked before the null test; isPending returns false for null, so a null URI still
        // reaches that test.
        if (isPending(fromUri)) {
            return true;
        }

        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() == 0)) {
            return false;
        }

        // A cached item whose file still exists is reported as already in cache. If the file is
        // gone, the request falls through to a new download.
        if ((!overwrite) && (cacheMap.isCached(fromUri))) {
            String downloadedPath = cacheMap.getPath(fromUri);
            File downloadedFile = new File(downloadedPath);
            if (downloadedFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, downloadedPath);
                return true;
            }
        }
        // When NetworkPolicy refuses, the method returns false without changing the item's status
        // or the notification.
        if (NetworkPolicy.isAllowed()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The notification is shown and the download counted before FileDownloader is started,
            // so the results always find a count to decrement.
            showForeground(notification);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();

            // The created path is stored in the map, and the intent reads it back through getPath.
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
            intent.putExtra("com.ixtenix.mtl.barakallah.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // This tag is what the downloader receiver compares with currentFilename to route the
            // result back here or on to the updater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra("com.ixtenix.mtl.barakallah.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixtenix.mtl.barakallah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            addPending(fromUri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The set is created on first use and set back to null by removePending when it empties.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    private void removePending(String fromUri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * This setter and the three below do nothing once onDestroy has set cacheMap to null.
     */
    public void setItemCached(String filename, boolean isCached) {
        if(cacheMap != null) {
            cacheMap.setCached(filename, isCached);
        }
    }

    public void setItemProgress(String filename, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public void setItemProgressStatus(String filename, int progress, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setProgressAndStatus(filename, progress, status);
        }
    }

    public void setItemStatus(String filename, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * A plain download: it does not overwrite an existing file and does not autoplay.
     */
    public boolean downloadFile(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the item is cached, even when its path is empty or the file is already
     * gone. The real outcome of a deletion arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(String fromUri) {
        boolean started = false;
        if((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)
                && (cacheMap.isCached(fromUri))
                ) {
            String toPath = cacheMap.getPath(fromUri);
            if((toPath != null) && (toPath.length() > 0)) {
                File file = new File(toPath);
                if(file.exists()) {
                    // The map is held here, since onDestroy may drop cacheMap before the task ends.
                    final AudioCacheMap map = cacheMap;
                    DeleteFileTask.Listener listener = new DeleteFileTask.Listener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setCached(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    };
                    DeleteFileTask deleteFileTask = new DeleteFileTask(listener);
                    deleteFileTask.execute(toPath);
                }
                else {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            started = true;
        }
        return started;
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean isInCache(String fromUri) {
        boolean result = false;
        if(cacheMap != null) result = cacheMap.isCached(fromUri);
        return result;
    }

    /**
     * Tests only whether the map holds an item for the URI, whether or not its file is on disk;
     * isInCache reads the cached flag.
     */
    public boolean isDownloaded(String fromUri) {
        boolean result = false;
        if(cacheMap != null) result = cacheMap.hasItem(fromUri);
        return result;
    }

    /**
     * Returns "" when no map is current, and otherwise whatever the map returns for the URI.
     */
    public String getFilePath(String fromUri) {
        String result = "";
        if(cacheMap != null) result = cacheMap.getPath(fromUri);
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public CacheItem getItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public String getItemName(String fromUri) {
        String result = "";
        if(cacheMap != null) result = cacheMap.getName(fromUri);
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late result can touch the map while it is
        // being released.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, since startSaver needs a non-null map. Any
        // registry entry for the map stays after this instance ends.
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent. Every branch returns START_NOT_STICKY, so the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if(ACTION_START.equals(action)) {
        }
        else if(ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename. When onlyIfChanged is set,
            // the save runs only if hasChanged is true.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if ((! onlyIfChanged) || (hasChanged())) {
                saveFile(filename);
            }
        }
        else if(ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to currentFilename in the same way. If both are empty, startLoad does
            // nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);

            return START_NOT_STICKY;
        }
        else if(ACTION_SET_ITEM.equals(action)) {

        }
        else if(ACTION_DOWNLOAD.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of queueDownload is not reported back to the sender of this intent; the
            // outcome arrives through the broadcasts instead.
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(ACTION_DELETE.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The deletion outcome likewise arrives only through the DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
