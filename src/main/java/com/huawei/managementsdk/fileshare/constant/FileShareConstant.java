/*
 * Holds the integer codes the car and phone sides exchange for file sharing, plus the limits and
 * unit factors used by the transfer code. Action ids come in two families built on private bases,
 * 100 for phone-to-car and 200 for car-to-phone, with matching offsets: +1 request, +2 accept, +3
 * low-storage reject, +4 user reject, +5 timeout, +6 start, +7 send cancel, +8 receive cancel, +11
 * one file sent and +12 failure. Only the phone family defines +9 for progress and +10 for speed,
 * and 301, for one received file, belongs to neither family. MAX_TRANS_SIZE is computed in long
 * arithmetic, giving 10 × 1024³ = 10,737,418,240 bytes with no int overflow.
 */
package com.huawei.managementsdk.fileshare.constant;

/**
 * 文件分享功能常量定义，手机某个行为基数采用100，车机采用200
 *
 */
public class FileShareConstant {
    /**
     * 空闲状态
     */
    public static final int FILE_SHARE_RUNNING_STATUS_IDLE = 0;

    /**
     * 手机正在向车机发送图片
     */
    public static final int FILE_SHARE_RUNNING_STATUS_SENDING = 2;

    /**
     * 手机正在从车机接收文件
     */
    public static final int FILE_SHARE_RUNNING_STATUS_RECEIVING = 1;

    /**
     * 请求SUCCESS
     */
    public static final int REQUEST_SUCCESS = 0;

    /**
     * HiCar连接状态异常
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_HICAR_DISCONNECT = 1;

    /**
     * 手机不支持
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_PHONE_NOT_SUPPORT = 2;

    /**
     * 要传的文件类型不支持
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_FILE_NOT_SUPPORT = 3;

    /**
     * 要传输的文件数量超过限制
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_FILE_NUMBER_LIMIT = 4;

    /**
     * 要传输的文件大小超过限制
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_FILE_SIZE_LIMIT = 5;

    /**
     * 手机文件传输正忙
     */
    public static final int ERROR_CODE_REQUEST_FAILURE_BUSY = 6;

    /**
     * 手机通知参数异常
     */
    public static final int ERROR_CODE_REQUEST_ARGUMENT_ERROR = 7;

    /**
     * 未注册接收回调
     */
    public static final int ERROR_CODE_NOT_REGISTER_LISTENER = 8;

    /**
     * 用户操作分为通过
     */
    public static final int USER_OPERATION_ACCEPT = 1;

    /**
     * 用户操作分为存储空间不够拒绝
     */
    public static final int USER_OPERATION_LOW_STORAGE_REJECT = 2;

    /**
     * 用户操作分为拒绝
     */
    public static final int USER_OPERATION_REJECT = 3;

    /**
     * 用户操作分为发送取消
     */
    public static final int USER_OPERATION_SEND_CANCEL = 4;

    /**
     * 用户操作分为接收取消
     */
    public static final int USER_OPERATION_RECEIVE_CANCEL = 5;

    /**
     * 最大传输文件个数
     */
    public static final int MAX_TRANS_COUNT = 20;

    /**
     * 约束最大传输的总文件大小
     */
    public static final long MAX_TRANS_SIZE = 1024L * 1024L * 1024L * 10L;

    /**
     * 发送文件为无效编号类型
     */
    public static final int SEND_FILE_INVALID_TYPE = -1;

    /**
     * 发送文件为图片类型
     */
    public static final int SEND_FILE_PIC_TYPE = 0;

    /**
     * 发送文件为视频类型
     */
    public static final int SEND_FILE_VIDEO_TYPE = 1;

    /**
     * 手机文件分享设置状态变量基数，注意手机与车机的递增状态ID
     */
    private static final int ACTION_PHONE_START = 100;

    /**
     * 手机申请文件传输
     */
    public static final int ACTION_PHONE_SEND_FILE_REQUEST = ACTION_PHONE_START + 1;

    /**
     * 手机发送车机接收文件，车机用户接收文件
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_ACCEPT = ACTION_PHONE_START + 2;

    /**
     * 手机发送车机接收文件，车机内存不足自动拒绝
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_LOW_STORAGE_REJECT = ACTION_PHONE_START + 3;

    /**
     * 手机发送车机接收文件，车机用户拒绝
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_USER_REJECT = ACTION_PHONE_START + 4;

    /**
     * 手机发送车机接收文件，请求超时
     */
    public static final int ACTION_PHONE_REQUEST_TIME_OUT = ACTION_PHONE_START + 5;

