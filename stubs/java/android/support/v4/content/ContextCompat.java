package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Stand-in for the Android support library's ContextCompat, which is not served here: the two
 * calls the app makes, handed on to the framework's Context.
 */
public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Whether this app holds the permission: PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED. This is the check Context.checkSelfPermission makes (Android M and
     * later), written with the call every API level the manifest allows has.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Starts a service that will put itself in the foreground. Before Android O a background
     * app may start any service, so a plain start does the same job there.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
