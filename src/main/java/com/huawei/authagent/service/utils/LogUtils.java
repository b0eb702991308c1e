package com.huawei.authagent.service.utils;

import android.util.Log;

import com.huawei.authagent.service.dfx.DfxWrapper;

/**
 * Logs of the authentication library: logcat under one tag, info, warn and error also to DFX.
 */
public final class LogUtils {
    private static final String TAG = "HiCarAuth ";

    private LogUtils() {
    }

    public static void i(String logTag, String logInfo) {
        Log.i(TAG, logTag + logInfo);
        DfxWrapper.getInstance().logInfo(TAG, logTag + logInfo);
    }

    public static void w(String logTag, String logWarn) {
        Log.w(TAG, logTag + logWarn);
        DfxWrapper.getInstance().logWarn(TAG, logTag + logWarn);
    }

    public static void e(String logTag, String logError) {
        Log.e(TAG, logTag + logError);
        DfxWrapper.getInstance().logError(TAG, logTag + logError);
    }

    /**
     * Same logcat output as i, never forwarded to DFX.
     */
    public static void infoDfx(String logTag, String logInfo) {
        Log.i(TAG, logTag + logInfo);
    }
}
