package com.huawei.hicarsdk;

/**
 * 车机与手机对接的过程中, 手机会向车机发送一系列指令, 车机需要对这些指令进行及时的处理, CarListener用来接收来自手机的指令. 应用程序需要实现此接口.
 */
public interface CarListener {
    /**
     * 车机需要对用户手机展示PIN码.
     *
     * @param deviceId deviceId
     */
    void onPinCode(String deviceId);

    /**
     * 手机端数据传递给车机.
     *
     * @param deviceId deviceId
     * @param dataType dataType
     * @param data     data
     */
    void onDataReceive(String deviceId, int dataType, byte[] data);

    /**
     * 读取安全文件, 返回byte[]的数据类型.
     *
     * @param fileName fileName
     * @return byte[]
     */
    byte[] readSecureFile(String fileName);

    /**
     * 返回当前安全文件的大小.
     *
     * @param fileName fileName
     * @return long
     */
    long getSecureFileSize(String fileName);

    /**
     * 写入安全文件, 返回true表示操作成功, 返回false表示操作失败.
     *
     * @param fileName fileName
     * @param data     data
     * @return boolean
     */
    boolean writeSecureFile(String fileName, byte[] data);

    /**
     * 删除安全文件, 返回true表示操作成功, 返回false表示操作失败.
     *
     * @param fileName fileName
     * @return boolean
     */
    boolean removeSecureFile(String fileName);

    /**
     * 设备状态变化通知
     *
     * @param deviceId deviceId
     * @param event    event
     * @param code     code
     */
    void onDeviceChange(String deviceId, int event, int code);

    /**
     * 设备服务状态变化通知
     *
     * @param deviceId deviceId
     * @param event    event
     */
    void onDeviceServiceChange(String deviceId, int event);
}
