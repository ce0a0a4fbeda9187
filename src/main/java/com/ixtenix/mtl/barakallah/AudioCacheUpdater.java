package com.ixtenix.mtl.barakallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED records a finished download (extra KEY = source URI, PATH = file) in the
 * cache file AUDIO_CACHE_FILENAME, which is not the cache service's current file: the map
 * registered under that name, else the one in the file, else a new one, is marked cached and
 * DOWNLOADED and written to the file. Broadcasts SAVED or ERROR with the request's extras. It is
 * started as a foreground service and shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.ixtenix.mtl.barakallah.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixtenix.mtl.barakallah.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.ixtenix.mtl.barakallah.extra.KEY";
    static final String EXTRA_PATH = "com.ixtenix.mtl.barakallah.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            // A registered map is changed in place, so everyone holding it sees the new entry as
            // well.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and cached flag are set before the status, so a status listener, told inside
            // setStatus, finds the entry complete. A map loaded or made here has no listener and
            // is not registered.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.echo(action, intent));
    }
}
