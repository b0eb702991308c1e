/*
 * Implements the car data send executor by logging each call and delegating it to the DmsdpAdapter
 * singleton, returning that result code unchanged.
 */
package com.huawei.hicarsdk;

import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.launcher.ICarDataSendExecutor;

/**
 * 发送数据通道
 */
class DefaultDataSendExecutorProxy implements ICarDataSendExecutor {
    private static final String TAG = "DefaultDataSendExecutor";

    @Override
    public int sendCarData(int carDataType, byte[] data) {
        HwLog.info(TAG, "sendCarData");
        return DmsdpAdapter.getInstance().executeSendCarData(carDataType, data);
    }
}
