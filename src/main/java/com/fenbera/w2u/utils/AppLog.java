/*
 * Static logging helpers that pass each tag and message unchanged to the matching android.util.Log
 * level: info, debug, warning or error.
 */
package com.fenbera.w2u.utils;

import android.util.Log;

/**
 * The app's logging calls, passed on to android.util.Log.
 */
public final class AppLog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
