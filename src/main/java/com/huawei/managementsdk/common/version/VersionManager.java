/*
 * Exposes a fixed SDK version string through getVersion and a public hardware version constant.
 */
package com.huawei.managementsdk.common.version;

/**
 * SDK version manager.
 *
 */
public class VersionManager {
    private static final String VERSION_1 = "A_3@20200617";

    /**
     * hardware version
     */
    public static final String HARDWARE_VERSION = "3.0";

    private VersionManager() {

    }

    public static String getVersion() {
        return VERSION_1;
    }
}
