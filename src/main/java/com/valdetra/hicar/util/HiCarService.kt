package com.valdetra.hicar.util

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.Surface
import com.alibaba.fastjson.JSON
import com.huawei.dmsdpsdk.CustomizedAudioAttributes
import com.huawei.hicarsdk.CarAudioListener
import com.huawei.hicarsdk.CarListener
import com.huawei.hicarsdk.HiCarAdapter
import com.huawei.hicarsdk.ResultListener
import com.valdetra.hicar.bean.HotWord
import com.valdetra.hicar.model.Result
import com.valdetra.hicar.presenter.impl.HiCarPresenterImpl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The service both screens bind. It creates the car library's HiCarAdapter, inits it itself with
 * JHiCarAdapter's CarConfig, is its CarListener, and turns each library callback into the calls of
 * the screen's HiCarServiceListener and of the HiCarDeviceListeners.
 */
class HiCarService : Service(), CarListener {
    var hiCarAdapter: HiCarAdapter? = null

    /** True while the phone's screen is projected, as the library sees it: set by the playing event (207), cleared by pause, stop, play failure and disconnect. */
    @Volatile
    var mIsProject = false

    @Volatile
    private var listener: HiCarServiceListener? = null
    private val deviceListeners = CopyOnWriteArrayList<HiCarDeviceListener>()
    private val presenter = HiCarPresenterImpl(this)
    private var initStarted = false
    private var initSuccess = false
    private var initFailed = false
    @Volatile
    private var connectedDevice: String? = null

    private val audioListener = object : CarAudioListener() {
        // The library hands stream types first, then usages; the listener reads usages first.
        override fun getCustomizedAudioAttributes(contentTypes: IntArray?, usages: IntArray?, streamType: Int,
                                                  extraInfo: Map<String, String>?): CustomizedAudioAttributes? {
            return listener?.getCustomizedAudioAttributes(usages, contentTypes, streamType, extraInfo)
        }
    }

    override fun onCreate() {
        super.onCreate()
        initLibrary()
    }

    /** Creates the library's adapter and inits it with JHiCarAdapter's CarConfig. */
    private fun initLibrary() {
        val adapter = HiCarAdapter(this)
        hiCarAdapter = adapter
        initStarted = true
        initFailed = false
        listener?.onStartInit()
        adapter.init(JHiCarAdapter.getAdapter(this).newCarConfig(), this, ResultListener { success ->
            Log.e(TAG, "init result: $success")
            initSuccess = success
            initFailed = !success
            if (success) {
                adapter.registerCarAudioListener(audioListener)
                listener?.onInitSuccess()
                val devices = adapter.trustDeviceList
                deviceListeners.forEach { it.onHistoryDevices(devices) }
            }
        })
    }

    /** A start before the MCU reported the Bluetooth MAC (at boot) fails the init: the screen's bind inits again. */
    override fun onBind(intent: Intent?): IBinder {
        if (initFailed) {
            initLibrary()
        }
        return HiCarBinder(this)
    }

    override fun onDestroy() {
        hiCarAdapter?.release()
        hiCarAdapter = null
        super.onDestroy()
    }

    /** A listener set after init started is told onStartInit, and onInitSuccess once init succeeded. */
    fun setListener(listener: HiCarServiceListener?) {
        this.listener = listener
        if (listener != null && initStarted) {
            listener.onStartInit()
            if (initSuccess) {
                listener.onInitSuccess()
            }
        }
    }

    /** The new listener is handed the trusted (history) devices at once. */
    fun addHiCarDeviceListener(listener: HiCarDeviceListener) {
        deviceListeners.add(listener)
        listener.onHistoryDevices(hiCarAdapter?.trustDeviceList ?: emptyList())
    }

    fun removeHiCarDeviceListener(listener: HiCarDeviceListener) {
        deviceListeners.remove(listener)
    }

    fun isConnectedDevice(): Boolean = connectedDevice != null

    fun startAdv(): Int = hiCarAdapter?.startAdv() ?: -1

    fun stopAdv(): Int = hiCarAdapter?.stopAdv() ?: -1

    fun updateConfig(surface: Surface, width: Int, height: Int): Boolean =
        hiCarAdapter?.updateConfig(surface, width, height) ?: false

    /** The callback gets the library's result, 0 for a projection started or already running. */
    fun startProjection(callback: (Int) -> Unit) {
        callback(hiCarAdapter?.startProjection() ?: -1)
    }

