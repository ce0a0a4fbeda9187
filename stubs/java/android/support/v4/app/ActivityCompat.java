package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's ActivityCompat, which is not served here: the
 * runtime-permission calls the screen makes, handed on to the framework's Activity.
 */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Asks the user for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this has no pre-Android M fallback.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * True when the user refused the permission before and an explanation should come first.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
