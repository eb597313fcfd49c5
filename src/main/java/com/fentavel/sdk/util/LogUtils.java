package com.fentavel.sdk.util;

import android.util.Log;

/**
 * The SDK's logging: every message goes to the Android log.
 */
public class LogUtils {
    private static final String TAG = "SmartPosSdk";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
