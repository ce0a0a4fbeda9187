/*
 * Robolectric tests for setting a row's track as the ringtone or alarm sound through the entries
 * that TrackInfoTest opens on the screen. The Before method mounts external storage and records
 * every RINGTONE_SET and ERROR broadcast from SetRingtoneService. The write-settings app op and
 * the storage permission are set per test. startedSetRingtone() shows whether a choice reached the
 * service by looking for its start intent, and a test settles only when it wants that intent
 * carried out. The full run checks the copied file, its MediaStore entry and the new system
 * default. The other tests check the prompts, the toasts and the extras passed to the service.
 */
package com.ixtenix.mtl.barakallah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A row's track as ringtone / alarm sound, the permission flow and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();
    /**
     * The actions of the service's broadcasts, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void device() {
        // Storage is mounted by default so that only the test that unmounts it hits the
        // missing-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void reset() {
        // Clears the static shared playlist so the next test's screen does not find this one's.
        Audio619889_PlaylistManager.setSharedPlaylist(null);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes the
        // screen treat the permission as missing.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The SetRingtoneService intent started and not yet delivered, or null. */
    private Intent startedSetRingtone() {
        // Returns the first started intent aimed at SetRingtoneService, matched by class name.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void ringtoneAndAlarmAreCopiedAddedToMediaStoreAndMadeDefault() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio619889 screen = host.launch().get();
        byte[] track;
        try (InputStream in = screen.getAssets().open("Audio619889/playlist_1067302_873070_619889/tone_c.wav")) {
            track = in.readAllBytes();
        }
        // Each case holds the menu entry to choose (1 for ringtone, 3 for alarm), the
        // RingtoneManager type, the folder the copy must land in, and the MediaStore flag column
        // that must be set.
        Object[][] cases = {{1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] c : cases) {
            broadcasts.clear();
            TrackInfoTest.choose(screen, 1, (Integer) c[0]);
            host.settle();
            // Exactly one RINGTONE_SET and no ERROR must arrive for each choice.
            assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) c[1]);
            assertNotNull(uri);
            assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            try (Cursor entry = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE, (String) c[3], MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                // The DATA column gives the copy's path. The copy must sit in the expected folder
                // and match the asset byte for byte. The entry must carry the track title, have
                // its flag set to 1 and no longer be pending.
                assertTrue(entry.moveToFirst());
                File copy = new File(entry.getString(0));
                assertEquals(c[2], copy.getParentFile().getName());
                assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
                assertEquals("Tone C", entry.getString(1));
                assertEquals(1, entry.getInt(2));
                assertEquals(0, entry.getInt(3));
            }
        }
        // The ringtone and the alarm each get their own entry, so the two defaults differ.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /** The system's permission prompt: the storage request it got, answered as the user did. */
    private void answerPermissionPrompt(ShadowActivity activity, int result) {
        // Activity.requestPermissions starts an activity for result with
        // ACTION_REQUEST_PERMISSIONS. Handing back the names and results through receiveResult
        // delivers the answer to the screen as the system would.
        Intent prompt = activity.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        activity.receiveResult(prompt, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void writeSettingsThenStoragePermissionFlow() {
        // Without write-settings access, choosing the ringtone first shows a confirmation dialog.
        // Its positive button opens the system page for this package.
        allowWriteSettings(false);
        Audio619889 screen = host.launch().get();
        ShadowActivity activity = shadowOf(screen);

        AlertDialog confirm = (AlertDialog) TrackInfoTest.choose(screen, 0, 1);
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());

        // Back from the settings screen with access granted: the storage permission is asked for
        allowWriteSettings(true);
        activity.receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        answerPermissionPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertNull(startedSetRingtone());

        // Alarm sound, storage granted at the prompt: the service gets the row's track
        TrackInfoTest.choose(screen, 2, 3);
        answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED);
        Intent started = startedSetRingtone();
        assertNotNull(started);
        AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("tone_e.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("Audio619889/playlist_1067302_873070_619889",
                started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    @Test
    public void refusalsShowTheToastAndStartNothing() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio619889 screen = host.launch().get();

        // With storage unmounted, choosing the alarm shows the refusal toast that names the alarm
        // sound, and the service is not started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // No phone: a menu opened before refuses the ringtone, a new one has no Ringtone entry, alarms go on
        AlertDialog menu = TrackInfoTest.menu(screen, 0);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(TrackInfoTest.pick(menu, 0, 1));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
        assertFalse(TrackInfoTest.pick(TrackInfoTest.menu(screen, 0), 0, 1));
        TrackInfoTest.choose(screen, 0, 3);
        assertNotNull(startedSetRingtone());
        // Settling lets the started service finish before the next screen opens.
        host.settle();

        // A screen opened on a live stream refuses the alarm choice with the live-stream toast and
        // starts nothing.
        Audio619889 streamScreen = TrackInfoTest.openWith(host, "http://127.0.0.1:9/stream", AudioItem.Type.LIVE_STREAM).get();
        TrackInfoTest.choose(streamScreen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
    }
}
