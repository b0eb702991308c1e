package com.huawei.managementsdk.hardware.data;

import com.huawei.managementsdk.common.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configured hardware values by key, e.g. "CAR_MODEL", "BT_CHIP", "SCREEN_SIZE".
 */
public class HardwareInfo {
    private static final String TAG = "HardwareInfo ";

    private final Map<String, String> mValues = new ConcurrentHashMap<>();

    /**
     * A null key or value is ignored.
     *
     * @param key key
     * @param value value
     */
    public void addValue(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        mValues.put(key, value);
    }

    /**
     * getValue
     *
     * @param key key
     * @return the value, "" when none was added
     */
    public String getValue(String key) {
        String value = key == null ? null : mValues.get(key);
        return value == null ? "" : value;
    }

    /**
     * Logs every value.
     */
    public void printDetails() {
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            LogUtils.i(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }
}
