package com.ixtenix.mtl.barakallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME ({@link AudioCacheService#getCacheMap})
 * to that file in the app's files folder, then broadcasts SAVED or ERROR with the request's
 * extras. It is started as a foreground service and shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixtenix.mtl.barakallah.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
