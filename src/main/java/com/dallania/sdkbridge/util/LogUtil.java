/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package com.dallania.sdkbridge.util;

import android.util.Log;

public class LogUtil {
    public static void Log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
