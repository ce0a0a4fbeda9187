package com.ixtenix.mtl.barakallah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad manager, whose ad network code is not rebuilt here: it loads no
 * ads, so the banner layout stays empty (and takes no room).
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner ad into the layout; loads none. */
    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    /** Would refresh the ads when the activity comes back to the front; there are none. */
    public static void onRestart() {
    }
}
