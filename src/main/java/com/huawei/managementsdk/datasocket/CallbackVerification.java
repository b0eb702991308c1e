/*
 * Accepts a data listener only when the name it reports exactly matches one of two fixed class
 * names. A null listener, an empty name or any other name is logged and rejected with false.
 */
package com.huawei.managementsdk.datasocket;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

/**
 * Callback Verification
 */
class CallbackVerification {
    private static final String TAG = "CallbackVerification ";

    /**
     * Matching below uses String.equals, so a name passes only if it is identical, case included,
     * to one of these entries; prefixes or subclass names do not count.
     */
    private static final String[] LEGALITY_REGISTER_NAME = new String[] {
            "com.huawei.hicarsdk.DmsdpAdapter", "com.huawei.managementsdk.launcher.AppDataProcessor"
    };

    private CallbackVerification() {
    }

    /**
     * Verification callback.
     *
     * @param callback The callback to be verified.
     * @return whether verification passed
     */
    protected static boolean isValidCallBack(SocketDataChannel.DataListener callback) {
        if (callback == null) {
            LogUtils.w(TAG, "callback is null");
            return false;
        }
        String name = callback.getCurrentName();
        if (TextUtils.isEmpty(name)) {
            LogUtils.w(TAG, "callback current name is null");
            return false;
        }
        for (String legalityName : LEGALITY_REGISTER_NAME) {
            if (legalityName.equals(name)) {
                return true;
            }
        }
        LogUtils.i(TAG, "callback is illegal");
        return false;
    }
}
