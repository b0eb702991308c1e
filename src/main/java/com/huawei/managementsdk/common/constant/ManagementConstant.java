/*
 * Shared constants: small integer limits, text and number formats, keys for map and JSON fields,
 * byte-size unit labels with their 1024 step, and the session key length.
 */
package com.huawei.managementsdk.common.constant;

/**
 * Public constant
 *
 */
public class ManagementConstant {
    private ManagementConstant() {
    }

    public static final int ONE = 1;

    public static final int TEN = 10;

    public static final int ONE_HUNDRED = 100;

    public static final String DEFAULT_FORMAT = "UTF-8";

    public static final String INFO_KEY = "info";

    public static final String VERSION_2 = "2.0";

    public static final String TWO_DIGIT_FORMAT = "%.2f";

    public static final String TWO_STRING_FORMAT = "%s%s";

    public static final String CMD_ID = "cmdId";

    public static final String HASH = "hash";

    public static final String VERSION = "version";

    public static final String CARIP_KEY = "carIp";

    public static final String PHONEIP_KEY = "phoneIp";

    public static final int DATA_TYPE_HARDWARE_MANAGER = 17;

    /**
     * Initial capacity for small maps, such as the data listener map in ConnectionController.
     */
    public static final int INIT_SIZE = 5;

    public static final String UNIT_PB = "PB";

    public static final String UNIT_TB = "TB";

    public static final String UNIT_GB = "GB";

    public static final String UNIT_MB = "MB";

    public static final String UNIT_KB = "KB";

    public static final String UNIT_B = "B";

    /**
     * Step between adjacent size units, so 1 KB = 1024 B and 1 MB = 1024 KB.
     */
    public static final int UNIT_VALUE = 1024;

    /**
     * Exact byte length a session key must have; ConnectionController ignores keys of any other
     * length.
     */
    public static final int SESSION_KEY_LENGTH = 16;

    public static final int COMPARE_VOLUME = 900;
}
