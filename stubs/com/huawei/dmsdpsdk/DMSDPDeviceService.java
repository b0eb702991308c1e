/*
 * Stand-in for the DMSDP service's record of a device's service, e.g. the projection service of
 * type 8 (part of the DMSDP stand-in, see hicar/CarAdapter).
 */
package com.huawei.dmsdpsdk;

public class DMSDPDeviceService {
    private final String mDeviceId;
    private final String mDeviceName;
    private final String mServiceId;
    private final int mServiceType;

    public DMSDPDeviceService(String deviceId, String deviceName, String serviceId, int serviceType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mServiceId = serviceId;
        mServiceType = serviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public int getServiceType() {
        return mServiceType;
    }
}
