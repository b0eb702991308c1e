package com.huawei.hicarsdk;

import android.util.Log;

/**
 * Log of the car library: debug, info and error lines through android.util.Log.
 */
public final class HwLog {
    private static final String PREFIX = "HiCarSdk_";

    private HwLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
