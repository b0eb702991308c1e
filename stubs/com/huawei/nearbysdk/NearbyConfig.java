/*
 * Stand-in for the nearby connection service's configuration (not rebuilt: a device service).
 */
package com.huawei.nearbysdk;

public final class NearbyConfig {
    private NearbyConfig() {
    }

    /**
     * Channel kinds: InstantMessage over Bluetooth, Data over USB.
     */
    public enum BusinessTypeEnum {
        InstantMessage, Data
    }
}
