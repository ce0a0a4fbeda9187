/*
 * Tests the track-info dialog opened from group 6 of a row's context menu: a ProgressDialog
 * appears first, and after host.settle() an info dialog shows or hides each field by what is known
 * about the track. The static helpers long-press a row, pick a menu entry by group id and return
 * the latest dialog. openWith swaps in a one-track playlist through the manager's loaded
 * broadcast. A local HttpServer on a free port serves statistics for a live stream, and
 * ShoutcastStats.parse is also checked directly on answers it accepts and refuses. The static
 * shared playlist is cleared after each test.
 */
package com.ixtenix.mtl.barakallah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Track info from a row's context menu; the Shoutcast statistics it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void reset() {
        Audio619889_PlaylistManager.setSharedPlaylist(null);
    }

    /** Long-presses the row: its context menu. */
    static AlertDialog menu(Audio619889 screen, int row) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // performLongClick returns true only when the long press was handled; the menu is then the
        // dialog Robolectric recorded last.
        assertTrue(rows.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses the menu's entry of the group (item id = the row); false when there is none. */
    static boolean pick(AlertDialog menu, int row, int group) {
        // Entries are MenuItems in menu order, and the first entry in the group is clicked.
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem entry = (MenuItem) entries.getItem(i);
            if (entry.getGroupId() == group) {
                // Every entry's item id is the row index, so any other id means the menu belongs
                // to a different row.
                assertEquals(row, entry.getItemId());
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        return false;
    }

    /** Long-press and choice; returns the dialog shown last. */
    static Dialog choose(Audio619889 screen, int row, int group) {
        assertTrue(pick(menu(screen, row), row, group));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so one call can assert both that a field is absent and
        // what it says.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsPlaylistTitleAndDescriptionAfterProgress() {
        ActivityController<Audio619889> controller = host.launch();
        Audio619889 screen = controller.get();
        // Row 1 is Tone C; group 6 first shows a ProgressDialog with the getting-track-info
        // message.
        Dialog progress = choose(screen, 1, 6);
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());

        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // (Robolectric's removeDialog forgets the progress dialog without dismissing it)
        assertNotSame(progress, info);
        assertTrue(info.isShowing());
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("A short C tone", text(info, R.id.description_text));
        // A track from the assets has only a title and a description; the artist, album, year and
        // Shoutcast sections all stay GONE.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        // Rotated while the info is read, the playlist being loaded anew: the restored progress
        // dialog (the platform prepares it again; Robolectric keeps dialogs itself) still ends in the info.
        choose(screen, 1, 6);
        controller.recreate().get().showDialog(3);
        host.settle();
        assertEquals("Tone C", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Opens the screen and hands it, as the manager's LOADED answer, a playlist of one track "Radio". */
    static ActivityController<Audio619889> openWith(AppHost host, String uri, AudioItem.Type type) {
        ActivityController<Audio619889> controller = host.launch();
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.uri = uri;
        stream.title = "Radio";
        stream.description = "A live radio";
        stream.type = type;
        // The playlist built under the screen's class name is placed in the manager's static slot
        // before the broadcast tells the screen to read it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio619889.class.getName(), "radio");
        builder.items = new ArrayList<>(List.of(stream.build()));
        Audio619889_PlaylistManager.setSharedPlaylist(builder.build());
        Intent loaded = new Intent(Audio619889_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts delivery to the main thread, so settle() runs before the
        // controller is returned.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(loaded);
        host.settle();
        return controller;
    }

    @Test
    public void liveStreamShowsServerStatisticsOrTitleAloneWhenServerIsDown() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress() later gives back for the
        // stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler, on the same host and port as the stream, so the statistics
        // below appear only if they are fetched from that path.
        server.createContext("/7.html", exchange -> {
            // Six numbers and then the title: current 5, status 1, peak 9, max 50, unique 4,
            // bitrate 64. Commas after the sixth field stay part of the title.
            byte[] body = "<html><body>5,1,9,50,4,64,Artist - Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            ActivityController<Audio619889> controller = openWith(host, uri, AudioItem.Type.LIVE_STREAM);
            Audio619889 screen = controller.get();
            assertTrue(choose(screen, 0, 6) instanceof ProgressDialog);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            String separator = System.getProperty("line.separator");
            // The live title comes after the playlist title, separated by a blank line built from
            // the platform line separator.
            assertEquals("Radio" + separator + separator + "Artist - Song, Live", text(info, R.id.title_text));
            String stats = text(info, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_peak_listeners, 9)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 50)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
            assertEquals("A live radio", text(info, R.id.description_text));
            // The first screen is torn down before the server stops, so the second screen reaches
            // the same URI with nothing listening.
            controller.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
        // Robolectric prepares a managed dialog only when it creates it, so a fresh screen shows this one
        Audio619889 screen = openWith(host, uri, AudioItem.Type.LIVE_STREAM).get();
        choose(screen, 0, 6);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // With the server down, the title stands alone and the Shoutcast section is hidden, but
        // the description still shows.
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A live radio", text(info, R.id.description_text));
    }

    @Test
    public void statisticsParsingAndAnswersThatAreNotStatistics() throws Exception {
        // The numbers sit inside the body; the HTML around them and the trailing newline are not
        // part of any field.
        ShoutcastStats stats = ShoutcastStats.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,0,30,100,11,128,Band, The - Song, Part 2</body></html>\n");
        assertEquals(12, stats.currentListeners);
        assertEquals(0, stats.status);
        assertEquals(30, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(11, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Band, The - Song, Part 2", stats.getStreamTitle());
        // A trailing comma after six numbers gives a real result with an empty title, not the
        // shared empty instance.
        ShoutcastStats untitled = ShoutcastStats.parse("1,1,1,32,1,96,");
        assertNotSame(ShoutcastStats.empty(), untitled);
        assertEquals("", untitled.getStreamTitle());
        assertEquals(96, untitled.bitrate);

        // Each refused answer returns the one shared empty() instance, compared by identity: six
        // numbers with no title comma, a page with no numbers, a non-numeric field, and empty
        // input.
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("1,1,1,32,1,96"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>Not found</body></html>"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("one,1,1,32,1,96,Song"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse(""));

        // A server without the statistics page (404) gives no statistics either
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server has no contexts, so it answers every request with 404.
        server.start();
        try {
            AtomicReference<ShoutcastStats> answer = new AtomicReference<>();
            // The task passes its result to the callback; after settle() that result must be
            // empty().
            new StreamInfoTask(answer::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;");
            host.settle();
            assertSame(ShoutcastStats.empty(), answer.get());
        } finally {
            server.stop(0);
        }
    }
}
