package com.huawei.managementsdk.fileshare;

import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

/**
 * 数据处理监听
 */
interface DataProcessorListener {
    /**
     * 自定义获取已存储文件的路径
     */
    String onCustomSavePath();

    /**
     * Phone 发起文件发送请求，车机收到信息，供 DataProcessor 进行处理
     *
     * @param contentJson 内容
     */
    void onReceivePeerDeviceRequest(String contentJson);

    /**
     * Phone 发起文件发送请求后超时，供 DataProcessor 进行处理
     */
    void onPeerDeviceRequestTimeout();

    /**
     * 收到 Phone 文件详情
     *
     * @param fileInfoBean 文件信息
     */
    void onReceivePeerDeviceFileDetail(FileInfoBean fileInfoBean);

    /**
     * Phone 开始发送文件
     */
    void onReceivePeerDeviceSendStart();

    /**
     * Phone 发送文件成功通知
     */
    void onReceivePeerDeviceSendSuccess();

    /**
     * Phone发送取消的通知
     */
    void onReceivePeerDeviceSendCancel();

    /**
     * 车机接收单个文件成功通知
     *
     * @param fileInfoBean 文件信息
     * @param saveFilePath 接收文件存储路径
     */
    void onReceiveSingFileSuccess(FileInfoBean fileInfoBean, String saveFilePath);

    /**
     * Phone 接受文件请求，开始发送文件
     */
    void onPeerDeviceAcceptRequest();

    /**
     * Phone 拒绝接收文件请求，停止发送文件
     *
     * @param status Phone 终端拒绝的状态
     */
    void onPeerDeviceRejectRequest(int status);

    /**
     * Phone端取消接收的通知
     */
    void onPeerDeviceCancelReceive(int status);

    /**
     * 车机发送单个文件成功后发送下一个文件请求
     */
    void onSendSingleFileCompleted();

    /**
     * 车机发送全部文件完成
     */
    void onSendAllFileCompleted();

    /**
     * 传输速度更新
     *
     * @param speed 速度
     */
    void onSpeedUpdate(long speed);

    /**
     * 传输进度更新
     *
     * @param progress 进度
     */
    void onProgressUpdate(int progress);

    /**
     * 获取发送文件的总大小
     */
    long getTotalFileSize();

    /**
     * 根据文件名，获取文件信息
     *
     * @param fileName 文件名
     */
    FileInfoBean getSendFileInfo(String fileName);
}
