/*
 * Stand-in for the DMSDP service's car device info (part of the DMSDP stand-in, see
 * hicar/CarAdapter): the car's id, type, numbered properties, projection surface and the session
 * key bound to a phone's MAC, handed to CarAdapter.setDeviceInfo.
 */
package com.huawei.dmsdpsdk;

import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {
    private final String mDeviceId;
    private final Map<Integer, Object> mProperties = new LinkedHashMap<>();
    private int mDeviceType;
    private Surface mSurface;
    private String mSessionKeyMac;
    private byte[] mSessionKey;

    public DeviceInfo(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public void addProperties(int key, Object value) {
        mProperties.put(key, value);
    }

    public Map<Integer, Object> getProperties() {
        return mProperties;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setSessionKey(String mac, byte[] key) {
        mSessionKeyMac = mac;
        mSessionKey = key == null ? null : key.clone();
    }

    public String getSessionKeyMac() {
        return mSessionKeyMac;
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }
}
