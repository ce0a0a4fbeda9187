/*
 * Drives the Audio619889 playlist screen under Robolectric: each test taps rows, control icons or
 * menu items, then checks views, toasts, shared preferences, started intents and the AudioService
 * that host.service returns. Every test starts from a fresh AppHost. The static shared playlist of
 * Audio619889_PlaylistManager is cleared first, so a playlist left by one test cannot reach the
 * next. After a tap that plays a track, and after recreating the screen, host.settle() runs before
 * anything is asserted. The private helpers at the end turn the recycler, the preference file, the
 * options menu and the share intent into plain values to compare.
 */
package com.ixtenix.mtl.barakallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen: its controls and rows, shuffle, repeat, share, go to current track and the state kept over recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Name of the preference file holding PLAYLIST_MODE and REPEAT_MODE; prefs() opens it with
     * mode 0, the private mode.
     */
    private static final String PREFS = "com.ixtenix.mtl.barakallah.AudioActivity";
    private AppHost host;

    /**
     * Runs before every test; the shared playlist is static and outlives a test, so it is reset
     * along with the host.
     */
    @Before
    public void reset() {
        Audio619889_PlaylistManager.setSharedPlaylist(null);
        host = new AppHost();
    }

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack_tapPlaysAndMarksRow() {
        // A new screen has no current track, so the title, both times, the disabled seek bar and a
        // visible play button show the empty state.
        Audio619889 a = host.launch().get();
        assertEquals("Audio", a.getActionBar().getTitle().toString());
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // Rows are matched by position against the titles resource, so this holds only when there
        // is one row per track, in resource order.
        String[] titles = a.getResources().getStringArray(R.array.Audio619889_track_titles);
        ViewGroup rows = rows(a);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
        // The controls bar takes the theme's colorPrimary; its icons the toolbar theme's colours.
        TypedValue primary = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        // The cast needs the bar's background to be a ColorDrawable; its colour is compared with
        // the data of the resolved attribute.
        assertEquals(primary.data, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        int fg = a.getColor(R.color.toolbar_foreground);
        // PorterDuffColorFilter equality compares both colour and mode, so the icon must be tinted
        // with SRC_IN; filter() builds the expected value.
        assertEquals(filter(fg), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(fg, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        // The repeat indicator starts in the secondary colour, which the repeat loop below also
        // expects for OFF.
        assertEquals(filter(a.getColor(R.color.toolbar_secondary)),
                ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertFalse((a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Row 1 is the second title; the asserts below expect it to be Tone C.
        rows.getChildAt(1).performClick();
        host.settle();
        assertEquals("Tone C", text(a, R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Playback is checked at the service as well as in the play and pause views.
        assertTrue(host.service(AudioService.class).isPlaying());
        // Only the current track's row is marked.
        int mark = a.getColor(R.color.row_current);
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.playlist_item_title);
            // The i == 1 comparison fails both when the current row is unmarked and when another
            // row is marked; a row counts as marked only with a row_current ColorDrawable
            // background and a bold title.
            assertEquals(i == 1, row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == mark);
            assertEquals(i == 1, title.getTypeface() == Typeface.DEFAULT_BOLD);
        }
    }

    @Test
    public void shuffleButtonTogglesSavesAndIsReadBackBySubmenuAndNewScreen() {
        Audio619889 a = host.launch().get();
        // A track is played first so that the service has a playlist whose shuffle state can be
        // read after the toggle.
        rows(a).getChildAt(0).performClick();
        host.settle();
        int fg = a.getColor(R.color.toolbar_foreground);
        int secondary = a.getColor(R.color.toolbar_secondary);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // Shuffle off shows in the secondary colour; on shows in the foreground colour.
        assertEquals(filter(secondary), shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs(a, "PLAYLIST_MODE"));
        assertEquals(filter(fg), shuffle.getColorFilter());
        // The shuffle order has three entries, one for each of the three rows.
        Playlist served = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        assertEquals(3, served.shuffleOrder.size());

        // A second screen reads PLAYLIST_MODE back, so its indicator and its checked submenu item
        // both start at on.
        Audio619889 b = host.launch().get();
        assertEquals(filter(fg), ((ImageView) b.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(optionsMenu(b).findItem(R.id.shuffle_mode_on).isChecked());
        b.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs(b, "PLAYLIST_MODE"));
        assertTrue(optionsMenu(b).findItem(R.id.shuffle_mode_off).isChecked());

        // The screen leaves the shuffle items unhandled (returns false); the mode is set all the same.
        shadowOf(b).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs(b, "PLAYLIST_MODE"));
        assertTrue(optionsMenu(b).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesWithToastsPrefsAndService() {
        Audio619889 a = host.launch().get();
        AudioService service = host.service(AudioService.class);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // From OFF, each click moves one step: ONE_TRACK, ALL_TRACKS, then OFF again, so three
        // clicks end where the screen began. Each pair is the stored name and its toast.
        String[][] cycle = {{"ONE_TRACK", "Repeating current song"}, {"ALL_TRACKS", "Repeating all songs"},
                {"OFF", "Repeat is off"}};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < cycle.length; i++) {
            repeat.performClick();
            assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][0], prefs(a, "REPEAT_MODE"));
            // The stored string is the RepeatMode constant's name, so valueOf maps it straight to
            // the mode the service must report.
            assertEquals(Playlist.RepeatMode.valueOf(cycle[i][0]), service.getRepeatMode());
            assertTrue(optionsMenu(a).findItem(items[i]).isChecked());
            // Only the third step, OFF, shows the secondary colour.
            int color = a.getColor(i == 2 ? R.color.toolbar_secondary : R.color.toolbar_foreground);
            assertEquals(filter(color), repeat.getColorFilter());
        }
        // After the full cycle the mode is OFF and the icon is the plain repeat drawable;
        // ONE_TRACK below swaps in the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The Repeat submenu sets the mode without a toast.
        ShadowToast.reset();
        assertTrue(shadowOf(a).clickMenuItem(R.id.repeat_mode_single));
        // Because the toast was reset just before, null here shows that the submenu made no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs(a, "REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A fresh screen reads REPEAT_MODE back and checks the matching submenu item.
        Audio619889 b = host.launch().get();
        assertTrue(optionsMenu(b).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsCurrentItemOrAppNameAndContextMenuRow() {
        Audio619889 a = host.launch().get();
        // With nothing played, the shared text falls back to the app name.
        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        assertEquals("Listening to Barakallah", sharedText(a));

        // Once row 0 is playing, sharing names that track.
        rows(a).getChildAt(0).performClick();
        host.settle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone A", sharedText(a));

        // Long press on the third row opens its context menu; pick its Share entry (group 4).
        assertTrue(rows(a).getChildAt(2).performLongClick());
        // The context menu appears as an AlertDialog whose list adapter yields the MenuItems.
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menuDialog);
        ListView list = menuDialog.getListView();
        // share stays -1 unless a group 4 entry is found; that entry's item id is the row index, 2
        // here.
        int share = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getGroupId() == 4) {
                share = i;
                assertEquals(2, item.getItemId());
            }
        }
        assertTrue(share >= 0);
        // Sharing from the context menu names the long-pressed row's track (row 2, Tone E), not
        // the one playing (Tone A).
        shadowOf(list).performItemClick(share);
        host.settle();
        assertEquals("Listening to Tone E", sharedText(a));
    }

    @Test
    public void gotoCurrentTrackToastsAndRecreatedScreenKeepsStatusText() {
        ActivityController<Audio619889> controller = host.launch();
        // With no track played yet, go to current track only shows a toast.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        rows(controller.get()).getChildAt(2).performClick();
        host.settle();
        assertEquals("Tone E", text(controller.get(), R.id.track_title));
        Audio619889 before = controller.get();
        controller.recreate();
        host.settle();
        // Comparing by reference shows that recreate() built a new Audio619889 instance.
        assertTrue(before != controller.get());
        // The screen reloads its playlist and takes the title back from the service it rebinds.
        assertEquals("Tone E", text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        assertEquals(3, rows(controller.get()).getChildCount());
    }

    /**
     * The recycler's first child is used as the row container; each track row is one of its
     * children, by index.
     */
    private static ViewGroup rows(Audio619889 a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Audio619889 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns null when the key has never been written.
     */
    private static String prefs(Audio619889 a, String key) {
        return a.getSharedPreferences(PREFS, 0).getString(key, null);
    }

    /** The options menu as the screen fills and prepares it. */
    private static Menu optionsMenu(Audio619889 a) {
        // A PopupMenu that is never shown supplies a real Menu to inflate into; create is called
        // before prepare, in the platform's order, so checked states set during prepare show up.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sharedText(Audio619889 a) {
        // getNextStartedActivity removes the intent it returns, so each share consumes exactly one
        // started activity, and null fails the assert.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
