package net.calrinex.support.livelet.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Utility class to allow Log statements to be routed to Firebase
 */
public abstract class AppLog {

    /**
     * Rough equivalent of Android Log.d
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     */
    public static void logDebug(String tag, String msg) {
        // Each level writes to logcat and also adds a breadcrumb to Crashlytics.
        Log.d(tag, msg);
        logToCrashlytics("D", tag, msg, null);
    }

    /**
     * Rough equivalent of Android Log.e
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     */
    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
        logToCrashlytics("E", tag, msg, null);
    }

    /**
     * Rough equivalent of Android Log.e with Throwable
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     * @param tr - Throwable instance to log
     */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        // The throwable goes only to Crashlytics, not to logcat.
        Log.e(tag, msg);
        logToCrashlytics("E", tag, msg, tr);
    }

    /**
     * Sends log to Firebase - called by other AppLog methods
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param logType - single letter convention for the type of log
     * @param msg - message to log
     * @param tr - Throwable instance to log
     */
    private static void logToCrashlytics(String logType, String tag, String msg, Throwable tr){

        // Line format is "W/tag: msg". The throwable is recorded as a separate non-fatal
        // exception.
        FirebaseCrashlytics.getInstance().log(logType + "/" + tag + ": " + msg);
        if(tr != null) {
            FirebaseCrashlytics.getInstance().recordException(tr);
        }
    }

    /**
     * Rough equivalent of Android Log.v
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     */
    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
        logToCrashlytics("V", tag, msg, null);
    }

    /**
     * Rough equivalent of Android Log.w
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     */
    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
        logToCrashlytics("W", tag, msg, null);
    }

    /**
     * Rough equivalent of Android Log.w with Throwable
     * Logs to Android Log and Firebase
     *
     * @param tag - String to identify the source of a log exception, usually the class name
     * @param msg - message to log
     * @param tr - Throwable instance to log
     */
    public static void logWarningWithThrowable(String tag, String msg, Throwable tr) {
        Log.w(tag, msg);
        logToCrashlytics("W", tag, msg, tr);
    }

}
