/*
 * Stand-in for the HiView logging service's event (not rebuilt: the device's logging service).
 * An event id with its integer parameters, as HiView.report receives it.
 */
package com.huawei.hiview;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiEvent {
    public final int id;
    public final Map<String, Integer> params = new LinkedHashMap<>();

    public HiEvent(int id) {
        this.id = id;
    }

    public HiEvent putInt(String key, int value) {
        params.put(key, value);
        return this;
    }
}
