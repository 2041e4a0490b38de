package org.bralelix.rtu.im.messaging.tools;

import android.util.Log;

/**
 *
 * Simple class to route all logging messages either to a delegate or to Android's built-in
 * Log class. i() messages go to the delegate when one is set; d() messages go to the
 * delegate only when debug is enabled.
 */
public class Logger {

    /**
     * Debug flag. When enabled, the d() messages are routed to the delegate.
     */
    private static boolean sEnableDebug;

    /**
     * Delegate to use instead of Android's built-in Log class.
     */
    private static LoggerDelegate sDelegate;

    /**
     * Implementations replace Android's Log for every call routed to them.
     */
    public static interface LoggerDelegate {
        public void d(String tag, String msg);
        public void i(String tag, String msg);
    }

    /**
     * Init the logger.
     *
     * @param delegate Logger delegate implementation to replace the call to Android's built-in
     *                 Log class.
     * @param debugEnabled Debug flag. When false, d() messages go to Android's built-in Log class.
     */
    public static void init(LoggerDelegate delegate, boolean debugEnabled) {
        // Passing a null delegate sends all output back to Android's Log.
        sDelegate = delegate;
        sEnableDebug = debugEnabled;
    }

    public static void d(String tag, String msg) {
        // Both a delegate and the debug flag are required. Otherwise the message goes to Log.d.
        if (sDelegate != null && sEnableDebug)
            sDelegate.d(tag, msg);
        else
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        // Without a delegate, i() messages are written through Log.d at debug level.
        if (sDelegate != null)
            sDelegate.i(tag, msg);
        else
            Log.d(tag, msg);
    }

}
