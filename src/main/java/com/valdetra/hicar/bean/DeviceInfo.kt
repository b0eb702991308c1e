/*
 * LitePal-persisted device record. Its only mutable field is connState, read as 0 or 1.
 */
package com.valdetra.hicar.bean

import org.litepal.crud.LitePalSupport

data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    var connState: Int,
    val deviceMac: String,
    val lastConnectTime: Long
) : LitePalSupport()
