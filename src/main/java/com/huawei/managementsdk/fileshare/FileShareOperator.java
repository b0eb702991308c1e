package com.huawei.managementsdk.fileshare;

/**
 * 文件分享相关操作接口
 *
 */
interface FileShareOperator {

    /**
     * 发送文件
     *
     * @param filePath 传输的文件路径
     */
    void sendFile(String filePath);

    /**
     * cmd命令号，进度，速度等业务传输非文件，则传此接口
     *
     * @param cmdId   命令号
     * @param jsonStr 发送给手机的json字符串
     */
    void sendCmd(int cmdId, String jsonStr);

    /**
     * 取消/停止文件传送
     */
    void cancelTransferFile();
}
