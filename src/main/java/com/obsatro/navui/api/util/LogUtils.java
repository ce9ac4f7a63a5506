package com.obsatro.navui.api.util;

public class LogUtils {

    /**
     * Levels are read for this tag alone, whatever tag a caller logs under.
     */
    private static final String TAG = "NavAppClient";

    /**
     * Sets the Log switches from the levels loggable for the library's tag; entry, exit, JSON and
     * reflection logging follow the verbose level.
     */
    public static void setupLogs() {
        // Read once per call, so level changes take effect only when setupLogs runs again.
        Log.V = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
        Log.D = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
        Log.I = android.util.Log.isLoggable(TAG, android.util.Log.INFO);
        Log.W = android.util.Log.isLoggable(TAG, android.util.Log.WARN);
        Log.E = android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
        Log.ENTRY = Log.V;
        Log.EXIT = Log.V;
        Log.JSON = Log.V;
        Log.REFLECTION_VERBOSE = Log.V;
    }
}
