/*
 * Runs the presenter's jobs through a created HiCarService: the library's static
 * ConnectAuthCallBack secure-file calls, and JSON requests the phone sends on data type 502. setUp
 * resets Phone and Remote.Mcu, gives the adapter a Bluetooth MAC before the service is created,
 * and idles the main looper. ask sends a request, idles the looper, and parses the newest answer
 * Phone received on 502 as a Result. Tests that ask connect the phone first.
 */
package com.valdetra.hicar.util

import android.content.Context
import android.os.Looper
import android.util.Base64
import com.alibaba.fastjson.JSON
import com.huawei.authagent.service.auth.ConnectAuthCallBack
import com.huawei.dmsdpsdk.hicar.Phone
import com.valdetra.hicar.model.Result
import com.valdetra.remote.Remote
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The presenter's jobs as HiCarService joins them: the library's secure files, the phone's volume requests. */
@RunWith(RobolectricTestRunner::class)
class HiCarServicePresenterJobsTest {
    private lateinit var service: HiCarService

    @Before
    fun setUp() {
        Phone.reset()
        Remote.Mcu.reset()
        JHiCarAdapter.getAdapter(RuntimeEnvironment.getApplication()).mBluetoothMac = "AA:BB:CC:DD:EE:FF"
        service = Robolectric.setupService(HiCarService::class.java)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stopService() = service.onDestroy()

    @Test
    fun librarySecureFilesStoreAndReadBackThroughSharedPreferences() {
        val data = byteArrayOf(1, 2, 3, 4)
        // The write returns true and is stored Base64-encoded in the hicar_secure preferences,
        // under the file name as key.
        assertEquals(true, ConnectAuthCallBack.writeSecureFile("trust", data))

        val stored = service.getSharedPreferences("hicar_secure", Context.MODE_PRIVATE).getString("trust", null)
        assertArrayEquals(data, Base64.decode(stored, Base64.DEFAULT))
        assertArrayEquals(data, ConnectAuthCallBack.readSecureFile("trust"))
        // The size is the decoded byte count, 4, not the length of the Base64 text.
        assertEquals(4L, ConnectAuthCallBack.getSecureFileSize("trust"))
    }

    private fun ask(json: String): Result {
        Phone.sendData(VEHICLE, json.toByteArray())
        shadowOf(Looper.getMainLooper()).idle()
        // last() takes the newest answer, so earlier traffic on 502 does not affect the result.
        return JSON.parseObject(String(Phone.receivedData(VEHICLE).last()), Result::class.java)
    }

    @Test
    fun phoneVolumeRequestSendsMcuCommandsAndAnswersPhone() {
        Phone.connect("phone-1", "Phone", 1)
        val answer = ask("""{"VehicleControl":{"volume":{"intent":"setvolume","volume":"12.7"}}}""")

        // 12.7 becomes 12, with the fraction dropped rather than rounded, both in the set command
        // (4, 0, 12) and in currentVolume; (4, 0, -6) follows that command.
        assertArrayEquals(arrayOf(intArrayOf(4, 0, 12), intArrayOf(4, 0, -6)), Remote.Mcu.commands().toTypedArray())
        assertEquals("success", answer.VehicleControlResp!!.respCode)
        assertEquals("12", answer.VehicleControlResp!!.volume!!.currentVolume)
    }

    @Test
    fun phoneCapabilityRequestIsAnsweredWithCarVolume() {
        // The level 5 and the unmuted flag are set on the adapter the answer is built from.
        JHiCarAdapter.getAdapter(service).mVol = 5
        JHiCarAdapter.getAdapter(service).isMute = false
        Phone.connect("phone-1", "Phone", 1)
        val volume = ask("""{"VehicleControlCapability":{"obj":"volume"}}""").VehicleControlCapabilityResp!!.volume!!

        assertEquals("unmute", volume.status)
        assertEquals("5", volume.currentVolume)
        // maxVolume reads 36 here, apart from the level of 5.
        assertEquals("36", volume.maxVolume)
    }

    companion object {
        /**
         * The data type used for vehicle requests and their answers.
         */
        const val VEHICLE = 502
    }
}
