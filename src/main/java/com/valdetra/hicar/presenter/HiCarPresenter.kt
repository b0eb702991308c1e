/*
 * Declares the operations of a HiCar integration. These are hooks for loading the SDK and handling
 * its modules, projection and advertising control through a HiCarAdapter, device disconnect and
 * delete, volume capability and control, and byte storage in SharedPreferences keyed by a file
 * name.
 */
package com.valdetra.hicar.presenter

import android.content.SharedPreferences
import com.huawei.hicarsdk.HiCarAdapter
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.hicar.model.Result
import com.valdetra.hicar.model.VehicleControl
import com.valdetra.hicar.model.VehicleControlCapabilityResp

interface HiCarPresenter {
    fun onLoadHiCarSdk();

    fun onUnloadHiCarSdk();

    fun onHandleMainModule();

    fun onHandleBtModule();

    fun onHandleCanbusModule();

    fun onHandleSoundModule();

    fun carVolumeFunc(remoteTools: JHiCarAdapter): VehicleControlCapabilityResp;

    fun onHandleVehicleControl(remoteTools: JHiCarAdapter, vehicleControl: VehicleControl): Result?;

    fun onStartProjection(adapter: HiCarAdapter);

    fun onStopProjection(adapter: HiCarAdapter);

    fun onPauseProjection(adapter: HiCarAdapter);

    fun onStartAdv(adapter: HiCarAdapter);

    fun onStopAdv(adapter: HiCarAdapter);

    fun onDisConnectDevice(adapter: HiCarAdapter, deviceId: String): Int;

    fun onDeleteDevice(deviceId: String): Int;

    /**
     * Removal takes only a file name, while the other secure-file methods also take the
     * SharedPreferences to use; removal and size accept a null name.
     */
    fun onRemoveSecureFile(fileName: String?): Boolean;

    fun onWriteSecureFile(sp: SharedPreferences, fileName: String, data: ByteArray): Boolean;

    fun onReadSecureFile(sp: SharedPreferences, fileName: String): ByteArray;

    fun onGetSecureFileSize(sp: SharedPreferences, fileName: String?): Long;
}
