/*
 * Callbacks for trusted phones: the history of known devices as a list, plus connect, disconnect
 * and delete events by device ID.
 */
package com.valdetra.hicar.common

import com.huawei.hicarsdk.TrustPhoneInfo

interface HiCarDeviceListener {

    fun onHistoryDevices(devices: List<TrustPhoneInfo>)

    fun onConnectedDevices(deviceId: String)

    fun onDisconnectedDevices(deviceId: String)

    fun onDeleteDevice(deviceId: String)

}
