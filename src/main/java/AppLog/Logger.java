/*
 * Static wrappers over android.util.Log that write a message under the caller's tag: log at
 * verbose level, debug and d at debug, info at info, and e and error at error level, where the
 * three-argument error also records a Throwable's stack trace.
 */
package AppLog;

import android.util.Log;

/**
 * The app's one logger: a tag and a message, written to the platform log.
 */
public final class Logger {

    /**
     * The private constructor stops anyone from making an instance, so all use goes through the
     * static methods.
     */
    private Logger() {
    }

    public static void log(String tag, Object message) {
        // String.valueOf lets any object be logged, and a null message prints as "null".
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Object message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
