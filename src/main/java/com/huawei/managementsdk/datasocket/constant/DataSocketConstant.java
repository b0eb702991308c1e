package com.huawei.managementsdk.datasocket.constant;

/**
 * dataSocket communication constants
 *
 */
public class DataSocketConstant {
    /**
     * Buffer size
     */
    public static final int MAX_BUF_SIZE = 128;

    /**
     * Head Length
     */
    public static final int MSG_HEAD = 4;

    /**
     * Log data length
     */
    public static final int MAX_LOG_DATA_BUF_SIZE = 1024;

    /**
     * Log socket port start
     */
    public static final int SOCKET_PORT_START = 30000;
    /**
     * Log socket port range
     */
    public static final int SOCKET_PORT_RANGE = 30000;

    /**
     * Bind retryTime
     */
    public static final int BIND_RETRY_TIME = 1000;

    /**
     * The description of the socket port
     */
    public static final String SERVER_PORT = "port";

    /**
     * The descriptor of the socket protocol
     */
    public static final String SOCKET_PROTOCOL = "protocol";

    /**
     * TCP
     */
    public static final String TCP = "TCP";

    /**
     * Request log marker
     */
    public static final int REQUEST_LOG_FLAG = 0x01;

    /**
     * LOG type
     */
    public static final int LOG_FILE_TYPE = 0x00;

    /**
     * Event type
     */
    public static final int EVENT_FILE_TYPE = 0X01;

    /**
     * Log start marker
     */
    public static final int LOG_START_FLAG = 0x02;

    /**
     * Log finish marker
     */
    public static final int LOG_END_FLAG = 0x03;

    /**
     * Log file name marker
     */
    public static final int LOG_FILE_NAME_FLAG = 0x04;
    /**
     * File end flag bit
     */
    public static final int LOG_DATA_END = -1;

    /**
     * Send log request command
     */
    public static final String LOG_PORT_COMMAND = "3";

    /**
     * Send event request command
     */
    public static final String EVENT_PORT_COMMAND = "4";

    /**
     * GCM tag length.
     */
    public static final int GCM_TAG_LENGTH = 16;

    /**
     * Message head iv length
     */
    public static final int MSG_HEAD_IV_LENGTH = 12;

    /**
     * Key of the hiview ability support flag
     */
    public static final String SUPPORT_HIVIEW_ABILITY = "hiviewAbility";

    /**
     * Private constructor, prohibiting the creation of an instance.
     */
    private DataSocketConstant() {

    }

}