    /**
     * 手机发送车机接收文件，发送过程取消
     */
    public static final int ACTION_PHONE_SEND_CANCEL = ACTION_PHONE_START + 7;

    /**
     * 手机发送车机开始接收文件，第一个通知
     */
    public static final int ACTION_PHONE_SEND_START = ACTION_PHONE_START + 6;

    /**
     * 手机发送车机接收文件，接收过程取消,只有车机通知
     */
    public static final int ACTION_PHONE_TO_CAR_CANCEL_RECEIVE = ACTION_PHONE_START + 8;

    /**
     * 手机发送车机接收文件，传输进度，发送方手机通知
     */
    public static final int ACTION_PHONE_TO_CAR_PROGRESS = ACTION_PHONE_START + 9;

    /**
     * 手机发送车机接收文件，传输速度,发送方手机通知
     */
    public static final int ACTION_PHONE_TO_CAR_SPEED = ACTION_PHONE_START + 10;

    /**
     * 手机发送车机接收文件，发送成功一个文件，发手机通知
     */
    public static final int ACTION_PHONE_SEND_FILE_SUCCESS = ACTION_PHONE_START + 11;

    /**
     * 手机发送车机接收文件，传输失败，发手机通知
     */
    public static final int ACTION_PHONE_TO_CAR_FAILURE = ACTION_PHONE_START + 12;

    /**
     * 车机文件分享设置状态变量基数，注意车机与手机的递增状态ID
     */
    private static final int ACTION_CAR_START = 200;

    /**
     * 车机申请文件传输
     */
    public static final int ACTION_CAR_SEND_FILE_REQUEST = ACTION_CAR_START + 1;

    /**
     * 车机发送到手机请求（手机接收），手机用户接受
     */
    public static final int ACTION_CAR_TO_PHONE_REQUEST_ACCEPT = ACTION_CAR_START + 2;

    /**
     * 车机发送到手机请求（手机接收），手机存储无空间拒绝
     */
    public static final int ACTION_CAR_TO_PHONE_LOW_STORAGE_REJECT = ACTION_CAR_START + 3;

    /**
     * 车机发送到手机请求（手机接收），手机用户拒绝
     */
    public static final int ACTION_CAR_TO_PHONE_USER_REJECT = ACTION_CAR_START + 4;

    /**
     * 车机发送到手机请求（手机接收），请求超时
     */
    public static final int ACTION_CAR_REQUEST_TIME_OUT = ACTION_CAR_START + 5;

    /**
     * 车机发送到手机请求（手机接收），发送开始通知
     */
    public static final int ACTION_CAR_SEND_START = ACTION_CAR_START + 6;

    /**
     * 车机发送到手机请求（手机接收），发送取消
     */
    public static final int ACTION_CAR_SEND_CANCEL = ACTION_CAR_START + 7;

    /**
     * 车机发送到手机请求（手机接收），接收取消，车机通知
     */
    public static final int ACTION_CAR_TO_PHONE_CANCEL_RECEIVE = ACTION_CAR_START + 8;

    /**
     * 车机发送到手机请求（手机接收），发送成功一个文件，发手机通知
     */
    public static final int ACTION_CAR_SEND_FILE_SUCCESS = ACTION_CAR_START + 11;

    /**
     * 车机发送一个文件失败的通知
     */
    public static final int FILE_SHARE_CAR_TO_PHONE_FAILURE = ACTION_CAR_START + 12;

    /**
     * 车机接收单个文件完成（包含一个文件接收成功或接收失败的情况），车机进行通知
     */
    public static final int ACTION_RCV_SINGLE_FILE_COMPLETE = 301;

    /**
     * 进度最大百分比
     */
    public static final int PERCENTAGE = 100;

    /**
     * 1KB = 1024 B
     */
    public static final int KB = 1024;

    /**
     * 1s = 1000ms
     */
    public static final long SPEED_MS_TO_S = 1000L;

    /**
     * The constructor is private so the class cannot be instantiated. Every field is a static
     * compile-time constant, so callers inline the values; for example,
     * ACTION_CAR_SEND_FILE_SUCCESS becomes 200 + 11 = 211. Declaration order does not follow value
     * order: FILE_SHARE_RUNNING_STATUS_RECEIVING is 1 and SENDING is 2, and
     * ACTION_PHONE_SEND_START (106) is declared after ACTION_PHONE_SEND_CANCEL (107). Codes from
     * different groups share values; for example, 1 is a HiCar-disconnect error, a user accept, a
     * receiving state and the video type. A number's meaning therefore depends on the field or
     * message that carries it.
     */
    private FileShareConstant() {
    }
}
