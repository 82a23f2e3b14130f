/*
 * Forwards platform logging to android.util.Log under tags carrying a fixed prefix, mapping debug,
 * info, warning and error to the matching Android levels; perf and metric records go out as text
 * lines at info level.
 */
package com.amazon.whisperlink.util;

/**
 * Logging for the platform, on android.util.Log.
 */
public class Log {

    public interface LogHandler {

        enum PerfIndicator {
            START, END
        }

        enum Metrics {
            COUNTER
        }
    }

    /**
     * Prepended to every tag, so tag "Conn" logs as "WL.Conn".
     */
    private static final String PREFIX = "WL.";

    public static void debug(String tag, String message) {
        android.util.Log.d(PREFIX + tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        android.util.Log.d(PREFIX + tag, message, t);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(PREFIX + tag, message);
    }

    public static void info(String tag, String message, Throwable t) {
        android.util.Log.i(PREFIX + tag, message, t);
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(PREFIX + tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        android.util.Log.w(PREFIX + tag, message, t);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(PREFIX + tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        android.util.Log.e(PREFIX + tag, message, t);
    }

    public static void perf(String tag, String event, String info, LogHandler.PerfIndicator indicator) {
        // Event "connect" with START and info "x" logs "PERF connect START x at " followed by the
        // current epoch milliseconds.
        android.util.Log.i(PREFIX + tag, "PERF " + event + " " + indicator + " " + info + " at " + System.currentTimeMillis());
    }

    public static void metric(String tag, String name, LogHandler.Metrics type, double value) {
        // A null tag falls back to "WL.Metrics"; the value uses Java's double formatting, so 3
        // prints as 3.0.
        android.util.Log.i(PREFIX + (tag == null ? "Metrics" : tag), "METRIC " + type + " " + name + "=" + value);
    }
}
