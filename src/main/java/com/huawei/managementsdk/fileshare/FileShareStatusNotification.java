package com.huawei.managementsdk.fileshare;

/**
 * 文件分享过程中状态回调
 *
 */
public interface FileShareStatusNotification {
    /**
     * 文件分享传输过程中状态列表
     *
     * @param cmdId 状态id(对应FileShareConstant)
     * @return 参照 {@link com.huawei.managementsdk.fileshare.constant.FileShareConstant} 定义
     */
    int notifyStatusToPhone(int cmdId);
}
