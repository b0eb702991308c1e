package com.huawei.managementsdk.fileshare;

import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

/**
 * 文件逻辑传输相关回调
 *
 */
interface FileTransferListener {
    /**
     * 文件传输进度回调
     *
     * @param progress 已传输的百分比 0 ~ 100.
     */
    void onProgressUpdate(int progress);

    /**
     * 文件传输速度回调
     *
     * @param speed 文件传输速度
     */
    void onSpeedUpdate(long speed);

    /**
     * 收到手机发送文件
     *
     * @param phoneSendFileInfo 手机发送文件信息
     */
    void onReceiveBegin(FileInfoBean phoneSendFileInfo);

    /**
     * 发送文件完成、文件传输成功
     *
     * @param sendFileInfo 完成传输文件信息
     */
    void onSendCompleted(FileInfoBean sendFileInfo);

    /**
     * 收到文件传输成功
     *
     * @param receivedFileInfo 完成接收文件信息
     * @param md5              文件md5
     */
    void onReceiveCompleted(FileInfoBean receivedFileInfo, String md5);

    /**
     * 通知调用方设置应用内的具体保存目录
     *
     * @param fileInfo            文件信息
     * @param savePathCustomInApp 默认应用内路径
     * @return 应用内的具体保存文件路径
     */
    String onCustomSavePath(FileInfoBean fileInfo, String savePathCustomInApp);

    /**
     * 获取要发送的文件信息
     *
     * @param filePath 要发送的文件路径
     * @return 文件信息
     */
    FileInfoBean getSendFileInfo(String filePath);

    /**
     * 当前设备所有文件总大小
     *
     * @return 所有文件总大小
     */
    long getFileTotalSize();
}
