package com.huawei.authagent.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The car's name, device id and details (connect ability, mode id, initial config).
 */
public class CarInfo {
    private String mCarName;

    private String mDeviceId;

    private final Map<String, Object> mCarDetails = new LinkedHashMap<>();

    public String getCarName() {
        return mCarName;
    }

    public void setCarName(String carName) {
        mCarName = carName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setCarDetail(String key, int value) {
        mCarDetails.put(key, value);
    }

    public void setCarDetail(String key, String value) {
        mCarDetails.put(key, value);
    }

    /**
     * Returns the detail as text, or null when it is not set.
     */
    public String getCarDetail(String key) {
        Object value = mCarDetails.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public Map<String, Object> getCarDetails() {
        return mCarDetails;
    }
}
