/*
 * Robolectric tests that drive the Audio619889 screen and AudioService together, from taps on
 * rows, buttons, the options menu and the seek bar to the service state and the texts the screen
 * shows. Every helper that acts as the user then calls host.settle(), so assertions see the state
 * after queued work has run. Playback time moves only when advance() idles the main looper for a
 * given duration, which runs the timers that update the clock and make it blink. Before each test
 * the shared playlist is cleared and the AudioService is taken from a new AppHost, so a test can
 * set up the service before launch().
 */
package com.ixtenix.mtl.barakallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtenix.mtl.barakallah.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback, pause / resume, stop, next / previous, seek, end of track and the error path of
 * AudioService, driven through the screen's rows, buttons, menu and seek bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset folder that holds the tones; toneSource() opens tone_c.wav here, and the extra
     * playlist in the next/previous test uses it as its folder.
     */
    private static final String FOLDER = "Audio619889/playlist_1067302_873070_619889";
    private AppHost host;
    private Audio619889 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // The shared playlist is static state, so clearing it keeps a playlist set in an earlier
        // test from being in place when this test's screen opens.
        Audio619889_PlaylistManager.setSharedPlaylist(null);
        host = new AppHost();
        // The service is taken before launch() so a test can give it another playlist and start it
        // before the screen exists.
        service = host.service(AudioService.class);
    }

    private void launch() {
        // host.launch() returns the activity's controller; get() gives the created screen.
        screen = host.launch().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        // Rows are the children of the recycler's first child, counted from 0 in playlist order.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    /** The one row drawn as the current track, or -1. */
    private int markedRow() {
        // Only the first three rows are checked, one per tone these tests play. A second matching
        // row fails the assert, so -1 means that no row has the current-track colour.
        int marked = -1;
        for (int i = 0; i < 3; i++) {
            if (((ColorDrawable) row(i).getBackground()).getColor() == screen.getColor(R.color.row_current)) {
                assertEquals("two rows marked", -1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int i) {
        row(i).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void advance(long millis) {
        // idleFor moves the main looper's clock and runs whatever is posted within that span, such
        // as clock updates and the pause blink; settling afterwards lets the work those timers
        // queue finish too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The stand-in decoder keys an asset by offset and length; the three tones share them. */
    private DataSource toneSource() throws IOException {
        // The descriptor is closed once the DataSource has been built from it. Because of the
        // shared offset and length, anything registered for this source applies to whichever tone
        // is played.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + "/tone_c.wav")) {
            return DataSource.toDataSource(fd);
        }
    }

    /**
     * Checks service and screen agree: the state is Playing, the playlist index is the given one,
     * the title is shown, and markedRow() finds exactly that row.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(index, markedRow());
    }

    @Test
    public void playRowShowsTrackAndTimeAdvances() throws Exception {
        // 3723000 ms is 3723 s, that is 1 h 2 min 3 s, which is why the total reads "1:02:03" and
        // the seek bar's max is the same millisecond count.
        host.durations.put(toneSource(), 3723000);
        launch();
        // Before any tap the screen shows the placeholder title and marks no row.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(-1, markedRow());

        tapRow(1);
        assertPlaying(1, "Tone C");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3723000, seekBar.getMax());
        assertEquals("1:02:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));

        // 3.5 s of playback shows as "0:03", because the clock drops the part-second. The progress
        // is checked only as a lower bound.
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void pauseBlinksAndPlayResumesFromSamePosition() {
        launch();
        tapRow(0);
        // The service's position is taken after the pause; 4000 ms of playback puts it at 4000 or
        // more.
        advance(4000);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 4000);

        View time = screen.findViewById(R.id.time_current);
        // While paused, the clock's visibility flips on each 500 ms step; two steps in a row must
        // each change it.
        int before = time.getVisibility();
        advance(500);
        int blinked = time.getVisibility();
        assertNotEquals(before, blinked);
        advance(500);
        assertNotEquals(blinked, time.getVisibility());
        // Three more seconds while paused must leave the position exactly where the pause put it.
        advance(3000);
        assertEquals(pausedAt, service.getCurrentPosition());

        // Resuming must show the clock again and go on from the paused position, not restart the
        // track.
        click(R.id.play);
        assertPlaying(0, "Tone A");
        assertEquals(View.VISIBLE, time.getVisibility());
        // settling lets the clock run a few ms while playing again
        int resumedAt = service.getCurrentPosition();
        assertTrue(resumedAt + " after " + pausedAt, resumedAt >= pausedAt && resumedAt < pausedAt + 200);
        // 4.0 s shows "0:04"; after 2.5 s more, 6.5 s shows "0:06".
        assertEquals("0:04", text(R.id.time_current));
        advance(2500);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void stopFromMenuResetsControls() {
        launch();
        tapRow(2);
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));

        // Stop reports position -1 from the service, while the screen resets its clock and seek
        // bar to 0.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        // The clock still reads "0:00" after three seconds, so no update timer runs on after the
        // stop.
        advance(3000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextPreviousMovePlayingTrackOrOnlyTheCursor() {
        // Another playlist of the app is playing when the screen opens
        Playlist other = new Playlist.PlaylistBuilder("other", FOLDER)
                .addTracks(new String[]{"tone_e.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"FILE"})
                .build();
        // The other playlist is set and started through the service's play action with track index
        // 0 before the screen opens, so the service plays a list the screen does not show.
        service.setPlaylist(other);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.ixtenix.mtl.barakallah.extra.TRACK_INDEX", 0));
        host.settle();
        launch();
        assertEquals("Other", service.getNowPlayingText());

        // While the other list plays, next and previous move only the marked row on this screen;
        // the first click puts the mark on some row, and later clicks move it by one.
        click(R.id.next);
        int cursor = markedRow();
        assertTrue(cursor >= 0);
        click(R.id.next);
        assertEquals(cursor + 1, markedRow());
        click(R.id.prev);
        assertEquals(cursor, markedRow());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(other, service.getPlaylist());
        assertEquals("Other", service.getNowPlayingText());
        assertEquals("No track", text(R.id.track_title));

        // Once a row of this playlist plays, the buttons move the playing track
        tapRow(0);
        assertPlaying(0, "Tone A");
        click(R.id.next);
        assertPlaying(1, "Tone C");
        click(R.id.next);
        assertPlaying(2, "Tone E");
        click(R.id.prev);
        assertPlaying(1, "Tone C");
        // Going back to a track starts it from the beginning, so the clock reads "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingSeekBarSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 65000 ms (1:05); 2.5 s later,
        // 67.5 s shows "1:07".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.settle();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(65000, seekBar.getProgress());
        advance(2500);
        assertEquals("1:07", text(R.id.time_current));
        assertPlaying(0, "Tone A");
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        launch();
        // OFF: the next track, then stop after the last
        menu(R.id.repeat_mode_off);
        tapRow(1);
        advance(AppHost.DEFAULT_DURATION_MILLIS + 1000);
        assertPlaying(2, "Tone E");
        assertTrue(service.getCurrentPosition() < 2000);
        // On the last track with repeat off, completing it stops playback and resets the controls.
        advance(AppHost.DEFAULT_DURATION_MILLIS + 1000);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));

        // ONE_TRACK: the same track again
        menu(R.id.repeat_mode_single);
        tapRow(1);
        advance(AppHost.DEFAULT_DURATION_MILLIS + 1000);
        assertPlaying(1, "Tone C");
        assertTrue(service.getCurrentPosition() < 2000);

        // ALL_TRACKS: from the last track to the first
        menu(R.id.repeat_mode_all);
        tapRow(2);
        advance(AppHost.DEFAULT_DURATION_MILLIS + 1000);
        assertPlaying(0, "Tone A");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void failingTrackShowsErrorAsTitle() throws Exception {
        launch();
        // An asset the player cannot open
        ShadowMediaPlayer.addException(toneSource(), new IOException("unreadable"));
        tapRow(1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        // A remote track that keeps failing is retried up to the limit, then reported
        String bad = "http://127.0.0.1:1/missing.mp3";
        // Row 2's item is replaced in the service's playlist with a remote one. Registering an
        // exception for its URI makes every attempt fail, so the retry counter reaches 3 before
        // the service gives up.
        AudioItem.Builder remote = new AudioItem.Builder();
        remote.uri = bad;
        remote.title = "Remote";
        service.getPlaylist().items.set(2, remote.build());
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("refused"));
        tapRow(2);
        assertEquals(3, service.retryCount);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote", text(R.id.track_title));
    }
}
