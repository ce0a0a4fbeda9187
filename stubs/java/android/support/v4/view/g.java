package android.support.v4.view;

import android.view.MenuItem;

import com.ixtenix.mtl.barakallah.R;

/**
 * Stand-in for the support library's menu-item helper that the screen calls by the short name
 * {@code g}; the library is not served here. It shows and hides the progress of a running
 * refresh on a menu item: the item's action view becomes a spinning progress bar (layout
 * {@code refresh_progress}, inflated by the framework with the menu's context) and goes back to
 * the plain icon afterwards.
 */
public final class g {

    private g() {
    }

    /** Starts the refresh progress on the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Stops the refresh progress: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