    fun pauseProjection(): Int {
        mIsProject = false
        return hiCarAdapter?.pauseProjection() ?: -1
    }

    fun stopProjection(): Int {
        mIsProject = false
        return hiCarAdapter?.stopProjection() ?: -1
    }

    /** The library takes the action first, then the key code. */
    fun sendKeyEvent(keyCode: Int, action: Int): Int = hiCarAdapter?.sendKeyEvent(action, keyCode) ?: -1

    fun sendHotWord(hotWord: HotWord): Int = hiCarAdapter?.sendHotWord(JSON.toJSONString(hotWord)) ?: -1

    fun disConnectDevice(deviceId: String): Int = hiCarAdapter?.let { presenter.onDisConnectDevice(it, deviceId) } ?: -1

    /** Deletes a trusted device; the device listeners are told when the library deleted it. */
    fun deleteDevice(deviceId: String): Int {
        val result = hiCarAdapter?.deleteTrustDevice(deviceId) ?: -1
        if (result == 0) {
            deviceListeners.forEach { it.onDeleteDevice(deviceId) }
        }
        return result
    }

    override fun onPinCode(pinCode: String) {
        listener?.onPinCode(pinCode)
    }

    /** The phone's data is JSON of Result's fields; data that is no such JSON gives an empty Result. */
    override fun onDataReceive(deviceId: String?, dataType: Int, data: ByteArray) {
        val result = try {
            JSON.parseObject(String(data, Charsets.UTF_8), Result::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "onDataReceive type $dataType: $e")
            null
        } ?: Result()
        // The phone's vehicle-volume requests are answered back to it with the same data type.
        result.VehicleControl?.let { presenter.onHandleVehicleControl(JHiCarAdapter.getAdapter(this), it) }
            ?.let { sendCarData(dataType, it) }
        result.VehicleControlCapability?.let {
            sendCarData(dataType, Result(VehicleControlCapabilityResp = presenter.carVolumeFunc(JHiCarAdapter.getAdapter(this))))
        }
        listener?.onDataReceive(deviceId, dataType, result)
    }

    private fun sendCarData(dataType: Int, answer: Result) {
        hiCarAdapter?.sendCarData(dataType, JSON.toJSONString(answer).toByteArray(Charsets.UTF_8))
    }

    override fun onDeviceChange(deviceId: String?, event: Int, code: Int) {
        Log.e(TAG, "onDeviceChange $deviceId event $event code $code")
        when (event) {
            HiCarServiceListener.EVENT_DEVICE_CONNECT -> {
                connectedDevice = deviceId
                deviceId?.let { id -> deviceListeners.forEach { it.onConnectedDevices(id) } }
            }
            HiCarServiceListener.EVENT_DEVICE_DISCONNECT -> {
                connectedDevice = null
                mIsProject = false
                deviceId?.let { id -> deviceListeners.forEach { it.onDisconnectedDevices(id) } }
            }
        }
        listener?.onDeviceChange(deviceId, event, code)
    }

    override fun onDeviceServiceChange(deviceId: String, event: Int) {
        Log.e(TAG, "onDeviceServiceChange $deviceId event $event")
        when (event) {
            HiCarServiceListener.EVENT_DEVICE_DISPLAY_SERVICE_PLAYING -> mIsProject = true
            HiCarServiceListener.EVENT_DEVICE_SERVICE_PAUSE, HiCarServiceListener.EVENT_DEVICE_SERVICE_STOP,
            HiCarServiceListener.EVENT_DEVICE_DISPLAY_SERVICE_PLAY_FAILED -> mIsProject = false
        }
        listener?.onDeviceServiceChange(deviceId, event)
    }

    private val securePrefs by lazy { getSharedPreferences("hicar_secure", Context.MODE_PRIVATE) }

    // The secure files the library keeps (trusted devices, keys): the presenter keeps them as Base64
    // strings in SharedPreferences.
    override fun readSecureFile(fileName: String): ByteArray = presenter.onReadSecureFile(securePrefs, fileName)

    override fun getSecureFileSize(fileName: String): Long = presenter.onGetSecureFileSize(securePrefs, fileName)

    override fun writeSecureFile(fileName: String, data: ByteArray): Boolean =
        presenter.onWriteSecureFile(securePrefs, fileName, data)

    override fun removeSecureFile(fileName: String): Boolean = presenter.onRemoveSecureFile(fileName)

    companion object {
        const val TAG = "HiCarService"
    }
}
