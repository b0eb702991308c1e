package com.huawei.managementsdk.hardware;

import android.content.Context;

import com.huawei.managementsdk.hardware.data.HardwareInfo;

/**
 * Management SDK hardware manager api.
 */
public interface IHardwareManager {
    /**
     * Hands the car's configured hardware values to the manager, which answers the phone's
     * hardware queries with them.
     *
     * @param context the client application context
     * @param hardwareInfo configured values
     */
    void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo);
}
