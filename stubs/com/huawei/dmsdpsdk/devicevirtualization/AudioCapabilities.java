/*
 * Stand-in for the DMSDP service's audio capabilities (part of the DMSDP stand-in, see
 * hicar/CarAdapter). The car sends it as JSON in device property 2023.
 */
package com.huawei.dmsdpsdk.devicevirtualization;

import java.util.HashMap;
import java.util.Map;

public class AudioCapabilities {
    private final Map<String, String> mExtendInfo = new HashMap<>();

    public Map<String, String> getExtendInfo() {
        return mExtendInfo;
    }
}
