package com.ixtenix.mtl.barakallah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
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
        // Called in onCreate, before any intent is handled, as a service started in the foreground
        // must do promptly. The id is shared with AudioCacheUpdater, so both show the same
        // notification.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    /** The notification shown while a cache file is written (this service and AudioCacheUpdater). */
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later the notification shows only if the app has created a channel with
        // this id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when nothing is registered under the name; the file is then left untouched and
        // ERROR is sent.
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
        // Sent in every case, so the caller always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.echo(action, intent));
    }
}
