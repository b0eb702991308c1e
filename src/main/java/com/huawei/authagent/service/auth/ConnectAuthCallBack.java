/*
 * Receives upcalls from the native authentication layer as static methods. It keeps the session
 * key that native code delivers until a result arrives. On a success result it publishes that key
 * and reports the linked device to the host callback. The secure file methods pass native storage
 * requests on to the host callback and return a fixed fallback value when none is registered.
 * onDataTransmit forwards native output to the remote device.
 */
package com.huawei.authagent.service.auth;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.utils.LogUtils;

/**
 * Callback Class used by NDK
 *
 */
public class ConnectAuthCallBack {
    private static final String TAG = "ConnectAuthCallBack ";

    private static final int SUCCESS = 0;

    private static final int INVALID_VALUE = -1;

    private static final int FAILED = 1;

    /**
     * Held across calls: saveSessionKey sets it, and only a later SUCCESS result in
     * saveServiceResult publishes it.
     */
    private static byte[] sSessionKey;

    private ConnectAuthCallBack() {
    }

    public static void saveSessionKey(byte[] sessionKey) {
        if (sessionKey == null) {
            LogUtils.w(TAG, "session key is null.");
            return;
        }

        LogUtils.i(TAG, "saveSessionKey length=" + sessionKey.length);
        sSessionKey = sessionKey;
    }

    /**
     * Every result is first stored in HiChainAuthControl, which resetAuth later reads. Calling
     * getInstance there can create that control and load the native library. Result 0 publishes
     * the key, notifies the host and clears the pairing count time. Result 1 only clears the count
     * time. Any other value is stored but causes no further action.
     */
    public static void saveServiceResult(int result) {
        LogUtils.i(TAG, "saveServiceResult=" + result);

        HiChainAuthControl.getInstance().setAuthResult(result);

        switch (result) {
            case SUCCESS:
                AuthInfoAdapter.getInstance().setSessionKey(sSessionKey);
                AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter
                        .getInstance().getAuthCallbackMethods();
                // With no callback registered, the method returns here, so the key is already
                // published but the count time is not cleared.
                if (authCallbackMethods == null) {
                    LogUtils.w(TAG, "authCallbackMethods null");
                    return;
                }
                authCallbackMethods.authenticationSuccess(DeviceStorageAdapter
                        .getInstance().getLinkDeviceInfo(), AuthInfoAdapter
                        .getInstance().getSessionKey());
                DevicePairAdapter.getInstance().clearCountTime();
                break;

            case FAILED:
                DevicePairAdapter.getInstance().clearCountTime();
                break;

            default:

                break;
        }
    }

    public static byte[] readSecureFile(String name) {
        AuthCallbackMethods callback =
            AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "readSecureFile null");
            return null;
        }
        LogUtils.i(TAG, "read Secure File.");
        return callback.readSecureFile(name);
    }

    /**
     * Returns -1 when no host callback is registered; otherwise the host's own size value is
     * returned unchanged.
     */
    public static long getSecureFileSize(String name) {
        AuthCallbackMethods callback =
            AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "getSecureFileSize null");
            return INVALID_VALUE;
        }
        LogUtils.i(TAG, "get Secure File Size.");
        return callback.getSecureFileSize(name);
    }

    public static boolean removeSecureFile(String name) {
        AuthCallbackMethods callback =
            AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "removeSecureFile null");
            return false;
        }
        LogUtils.i(TAG, "call removeSecureFile");
        return callback.removeSecureFile(name);
    }

    public static boolean writeSecureFile(String name, byte[] content) {
        AuthCallbackMethods callback =
            AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "writeSecureFile null");
            return false;
        }
        LogUtils.i(TAG, "call writeSecureFile");
        return callback.writeSecureFile(name, content);
    }

    @SuppressWarnings("unused")
    public static void onDataTransmit(String passThroughData) {
        if (passThroughData == null) {
            return;
        }
        LogUtils.i(TAG, "come in onDataTransmit passthroughData size: "
            + passThroughData.length());

        DevicePairAdapter.getInstance().handleSendDataToRemote(
            DevicePairAdapter.getInstance().getAuthData(passThroughData));
    }
}
