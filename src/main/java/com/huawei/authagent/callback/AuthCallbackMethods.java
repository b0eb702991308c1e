package com.huawei.authagent.callback;

import com.huawei.authagent.data.DeviceInfo;

/**
 * Callbacks the car application hands to the authentication library: secure files, PIN display,
 * the authentication result and the Bluetooth connection result.
 */
public interface AuthCallbackMethods {
    long getSecureFileSize(String fileName);

    boolean removeSecureFile(String fileName);

    byte[] readSecureFile(String fileName);

    boolean writeSecureFile(String fileName, byte[] data);

    /**
     * Hands the PIN to show; returns whether PIN authentication is allowed.
     */
    boolean isAllowPinAuthentication(String pinCode);

    void authenticationSuccess(DeviceInfo deviceInfo, byte[] key);

    void notifyBluetoothCallback(boolean isSuccess);
}
