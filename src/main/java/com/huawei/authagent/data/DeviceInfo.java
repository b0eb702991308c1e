/*
 * Plain mutable holder for one phone's identity, link flags and save time. It has a getter and a
 * setter per field and no checks, so any field stays null, zero or false until it is set.
 */
package com.huawei.authagent.data;

/**
 * A phone that links to the car: the current link device or a trusted one.
 */
public class DeviceInfo {
    /**
     * DeviceStorageAdapter uses this value as the key when it replaces or deletes trusted entries,
     * and hands it to HiChain as the peer id.
     */
    private String mDeviceId;

    private String mDeviceName;

    private String mDeviceMac;

    /**
     * DeviceStorageAdapter stores it under save_time and reads it back with a default of 0 when
     * the key is missing.
     */
    private long mSaveTime;

    private boolean mHasPin;

    private boolean mIsUsbConnection;

    private String mSummary;

    /**
     * DeviceStorageAdapter.resetDeviceInfoStatus sets this to false for every trusted device and
     * rewrites the secure file when any entry was true.
     */
    private boolean mIsConnected;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        mDeviceMac = deviceMac;
    }

    public long getSaveTime() {
        return mSaveTime;
    }

    public void setSaveTime(long saveTime) {
        mSaveTime = saveTime;
    }

    public boolean hasPin() {
        return mHasPin;
    }

    public void setHasPin(boolean hasPin) {
        mHasPin = hasPin;
    }

    public boolean isUsbConnection() {
        return mIsUsbConnection;
    }

    public void setIsUsbConnection(boolean isUsbConnection) {
        mIsUsbConnection = isUsbConnection;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }
}
