/*
 * Implements HiCarPresenter, with most lifecycle, projection and advertising hooks left empty.
 * Device disconnect is forwarded to the HiCarAdapter. Secure files are kept as Base64 text in the
 * caller's SharedPreferences, keyed by file name. Volume requests are answered from the
 * JHiCarAdapter's mVol and isMute fields and passed on as command calls to its autoServer, and the
 * HiCarService constructor argument is not stored.
 */
package com.valdetra.hicar.presenter.impl

import android.content.SharedPreferences
import android.util.Base64
import com.huawei.hicarsdk.HiCarAdapter
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.model.Result
import com.valdetra.hicar.model.VehicleControl
import com.valdetra.hicar.model.VehicleControlCapabilityResp
import com.valdetra.hicar.model.VehicleControlResp
import com.valdetra.hicar.model.Volume
import com.valdetra.hicar.presenter.HiCarPresenter
import com.valdetra.media.companion.utils.HiLog

class HiCarPresenterImpl(hicarService: HiCarService) : HiCarPresenter {

    companion object{
        const val TAG = "HiCarPresenterImpl"
    }

    override fun onLoadHiCarSdk() {
    }

    override fun onUnloadHiCarSdk() {
    }

    override fun onHandleMainModule() {
    }

    override fun onHandleBtModule() {
    }

    override fun onHandleCanbusModule() {
    }

    override fun onHandleSoundModule() {
    }

    override fun onStartProjection(adapter: HiCarAdapter) {
    }

    override fun onStopProjection(adapter: HiCarAdapter) {
    }

    override fun onPauseProjection(adapter: HiCarAdapter) {
    }

    override fun onStartAdv(adapter: HiCarAdapter) {
    }

    override fun onStopAdv(adapter: HiCarAdapter) {
    }

    override fun onDisConnectDevice(adapter: HiCarAdapter, device: String): Int {
        HiLog.e(TAG, "==========>>> disConnectDevice   $device")
        // Returns the adapter's own result code unchanged.
        return adapter.disconnectDevice(device)
    }

    override fun onDeleteDevice(deviceId: String): Int {
        return 0;
    }

    override fun onRemoveSecureFile(fileName: String?): Boolean {
        return false
    }

    override fun onReadSecureFile(sp: SharedPreferences, fileName: String): ByteArray {
        HiLog.e(TAG, "HiCar readSecureFile fileName:$fileName")
        // A missing key gives "", which decodes to an empty array. Text that is not valid Base64
        // makes Base64.decode throw IllegalArgumentException, which is not caught here, unlike in
        // onGetSecureFileSize.
        var readFileData = Base64.decode(sp.getString(fileName, ""), Base64.DEFAULT)
        HiLog.e(TAG, "HiCar readSecureFile readFileData :${readFileData?.size}")
        return readFileData
    }

    override fun onWriteSecureFile(sp: SharedPreferences, fileName: String, data: ByteArray): Boolean {
        HiLog.e(TAG, "HiCar writeSecureFile  fileName:$fileName data:${data.size}")
        // SharedPreferences holds strings, so the bytes are Base64 encoded; commit writes
        // synchronously and returns false if the write fails.
        var dataStr = Base64.encodeToString(data, Base64.DEFAULT)
        return sp.edit().putString(fileName, dataStr).commit()
    }

    override fun onGetSecureFileSize(sp: SharedPreferences, fileName: String?) : Long {
        HiLog.e(TAG, "HiCar getSecureFileSize  fileName:$fileName")
        try {
            // The size comes from decoding the stored value, so it counts bytes, not characters.
            // Any exception is logged and reported as -1.
            var readFileData = Base64.decode(sp.getString(fileName,""), Base64.DEFAULT)
            return readFileData.size.toLong()
        }catch (e: Exception){
            HiLog.e(TAG, "HiCar getSecureFileSize Exception:${e}")
            return -1
        }
    }

    override fun carVolumeFunc(remoteTools: JHiCarAdapter): VehicleControlCapabilityResp {
        // The status is "mute" when mVol is 0 or isMute is set, so mVol 0 with isMute false still
        // reports mute.
        var volume = Volume("true",
            (if (remoteTools.mVol == 0 || remoteTools.isMute) "mute" else "unmute"),
            "36","0", remoteTools.mVol.toString())

        return VehicleControlCapabilityResp(volume)
    }

    override fun onHandleVehicleControl(remoteTools: JHiCarAdapter, vehicleControl: VehicleControl): Result? {

        // Requests without a volume part return null.
        if (vehicleControl.volume != null) {
            val result = Result(VehicleControlResp = VehicleControlResp("success", Volume()))

            // Mute reports "0" and unmute reports mVol, and both send the same command. Other
            // intents leave the response volume at its defaults.
            when (vehicleControl.volume!!.intent) {
                "mute" -> {
                    result.VehicleControlResp?.volume?.currentVolume = "0"
                    remoteTools.autoServer?.command(4, 0, -3)
                }

                "unmute" -> {
                    result.VehicleControlResp?.volume?.currentVolume = remoteTools.mVol.toString()
                    remoteTools.autoServer?.command(4, 0, -3)

                }

                "setvolume" -> {

                    // The requested volume is parsed as a float and truncated, so "12.7" becomes
                    // 12, which is both reported and sent.
                    var vol = vehicleControl.volume!!.volume!!.toFloat().toInt()
                    result.VehicleControlResp?.volume?.currentVolume = vol.toString()
                    remoteTools.autoServer?.command(4, 0, vol)

                }
                else -> {

                }
            }

            // Sent after every volume request, including unknown intents, before the status is
            // read from mVol and isMute.
            remoteTools.autoServer?.command(4, 0, -6)

            result.VehicleControlResp?.volume?.status =
                if (remoteTools.mVol == 0 || remoteTools.isMute) "mute" else "unmute"

            return result
        }

        return null
    }


    fun onDataReceive(deviceId: String, dataType: Int, data: ByteArray) {}

    private fun eventDeviceConnect(device: String) {}

    fun sendCarData(dataType: Int, data: String) {
        HiLog.e(TAG, "sendCarData: $data")
    }

}
