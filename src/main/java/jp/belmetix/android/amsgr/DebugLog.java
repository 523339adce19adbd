package jp.belmetix.android.amsgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Provides the debug functionality.
 * This class wraps functions to debug on target.
 */
public final class DebugLog
{
    /**
     * Set only after the package info was read. A failed lookup leaves it false, so the next call
     * retries.
     */
    private static boolean initialized = false;
    private static boolean debuggable = false;

    /**
     * Initialize debug functionality.
     * <code>initialize()</code> uses <code>context</code> to access the application's
     * properties and determine whether or not to use a debug mode.
     * <p>
     * However, there are cache logics in this method,
     * so you can run this method many times.
     *
     * @param context Context object holding your application
     */
    public static void initialize(Context context)
    {
        if (!initialized) {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = null;

            try {
                info = manager.getApplicationInfo(context.getPackageName(), 0);
                if (info == null) {
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }

            initialized = true;
            // FLAG_DEBUGGABLE mirrors the manifest's android:debuggable attribute.
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                debuggable = true;
            }
        }
    }

    /**
     * Prints a logging message to log.
     * if you have not initialized this class,
     * you get nothing happened....
     *
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @see Log#d
     */
    public static void debugLog(String tag, String msg)
    {
        // Stays false until a successful initialize, so nothing is logged before then.
        if (debuggable) {
            Log.d(tag, msg);
        }
    }
}
