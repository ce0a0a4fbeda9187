/*
 * Handles one request at a time on the IntentService's worker thread; the load result reaches
 * callers only as a local broadcast, whose action tells which outcome occurred.
 */
package com.ixtenix.mtl.barakallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder, registers its map with
 * {@link AudioCacheService#registerCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras (EXTRA_FILENAME, EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixtenix.mtl.barakallah.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // The map is registered only when load returns; a missing or unreadable file leaves
            // any earlier registration for this name as it was.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // This clause must precede the IOException one, because FileNotFoundException is a
            // subclass of IOException and would otherwise be reported as ERROR.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            // A JSONException here means the file's text is not the JSON form written by save.
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.echo(action, intent));
    }
}
