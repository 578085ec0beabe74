/*
 * Wraps android.util.Log in static methods. Each leveled method drops messages below a shared
 * minimum level, which is WARN unless SdkConfig raises it to VERBOSE for debug logging.
 * logThreadInfo skips the level check and appends the calling thread's id.
 */
package com.selmeno.dmhubsdk.internal;

import android.util.Log;

public class SdkLogger {

    public static void logError(String logTag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(logTag, msg);
        }
    }

    public static void logError(String logTag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(logTag, msg, tr);
        }
    }

    public static void logWarning(String logTag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(logTag, msg);
        }
    }

    public static void logInfo(String logTag, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(logTag, msg);
        }
    }

    public static void logInfo(String logTag, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(logTag, msg, tr);
        }
    }

    public static void logVerbose(String logTag, String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(logTag, msg);
        }
    }

    /**
     * The warning passes at the default level, but the manifest hint is info level and shows only
     * after the level is lowered.
     */
    public static void logPermissionMissing(String permissionName, String extraMessage) {
        logWarning("DMHubSDK.Permission", "Package does not have permission " +
                permissionName + " - " + extraMessage);
        SdkLogger.logInfo("DMHubSDK.Permission","You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                "<uses-permission android:name=\"" + permissionName + "\" />");
    }

    /**
     * Always logged under tag "SDK-dev", whatever the level.
     */
    public static void logThreadInfo(String msg) {
        Log.i("SDK-dev", msg + " (Thread " + Thread.currentThread().getId() + ")");
    }

    public static void logThreadInfo(String msg, Throwable tr) {
        Log.i("SDK-dev", msg + " (Thread " + Thread.currentThread().getId() + ")", tr);
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * Android level constants grow with severity, so a message passes when its level is at or
     * above level: at WARN, warnings and errors pass but info does not.
     */
    public static boolean isLoggable(int logLevel) {
        return level <= logLevel;
    }

    public static int level = Log.WARN;
}
