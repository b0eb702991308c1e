/*
 * Callbacks that report trusted-device history, plus connection, disconnection and deletion of one
 * device by id.
 */
package com.valdetra.hicar.util

import com.huawei.hicarsdk.TrustPhoneInfo

interface HiCarDeviceListener {
    fun onHistoryDevices(devices: List<TrustPhoneInfo>)
    fun onConnectedDevices(deviceId: String)
    fun onDisconnectedDevices(deviceId: String)
    fun onDeleteDevice(deviceId: String)
}
