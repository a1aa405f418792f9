/*
 * Wraps android.util.Log so each instance writes debug, info, warn and error lines under the tag
 * it was given; the two-argument error also logs the throwable's stack trace.
 */
package util;

import android.util.Log;

/**
 * Writes to the platform log under one tag.
 */
public final class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
