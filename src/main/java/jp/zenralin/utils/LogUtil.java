package jp.zenralin.utils;

import android.util.Log;

/**
 * log system
 */
public final class LogUtil {

    private static final String TAG = "zenralin";

    /**
     * debug message
     *
     * @param msg body
     */
    public static void d(String msg) {
        // Routes to the tagged overload, which has an empty body, so debug messages are never
        // output.
        d(msg, TAG);
    }

    /**
     * debug message (no output)
     *
     * @param msg body
     * @param tag tag
     */
    public static void d(String msg, String tag) {
    }

    /**
     * info message
     *
     * @param msg body
     */
    public static void i(String msg) {
        i(msg, TAG);
    }

    /**
     * info message
     *
     * @param msg body
     * @param tag tag
     */
    public static void i(String msg, String tag) {
        // Log.isLoggable defaults to INFO for unconfigured tags, so info messages normally print.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    /**
     * error message
     *
     * @param msg       body
     * @param exception exception
     */
    public static void e(String msg, Exception exception) {
        e(msg, TAG, exception);
    }

    /**
     * error message
     *
     * @param msg       body
     * @param tag       tag
     * @param exception exception
     */
    public static void e(String msg, String tag, Exception exception) {
        // ERROR is above the default INFO level, so errors are logged unless the tag is set to
        // SUPPRESS.
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, exception);
        }
    }
}
