/*
 * Stand-in for the DMSDP service's device record (part of the DMSDP stand-in, see
 * hicar/CarAdapter). The phone side names the device and gives it its addresses (loopback).
 */
package com.huawei.dmsdpsdk;

public class DMSDPDevice {
    private final String mDeviceId;
    private final int mDeviceType;
    private String mDeviceName;
    private String mLocalIp;
    private String mRemoteIp;

    public DMSDPDevice(String deviceId, int deviceType) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getLocalIp() {
        return mLocalIp;
    }

    public void setLocalIp(String localIp) {
        mLocalIp = localIp;
    }

    public String getRemoteIp() {
        return mRemoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        mRemoteIp = remoteIp;
    }
}
