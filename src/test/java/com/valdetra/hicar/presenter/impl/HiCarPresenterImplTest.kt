/*
 * Calls HiCarPresenterImpl directly and checks its volume answers and secure-file reads. The
 * presenter wraps a HiCarService constructed without any lifecycle call. car is the JHiCarAdapter
 * whose mVol and isMute the volume answers are built from. Remote.Mcu is reset before each test so
 * the recorded commands belong to that test alone. Secure-file reads use a private preferences
 * file of their own.
 */
package com.valdetra.hicar.presenter.impl

import android.content.Context
import com.valdetra.hicar.model.VehicleControl
import com.valdetra.hicar.model.Volume
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.remote.Remote
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiCarPresenterImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val presenter = HiCarPresenterImpl(HiCarService())
    private val sp = app.getSharedPreferences("presenter-test", Context.MODE_PRIVATE)
    private lateinit var car: JHiCarAdapter

    @Before
    fun setUp() {
        car = JHiCarAdapter.getAdapter(app)
        Remote.Mcu.reset()
    }

    /**
     * Sets the level and the mute flag, then returns the status word the presenter builds from
     * them.
     */
    private fun status(vol: Int, mute: Boolean): String? {
        car.mVol = vol
        car.isMute = mute
        return presenter.carVolumeFunc(car).volume!!.status
    }

    @Test
    fun muteStatusFollowsLevelZeroOrMuteFlag() {
        // Level 0 is mute even with the flag clear, while level 7 is mute only with the flag set.
        assertEquals("mute", status(0, false))
        assertEquals("mute", status(7, true))
        assertEquals("unmute", status(7, false))
        // currentVolume is the level as text: 7, left by the last status call.
        assertEquals("7", presenter.carVolumeFunc(car).volume!!.currentVolume)
    }

    @Test
    fun muteRequestSendsMuteThenRefreshAndAnswersLevelZero() {
        car.mVol = 9
        car.isMute = true
        val resp = presenter.onHandleVehicleControl(car, VehicleControl(Volume(intent = "mute")))!!.VehicleControlResp!!

        assertEquals("success", resp.respCode)
        // The answer reports level 0, not the stored 9.
        assertEquals("0", resp.volume!!.currentVolume)
        assertEquals("mute", resp.volume!!.status)
        // Two MCU commands in this order, (4, 0, -3) then (4, 0, -6). The same (4, 0, -6) also
        // follows the set-volume command in HiCarServicePresenterJobsTest.
        assertArrayEquals(arrayOf(intArrayOf(4, 0, -3), intArrayOf(4, 0, -6)), Remote.Mcu.commands().toTypedArray())
    }

    @Test
    fun requestWithoutVolumeGetsNoAnswer() {
        // A request with no volume gets a null answer and sends no MCU command.
        assertNull(presenter.onHandleVehicleControl(car, VehicleControl()))
        assertEquals(0, Remote.Mcu.commands().size)
    }

    @Test
    fun missingKeyReadsEmptyWithSizeZero() {
        // A key that was never written reads as an empty array with size 0.
        assertEquals(0, presenter.onReadSecureFile(sp, "missing").size)
        assertEquals(0L, presenter.onGetSecureFileSize(sp, "missing"))
    }

    @Test
    fun badBase64GivesSizeMinusOne() {
        sp.edit().putString("bad", "@@not base64@@").commit()
        // A value that does not decode as Base64 gives size -1, set apart from the 0 of a missing
        // key.
        assertEquals(-1L, presenter.onGetSecureFileSize(sp, "bad"))
    }
}
