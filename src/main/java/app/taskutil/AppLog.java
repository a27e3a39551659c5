/*
 * Static logging helpers that join all arguments with StringBuilder.append, so a null argument
 * prints as "null", and send the text to Android's Log at debug, error or warn level under one
 * shared tag that setTag replaces for every later call.
 */
package app.taskutil;

import android.util.Log;

public abstract class AppLog {
    private static String logTag = "ExampleApp";

    public static void setTag(String tag) {
        logTag = tag;
    }

    public static void debug(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) sb.append(arg);
        Log.d(logTag, sb.toString());
    }
    public static void error(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) sb.append(arg);
        Log.e(logTag, sb.toString());
    }
    public static void warn(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) sb.append(arg);
        Log.w(logTag, sb.toString());
    }

}
