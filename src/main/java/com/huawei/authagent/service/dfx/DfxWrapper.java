/*
 * Singleton relay from the library to the registered DfxCallbackMethods. Each failure method sends
 * event id 1 with its own error type, the log methods pass on only a non-empty tag and message,
 * and trace ids are parsed before they are set. Each method copies the volatile callback into a
 * local first, so a concurrent reset to null between the check and the call cannot cause a null
 * dereference.
 */
package com.huawei.authagent.service.dfx;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.hiview.HiTraceId;

/**
 * Hands logs, trace ids and failure events of the authentication library to the DFX callbacks;
 * without callbacks everything is dropped.
 */
public class DfxWrapper {
    /**
     * Event of a failed authentication; the error type tells the stage.
     */
    private static final int AUTH_FAIL_EVENT_ID = 1;

    /**
     * Error types 1 to 4 tell parameter, authentication, handshake and nearby-interface failures
     * apart under the one event id.
     */
    private static final int ERROR_PARAMS = 1;

    private static final int ERROR_AUTHENTICATION = 2;

    private static final int ERROR_HANDSHAKE = 3;

    private static final int ERROR_NEARBY_INTERFACE = 4;

    private static final DfxWrapper INSTANCE = new DfxWrapper();

    /**
     * Stays null until setDfxCallbackMethods is called; until then every method here does nothing.
     */
    private volatile DfxCallbackMethods mDfxCallbackMethods;

    private DfxWrapper() {
    }

    public static DfxWrapper getInstance() {
        return INSTANCE;
    }

    public void setDfxCallbackMethods(DfxCallbackMethods dfxCallbackMethods) {
        mDfxCallbackMethods = dfxCallbackMethods;
    }

    public void initAuthFailByParams() {
        reportEvent(ERROR_PARAMS);
    }

    public void authenticationFail() {
        reportEvent(ERROR_AUTHENTICATION);
    }

    public void handshakeFail() {
        reportEvent(ERROR_HANDSHAKE);
    }

    public void callNearByInterfaceFail() {
        reportEvent(ERROR_NEARBY_INTERFACE);
    }

    /**
     * Sets the phone's trace id (hexadecimal) as the current one; an empty or malformed id is
     * ignored.
     */
    public void traceBegin(String traceId) {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        if (callback == null || TextUtils.isEmpty(traceId)) {
            return;
        }
        try {
            // parseUnsignedLong with radix 16 accepts up to 16 hex digits, so "ffffffffffffffff"
            // becomes -1 as a long instead of failing; 17 digits or a non-hex character throw and
            // are logged as a warning.
            callback.setTraceId(new HiTraceId(Long.parseUnsignedLong(traceId, 16)));
        } catch (NumberFormatException ex) {
            callback.logWarn("DfxWrapper ", "trace id is invalid.");
        }
    }

    public void clearTraceId() {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        if (callback != null) {
            callback.clearTraceId();
        }
    }

    public void logInfo(String tag, String message) {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        // A null or empty tag or message drops the line silently, and no logcat fallback is used
        // here.
        if (callback != null && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            callback.logInfo(tag, message);
        }
    }

    public void logWarn(String tag, String message) {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        if (callback != null && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            callback.logWarn(tag, message);
        }
    }

    public void logError(String tag, String message) {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        if (callback != null && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            callback.logError(tag, message);
        }
    }

    private void reportEvent(int errorType) {
        DfxCallbackMethods callback = mDfxCallbackMethods;
        if (callback != null) {
            callback.eventInfo(AUTH_FAIL_EVENT_ID, errorType);
        }
    }
}
