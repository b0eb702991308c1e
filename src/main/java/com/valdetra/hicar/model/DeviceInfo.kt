package com.valdetra.hicar.model

import org.litepal.crud.LitePalSupport

/**
 * 设备信息
 */
data class DeviceInfo(
    val deviceId: String,//连上设备id
    val deviceName: String,//设备名
    var connState: Int,//设备连接状态
    val deviceMac: String,//设备连接mac地址
    val lastConnectTime: Long//最后连接时间
) : LitePalSupport() {
}
