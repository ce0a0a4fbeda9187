/*
 * Robolectric tests for Audio619889_PlaylistManager, a service driven by intents named PREFIX +
 * "action." + name, and for Playlist's navigation rules. A receiver registered in setUp records
 * each of the manager's broadcasts into seen as "NAME" or "NAME:status". Tests therefore assert
 * the exact order of loading, expanding, saving and error broadcasts. The manager is driven either
 * by launching the screen, which sends its own requests, or by send(), which starts the service
 * and settles. For PLAYLIST_LOADED the recorded status comes from readStatus rather than the
 * intent. For PLAYLIST_EXPANDED it records whether the refresh menu item showed progress at that
 * moment.
 */
package com.ixtenix.mtl.barakallah;

import static com.ixtenix.mtl.barakallah.Audio619889_PlaylistManager.BROADCAST_PARAM_FILENAME;
import static com.ixtenix.mtl.barakallah.Audio619889_PlaylistManager.getSharedPlaylist;
import static com.ixtenix.mtl.barakallah.Audio619889_PlaylistManager.readStatus;
import static com.ixtenix.mtl.barakallah.Audio619889_PlaylistManager.setSharedPlaylist;
import static com.ixtenix.mtl.barakallah.Playlist.AdvanceReason.COMPLETED;
import static com.ixtenix.mtl.barakallah.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist on opening the screen, its refresh, the playlist manager's intents, and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common start of the manager's action and broadcast names; a broadcast's action is PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = "com.ixtenix.mtl.barakallah.Audio619889.PlaylistManager.";
    /**
     * Name of the saved playlist JSON in the app's private files, found through getFileStreamPath.
     */
    private static final String FILE = "Audio619889_playlist.json";
    private static final String FOLDER = "Audio619889/playlist_1067302_873070_619889";
    /**
     * Titles the screen's rows must show, in order, once the three-track playlist is in place.
     */
    private static final List<String> TITLES = Arrays.asList("Tone A", "Tone C", "Tone E");

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost and its own
     * seen list.
     */
    private final AppHost host = new AppHost();
    /** The manager's broadcasts as they reach a receiver registered before the screen's. */
    private final List<String> seen = new ArrayList<>();
    /** The refresh menu item, whose progress is noted when PLAYLIST_EXPANDED arrives. */
    private MenuItem refreshItem;

    @Before
    public void setUp() {
        setSharedPlaylist(null);
        // The filter takes the five broadcast names the tests expect.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // A filter matches an intent only if it holds each of the intent's categories, so
        // CATEGORY_DEFAULT is added to let broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The last dot-separated part of the action is the short name; for example
                // "...broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(Audio619889_PlaylistManager.BROADCAST_PARAM_STATUS);
                if (name.equals("PLAYLIST_LOADED")) {
                    // The LOADED entry records the status saved at that moment, as in
                    // "PLAYLIST_LOADED:FRESH".
                    status = readStatus(host.app).name();
                } else if (name.equals("PLAYLIST_EXPANDED") && refreshItem != null) {
                    // The refresh item shows progress through an action view, so its presence at
                    // this moment shows whether the progress was still up when the expansion was
                    // reported.
                    status = (refreshItem.getActionView() != null) ? "progress" : "no progress";
                }
                seen.add((status == null) ? name : name + ":" + status);
            }
        }, filter);
    }

    @Test
    public void firstOpenExpandsAndSaves_secondOpenLoadsSavedFile() {
        // On a first open there is no saved file, so loading fails with NOT_FOUND. The playlist is
        // expanded from resources and then saved, which leaves the file on disk and the status
        // SAVED.
        ActivityController<Audio619889> screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(TITLES, rowTitles(screen.get()));
        assertTrue(host.app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        // The screen is torn down fully and settled before the second launch, so the second run
        // starts from the saved file alone. That file is fresh, so it is loaded and then saved
        // again.
        screen.pause().stop().destroy();
        host.settle();
        seen.clear();
        screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), seen);
        assertEquals(TITLES, rowTitles(screen.get()));
    }

    @Test
    public void refreshShowsProgressOnItsItemUntilExpanded() {
        Audio619889 activity = host.launch().get();
        // The item is looked up after launch, once the options menu exists; it starts without a
        // progress view.
        refreshItem = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refreshItem.getActionView());
        seen.clear();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The progress view appears as soon as refresh is clicked, before any queued work runs.
        assertNotNull(refreshItem.getActionView());
        host.settle();
        // The progress view is still present when EXPANDED is delivered, and gone once everything
        // has settled.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:progress", "PLAYLIST_SAVED"), seen);
        assertNull(refreshItem.getActionView());
        assertEquals(TITLES, rowTitles(activity));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() {
        // An empty playlist carrying the screen's id is made shared, so the play request below
        // names a playlist that has no tracks yet.
        Playlist empty = new Playlist.PlaylistBuilder(Audio619889.class.getName(), FOLDER).build();
        setSharedPlaylist(empty);
        // A play request that waits for this playlist is carried out with the expanded one.
        AudioService player = host.service(AudioService.class);
        send(new Intent("com.ixtenix.mtl.barakallah.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.ixtenix.mtl.barakallah.extra.TRACK_INDEX", 1)
                .putExtra("com.ixtenix.mtl.barakallah.extra.PLAYLIST_ID", empty.id));
        // Expanding replaces the shared playlist with a filled one. The waiting play request then
        // runs on that new object, which isSameAs() treats as the same playlist as the empty one.
        send(expandIntent());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        Playlist expanded = getSharedPlaylist();
        assertSame(expanded, player.getPlaylist());
        assertEquals("Tone C", player.getNowPlayingText());
        assertTrue(expanded.isSameAs(empty));
        assertEquals(FOLDER, expanded.folder);
        assertEquals("tone_c.wav", expanded.getItemUri(1));
        seen.clear();

        // After CANCEL, a load with a 24 h max age (86400000 ms) reports CANCELLED_LOADING first.
        // Every broadcast after it must be CANCELLED_EXPANDING, however many the expansion sends.
        // The shared playlist stays the one expanded before.
        send(manager("CANCEL"));
        send(loadIntent(86400000L));
        send(expandIntent());
        assertEquals("ERROR:CANCELLED_LOADING", seen.get(0));
        for (String broadcast : seen.subList(1, seen.size())) {
            assertEquals("ERROR:CANCELLED_EXPANDING", broadcast);
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        assertSame(expanded, getSharedPlaylist());
    }

    @Test
    public void staleBrokenAndMissingInputsAreNotLoaded() throws Exception {
        // A saved one-track playlist older than the screen's max age (24 h): STALE, expanded anew.
        Playlist old = new Playlist.PlaylistBuilder(Audio619889.class.getName(), FOLDER)
                .addTracks(new String[]{"old.wav"}, new String[]{"Old"}, new String[]{""}, new String[]{"FILE"})
                .build();
        setSharedPlaylist(old);
        // The SAVE intent writes the one-track playlist to FILE.
        send(manager("SAVE")
                .putExtra(BROADCAST_PARAM_FILENAME, FILE));
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long start = System.currentTimeMillis();
        // savedAt is moved back 24 h plus one minute (86400000 + 60000 ms) before the test
        // started, just past the screen's max age.
        json.put("savedAt", start - 86400000L - 60000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        seen.clear();
        ActivityController<Audio619889> screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(TITLES, rowTitles(screen.get()));
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The new save stamps savedAt with the current time, so it is not earlier than start.
        assertTrue(json.getLong("savedAt") >= start);
        screen.pause().stop().destroy();
        host.settle();

        // A broken file is not loaded.
        setSharedPlaylist(null);
        // The file is cut off inside its items array, so it is not valid JSON. Loading it with max
        // age 0 reports ERROR_LOADING and sets no shared playlist.
        Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
        seen.clear();
        send(loadIntent(0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), seen);
        assertNull(getSharedPlaylist());

        // Missing file name, nothing to expand, nothing to save: ERROR with the matching status.
        seen.clear();
        send(manager("LOAD"));
        send(expandIntent());
        send(manager("SAVE")
                .putExtra(BROADCAST_PARAM_FILENAME, FILE));
        // Each ERROR carries its matching status; readStatus then returns the last one, from the
        // failed save.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), seen);
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(host.app));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatModes() {
        android.content.res.Resources res = host.app.getResources();
        // Builds a three-track playlist from the same resource arrays as the screen, so the valid
        // indices are 0 to 2 and getItem returns null outside them.
        Playlist p = new Playlist.PlaylistBuilder("id", FOLDER).addTracks(
                res.getStringArray(R.array.Audio619889_track_files), res.getStringArray(R.array.Audio619889_track_titles),
                res.getStringArray(R.array.Audio619889_track_descriptions),
                res.getStringArray(R.array.Audio619889_track_types)).build();
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // A new playlist has no current track, so the first next gives 0. With repeat off,
        // stepping past either end returns -1 and leaves the current index where it was: 2 after
        // the last next, 0 after the last previous.
        assertEquals(0, p.next(MANUAL));
        assertEquals(1, p.next(COMPLETED));
        assertEquals(2, p.next(MANUAL));
        assertEquals(-1, p.next(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps: previous from 0 gives 2, and next from 2 gives 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(COMPLETED));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Single repeat only holds the track when it completes; a manual next still moves on, here
        // from 0 to 1.
        assertEquals(0, p.next(COMPLETED));
        assertEquals(1, p.next(MANUAL));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode the steps follow shuffleOrder [2, 0, 1], not the index. From 2, next
        // gives 0 then 1, then -1 at the end of the order. previous from 1 gives 0. With repeat
        // all, previous from 0 wraps to 2 and then goes back from 2 to 1, and next from 1 wraps to
        // 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(MANUAL));
        assertEquals(1, p.next(COMPLETED));
        assertEquals(-1, p.next(MANUAL));
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        assertEquals(2, p.next(COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Single repeat keeps 2 on completion, while a manual next follows the order from 2 to 0.
        assertEquals(2, p.next(COMPLETED));
        assertEquals(0, p.next(MANUAL));

        // shuffle(): each order is a permutation of all indices, and the orders vary.
        Set<List<Integer>> orders = new HashSet<>();
        // With three tracks there are six orders, so 60 shuffles that all came out the same would
        // be very unlikely unless shuffle() never varied the order.
        for (int i = 0; i < 60; i++) {
            p.shuffle();
            List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
            sorted.sort(null);
            assertEquals(Arrays.asList(0, 1, 2), sorted);
            orders.add(new ArrayList<>(p.shuffleOrder));
        }
        assertTrue(orders.size() > 1);

        // Arrays of unequal length give no items.
        assertEquals(0, new Playlist.PlaylistBuilder("id", FOLDER).addTracks(new String[]{"a", "b"},
                new String[]{"A"}, new String[]{"", ""}, new String[]{"FILE", "FILE"}).build().getCount());
    }

    private void send(Intent intent) {
        // Settling after startService lets the manager handle the intent and deliver its
        // broadcasts before the caller asserts on seen.
        host.app.startService(intent);
        host.settle();
    }

    private Intent manager(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio619889_PlaylistManager.class);
    }

    private Intent loadIntent(long maxAge) {
        // The max-age extra is in milliseconds. Its key starts with
        // "com.ixtenix.mtl.barakallah.PlaylistManager.", which has no "Audio619889." segment,
        // unlike PREFIX.
        return manager("LOAD")
                .putExtra(BROADCAST_PARAM_FILENAME, FILE)
                .putExtra("com.ixtenix.mtl.barakallah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expandIntent() {
        String extra = "com.ixtenix.mtl.barakallah.PlaylistManager.extra.";
        // Names the four resource arrays to expand from and the file to write. The save flag makes
        // each successful expansion be followed by PLAYLIST_SAVED.
        return manager("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio619889_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio619889_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio619889_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio619889_track_types)
                .putExtra(BROADCAST_PARAM_FILENAME, FILE)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** The first text of each row of the screen's list. */
    private static List<String> rowTitles(Audio619889 activity) {
        // The rows are the children of the recycler's first child, read in display order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(firstText(rows.getChildAt(i)));
        }
        return titles;
    }

    private static String firstText(View view) {
        // Searches depth first and returns the text of the first TextView found, or null when the
        // subtree has none. The loop condition also ends at once for a view that is neither a
        // TextView nor a group.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
