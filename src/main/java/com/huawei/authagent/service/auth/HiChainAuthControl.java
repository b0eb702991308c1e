/*
 * Owns the native authentication session as a singleton. Creating the instance loads the native
 * libraries, then runs setup, sends the car device id and opens a native instance with a random
 * session id. Incoming data and trust-peer queries pass through to ConnectAuthNative. The last
 * result stored by setAuthResult decides whether resetAuth tears the session down. Tearing it down
 * also drops the singleton, so the next getInstance repeats the whole native setup.
 */
package com.huawei.authagent.service.auth;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * This class is used for authentication control
 *
 */
public class HiChainAuthControl {
    private static final String TAG = "HiChainAuthControl ";

    private static final String NATIVE_LIB = "ConnectAuthNative";

    private static final int AUTH_SUCCESS = 0;

    private static final int AUTH_FAILED = 1;

    private static final int EXCEPTION_CODE = 1;

    private static HiChainAuthControl sInstance;

    private static final String[] DEPENDENCY_LIB_ARRAY = {"securec",
            "HwKeystoreSDK", "HwDeviceAuthSDK"};

    /**
     * Starts at 0, the success value, so a non-forced reset before any result arrives still tears
     * down the session.
     */
    private int mAuthResult;

    private HiChainAuthControl() {
        LogUtils.i(TAG, "new HiChainAuthControl");
        initConnectAuthLibrary();
    }

    /**
     * get sInstance of the class to avoid multiple instances
     *
     * @return HiChainAuthControl
     */
    public synchronized static HiChainAuthControl getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "start getInstance");
            sInstance = new HiChainAuthControl();
        }
        LogUtils.i(TAG, "getInstance");
        return sInstance;
    }

    /**
     * destroy the instance of this class
     */
    public static synchronized void releaseHiChainAuthControl() {
        sInstance = null;
    }

    /**
     * A fresh random int, which may be negative, used once per instance as the native session id.
     */
    private int getSessionId() {
        return new SecureRandom().nextInt();
    }

    /**
     * to load native lib and init connector auth lib
     */
    private void initConnectAuthLibrary() {
        LogUtils.i(TAG, "initConnectAuthLibrary");
        // Below API level 18 the dependent libraries are loaded explicitly, before the main
        // library that needs them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtils.i(TAG, "load dependency.");
            for (String dependency : DEPENDENCY_LIB_ARRAY) {
                System.loadLibrary(dependency);
            }
        }
        System.loadLibrary(NATIVE_LIB);
        ConnectAuthNative.nativeSetup();
        // Requires car info with a device id to already be set; a null car info throws a
        // NullPointerException while the instance is being built.
        ConnectAuthNative.nativeTransmitDeviceId(CarInfoAdapter.getInstance()
                .getCarInfo().getDeviceId());
        ConnectAuthNative.nativeGetInstance(getSessionId());
    }

    /**
     *  transmit params and received data to native layer
     * @param data transmit data
     */
    public void receiveData(byte[] data, String authId, String peerId, String params) {
        // params is not null-checked and is passed through as is. The parameters are sent before
        // the data so native code has them when it handles the data.
        if (authId == null || peerId == null || data == null) {
            LogUtils.w(TAG, "receiveData param is invaild.");
            return;
        }

        ConnectAuthNative.nativeTransmitHiChainParams(authId, peerId, params);
        LogUtils.i(TAG, "receiveData len:" + data.length);
        ConnectAuthNative.nativeHandleReceivedData(data);
    }

    /**
     * check if is trusted peer or not
     *
     * @param peerId the peer's device id
     */
    public int checkTrustPeer(String peerId) {
        // An empty peerId returns 1 without calling native code.
        if (TextUtils.isEmpty(peerId)) {
            LogUtils.w(TAG, "checkTrustPeer authId is null");
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeIsTrustPeer(peerId);
    }

    /**
     * delete peer by label
     *
     * @param peerId the peer's device id
     */
    public int deleteTrustPeer(String peerId) {
        if (TextUtils.isEmpty(peerId)) {
            LogUtils.w(TAG, "deleteTrustPeer authId is null");
            return EXCEPTION_CODE;
        }
        return ConnectAuthNative.nativeDeleteTrustPeer(peerId);
    }

    /**
     * return all trusted peers
     *
     * @param authId authId
     */
    public ArrayList<String> getTrustPeerLists(String authId) {
        return ConnectAuthNative.nativeListTrustPeers(authId);
    }

    /**
     * clear Pin Code
     */
    public void clearPinCode() {
        ConnectAuthNative.nativeClearPin();
    }

    public void setAuthResult(int result) {
        mAuthResult = result;
    }

    /**
     * A forced reset always clears the trace, destroys the native session and drops the singleton.
     * Otherwise a result of 1 is first reported as a failure. Any value other than 0 or 1 is
     * treated as not final and leaves everything in place. For example, after saveServiceResult(2)
     * a non-forced reset does nothing.
     */
    public void resetAuth(boolean force) {
        LogUtils.i(TAG, "reset Auth.");
        if (force) {
            // forced interruption
            DfxWrapper.getInstance().clearTraceId();
            ConnectAuthNative.nativeDestroy();
            releaseHiChainAuthControl();
        } else {
            if (mAuthResult == AUTH_FAILED) {
                DfxWrapper.getInstance().authenticationFail();
            }
            if (mAuthResult != AUTH_SUCCESS && mAuthResult != AUTH_FAILED) {
                LogUtils.w(TAG, "it is not the final result."
                        + "current result is: " + mAuthResult);
                return;
            }
            DfxWrapper.getInstance().clearTraceId();
            ConnectAuthNative.nativeDestroy();
            releaseHiChainAuthControl();
        }
    }

    /**
     * release Authentication
     */
    public void destroyAuth() {
        ConnectAuthNative.nativeDestroy();
    }
}
