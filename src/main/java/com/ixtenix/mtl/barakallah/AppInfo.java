package com.ixtenix.mtl.barakallah;

import android.content.Context;

/**
 * The app's name, as given by its manifest label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Returns the string resource of the app's label.
     */
    public static int getNameResId(Context context) {
        // This is 0 when the manifest label is plain text instead of a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the app's name from the label resource given by {@link #getNameResId(Context)}.
     */
    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
