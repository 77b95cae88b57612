/*
 * Writes info and debug lines to the Android log under one shared tag.
 */
package com.bramelio.plugin.log;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "BramelioPlugin";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(Object obj) {
        Log.d(TAG, String.valueOf(obj));
    }
}
