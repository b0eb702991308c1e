package com.valdetra.hicar.util

import com.huawei.dmsdpsdk.CustomizedAudioAttributes
import com.valdetra.hicar.model.Result

/**
 * Device events in the 1xx range arrive through onDeviceChange; service-state events in the 2xx
 * range arrive through onDeviceServiceChange.
 */
interface HiCarServiceListener {
    /**
     * Codes are not contiguous: 103, 108, 201 and 206 are absent. Compare against these exact
     * constants, never by range.
     */
    companion object {
        /**
         * These are plain val rather than const val, so Java code reads them through getters on
         * Companion.
         */
        val EVENT_DEVICE_CONNECT: Int = 101
        val EVENT_DEVICE_DISCONNECT: Int = 102
        val EVENT_DEVICE_PROJECT_CONNECT: Int = 104
        val EVENT_DEVICE_PROJECT_DISCONNECT: Int = 105
        val EVENT_DEVICE_ADV_START: Int = 106
        val EVENT_DEVICE_ADV_STOP: Int = 107
        val EVENT_DEVICE_MIC_REQUEST: Int = 109
        val EVENT_DEVICE_MIC_RELEASE: Int = 110
        val EVENT_DEVICE_SERVICE_PAUSE: Int = 202
        val EVENT_DEVICE_SERVICE_RESUME: Int = 203
        val EVENT_DEVICE_SERVICE_START: Int = 204
        val EVENT_DEVICE_SERVICE_STOP: Int = 205
        val EVENT_DEVICE_DISPLAY_SERVICE_PLAYING: Int = 207
        val EVENT_DEVICE_DISPLAY_SERVICE_PLAY_FAILED: Int = 208
        val EVENT_DEVICE_SERVICE_VIRMODEM_CALLING: Int = 209
        val EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP: Int = 210
    }

    /**
     * No failure callback exists here, so a listener cannot tell a failed initialisation from one
     * still running.
     */
    fun onInitSuccess()

    fun onStartInit()

    /**
     * onDeviceChange
     * @param deviceId: Device identifier
     * @param eventId: Device change event | Enumeration of events:
    EVENT_DEVICE_CONNECT Device is connected
    EVENT_DEVICE_DISCONNECT Device is disconnected
    EVENT_DEVICE_PROJECT_CONNECT
    EVENT_DEVICE_PROJECT_DISCONNECT
    EVENT_DEVICE_ADV_START
    EVENT_DEVICE_ADV_STOP
    EVENT_DEVICE_MIC_REQUEST MIC request
    EVENT_DEVICE_MIC_RELEASE Release the MIC
     * @param serviceType: Service type
     */
    fun onDeviceChange(deviceId: String?, eventId: Int, serviceType: Int)

    /**
     * onDeviceServiceChange
     * @param deviceId: Device identifier
     * @param eventId: Device service state | Enumeration of events:
    EVENT_DEVICE_SERVICE_PAUSE            Pause service
    EVENT_DEVICE_SERVICE_RESUME           Resume service
    EVENT_DEVICE_SERVICE_START
    EVENT_DEVICE_SERVICE_STOP
    EVENT_DEVICE_DISPLAY_SERVICE_PLAYING
    EVENT_DEVICE_DISPLAY_SERVICE_PLAY_FAILED
    EVENT_DEVICE_SERVICE_VIRMODEM_CALLING
    EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP
     */
    fun onDeviceServiceChange(deviceId: String, eventId: Int)

    /**
     * onDataReceive
     * @param deviceId: Device identifier
     * @param dataEventType: Data event type
     * @param serviceInfo: Service data information
     */
    fun onDataReceive(deviceId: String?, dataEventType: Int, serviceInfo: Result)

    /**
     * onPinCode
     * @param pincode: pin information
     */
    fun onPinCode(pincode: String)

    /**
     * getCustomizedAudioAttributes
     * @param usage: Array of sound attribute usages
     * @param contentType: Content type array of the sound attributes
     * @param audioFocusGain: Set audio focus request status
     * @param extAttributes: Extended Audio Attribute Selector
     */
    fun getCustomizedAudioAttributes(usage: IntArray?, contentType: IntArray?, audioFocusGain: Int,
                                     extAttributes: Map<String, String>?): CustomizedAudioAttributes?
}
