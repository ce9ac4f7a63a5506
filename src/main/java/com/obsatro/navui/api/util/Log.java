/*
 * Holds public, writable switches that start off. The methods here never test them and always
 * write to android.util.Log.
 */
package com.obsatro.navui.api.util;

/**
 * Logging switches and calls for the library; each call goes to android.util.Log. The switches are
 * set by LogUtils.setupLogs(), so callers test a switch before building a message.
 */
public class Log {

    /**
     * Each switch stays false until LogUtils.setupLogs runs, so nothing gated on them is logged
     * before that.
     */
    public static boolean V = false;
    public static boolean D = false;
    public static boolean I = false;
    public static boolean W = false;
    public static boolean E = false;
    public static boolean ENTRY = false;
    public static boolean EXIT = false;
    public static boolean JSON = false;
    public static boolean REFLECTION_VERBOSE = false;

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * entry and exit log at verbose level with "> " and "< " prefixes, so the pair around one call
     * can be matched in the log.
     */
    public static void entry(String tag, String msg) {
        android.util.Log.v(tag, "> " + msg);
    }

    public static void exit(String tag, String msg) {
        android.util.Log.v(tag, "< " + msg);
    }
}
