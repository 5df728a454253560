/*
 * Writes error-level messages to the Android log, under the tag OLog unless the caller gives one.
 */
package com.alnolia.DeviceHelper;

import android.util.Log;

/**
 * Error log of the device helpers.
 */
public class OLog {
    private static final String TAG = "OLog";

    public static void OLOG_E(String msg) {
        OLOG_E(TAG, msg);
    }

    public static void OLOG_E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
