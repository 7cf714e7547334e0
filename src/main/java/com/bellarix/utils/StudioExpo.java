/*
 * Writes a debug-level message under the given tag to Android's log.
 */
package com.bellarix.utils;

import android.util.Log;

public class StudioExpo {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
