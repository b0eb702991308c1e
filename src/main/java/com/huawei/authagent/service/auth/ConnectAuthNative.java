/*
 * Declares the JNI entry points of the native authentication library. HiChainAuthControl calls
 * them after loading that library.
 */
package com.huawei.authagent.service.auth;

import java.util.ArrayList;

/**
 * JNI Class
 *
 */
public class ConnectAuthNative {
    private ConnectAuthNative() {
    }

    public static native void nativeSetup();

    public static native void nativeDestroy();

    public static native void nativeGetInstance(int sessionId);

    public static native void nativeTransmitDeviceId(String deviceId);

    public static native void nativeTransmitHiChainParams(String authId,
        String peerId, String authParams);

    public static native void nativeHandleReceivedData(byte[] data);

    /**
     * Returns the native status code unchanged, as HiChainAuthControl.checkTrustPeer does too.
     */
    public static native int nativeIsTrustPeer(String peerId);

    public static native int nativeDeleteTrustPeer(String peerId);

    public static native ArrayList<String> nativeListTrustPeers(String authId);

    public static native void nativeClearPin();
}
