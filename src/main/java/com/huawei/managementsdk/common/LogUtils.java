package com.huawei.managementsdk.common;

import android.util.Log;

import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;

/**
 * Provides log switch api.
 *
 */
public final class LogUtils {
    /**
     * Every line is logged under this fixed tag, with the caller's tag prefixed to the message.
     */
    private static final String TAG = "HiCarManagement ";

    private LogUtils() {
    }

    /**
     * Info level log.
     *
     * @param logTag tag
     * @param logInfo log content
     */
    public static void i(String logTag, String logInfo) {
        // Info, error and warn are also forwarded to DfxWrapper with the same tag and text.
        Log.i(TAG, logTag + logInfo);

        // Redirect original log to DFX
        DfxWrapper.logInfo(TAG, logTag + logInfo);
    }

    /**
     * Debug level log.
     *
     * @param logTag tag
     * @param logDebug log content
     */
    public static void d(String logTag, String logDebug) {
        // Debug goes to logcat only and is never forwarded to DFX, as is verbose.
        Log.d(TAG, logTag + logDebug);
    }

    /**
     * Verb level log.
     *
     * @param logTag tag
     * @param logVerb log content
     */
    public static void v(String logTag, String logVerb) {
        Log.v(TAG, logTag + logVerb);
    }

    /**
     * Error level log.
     *
     * @param logTag tag
     * @param logError log content
     */
    public static void e(String logTag, String logError) {
        Log.e(TAG, logTag + logError);

        // Redirect original log to DFX
        DfxWrapper.logError(TAG, logTag + logError);
    }

    /**
     * Warn level log.
     *
     * @param logTag tag
     * @param logWarn log content
     */
    public static void w(String logTag, String logWarn) {
        Log.w(TAG, logTag + logWarn);

        // Redirect original log to DFX
        DfxWrapper.logWarn(TAG, logTag + logWarn);
    }

    /**
     * Dfx log.
     *
     * @param logTag tag
     * @param logInfo log content
     */
    public static void infoDfx(String logTag, String logInfo) {
        // Same logcat output as i, but never forwarded to DFX.
        Log.i(TAG, logTag + logInfo);
    }
}
