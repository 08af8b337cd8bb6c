/*
 * Wraps android.util.Log so callers pass a tag and any number of message parts instead of building
 * the string themselves.
 */
package com.raltatia.datacollection.device;

import android.util.Log;

/**
 * Writes to android.util.Log. The message parts are joined as text, so a null part is logged as
 * "null".
 */
public class Logger {
    public static void log(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    /**
     * Log writes the throwable's stack trace after the joined message.
     */
    public static void log(String tag, Throwable throwable, Object... parts) {
        Log.d(tag, join(parts), throwable);
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void info(String tag, Throwable throwable, Object... parts) {
        Log.i(tag, join(parts), throwable);
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    /**
     * StringBuilder.append(Object) uses String.valueOf, e.g. ("No answer from ", endpoint) gives
     * one line; with no parts the message is empty.
     */
    private static String join(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part);
        }
        return message.toString();
    }
}
