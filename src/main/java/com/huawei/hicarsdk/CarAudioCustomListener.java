package com.huawei.hicarsdk;

/**
 * 车机音频接口
 */
public interface CarAudioCustomListener {
    /**
     * 开启录音
     *
     * @param inBufferSizeInBytes 缓冲大小
     * @param inRequestedByteOffset 读取偏移量
     * @param inRequestedReadSizeInBytes 读取大小
     * @param inVoicePrivacyEncryption 声音加密
     * @param inUseEncryption 是否加密
     * @return 录音标识
     */
    int openAudioRecordCustom(int inBufferSizeInBytes, int inRequestedByteOffset,
            int inRequestedReadSizeInBytes, int inVoicePrivacyEncryption, int inUseEncryption);

    /**
     * 读取发送流文件
     *
     * @param inRequestedByteOffset 已读取位置
     * @param inRequestedReadSizeInBytes 读取大小(bytes)
     * @return 返回流文件
     */
    byte[] readStreamBufferCustom(int inRequestedByteOffset, int inRequestedReadSizeInBytes);

    /**
     * 停止录音
     *
     * @param inRecordId 录音标识
     * @return 结果码
     */
    int closeAudioRecordCustom(int inRecordId);
}
