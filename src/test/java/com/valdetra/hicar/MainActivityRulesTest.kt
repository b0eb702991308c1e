/*
 * Drives a HeadUnit harness through Robolectric and checks MainActivity, JHiCarAdapter and
 * HiCarService from the outside. MCU values go in through Remote.Mcu and phone events through
 * Phone. Results are read back as phone key events, MCU commands, ToolsJni writes, adapter fields
 * and the screen text. Each test gets a fresh HeadUnit in setUp and stops it in tearDown, and most
 * call start and mcuUp before anything else. hu.settle runs pending work, given a time in ms where
 * a delay must pass first.
 */
package com.valdetra.hicar

import android.content.Intent
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.view.KeyEvent
import com.huawei.dmsdpsdk.hicar.Phone
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.jni.ToolsJni
import com.valdetra.remote.Remote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules MainActivity's flows rest on: key mapping, app-id handshake, USB pulse, layout choice, audio mapping. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDisplaySurface::class])
class MainActivityRulesTest {
    private lateinit var hu: HeadUnit

    @Before
    fun setUp() {
        hu = HeadUnit()
    }

    @After
    fun tearDown() {
        hu.stop()
    }

    /**
     * The tests treat MCU commands whose first two values are 0 and 0 as app-id requests, and keep
     * only the requested id in send order, so [10, 12] means 10 was asked for and then 12.
     */
    private fun appIdCommands() = Remote.Mcu.commands().filter { it[0] == 0 && it[1] == 0 }.map { it[2] }

    /** Power off and on again: MainActivity decides on a USB pulse. */
    private fun powerCycle(): Boolean {
        // Earlier writes are cleared so the result reflects this cycle alone.
        ToolsJni.clear()
        Remote.Mcu.set(0, 1, 0)
        Remote.Mcu.set(0, 1, 1)
        hu.settle(1000)
        // Any ToolsJni write at all counts as the pulse.
        return ToolsJni.writes().isNotEmpty()
    }

    @Test
    fun mcuKeysMapToPhoneKeysAndOthersAreDropped() {
        hu.start()
        hu.mcuUp()
        hu.phoneConnects()
        // code 60: 0 enter (dropped), 2 down, 5 and 6 left and right; code 133 passes call and media keys only
        for (value in intArrayOf(0, 2, 5, 6)) Remote.Mcu.set(0, 60, value)
        // For code 60, 2, 5 and 6 must become 20, 21 and 22, the Android DPAD down, left and right
        // key codes. For code 133, 24 (KEYCODE_VOLUME_UP) is dropped, leaving 5, 6, 126, 88 and 85
        // unchanged.
        for (value in intArrayOf(5, 6, 24, 126, 88, 85)) Remote.Mcu.set(0, 133, value)
        hu.settle()
        // Only ACTION_DOWN entries are compared, so each key is checked once, whatever up events
        // follow it.
        val downs = Phone.keyEvents().filter { it[0] == KeyEvent.ACTION_DOWN }.map { it[1] }
        assertEquals(listOf(20, 21, 22, 5, 6, 126, 88, 85), downs)

        // handleEvent returns true when it forwards the key: BACK is sent to the phone as an up
        // event, while A is refused with false.
        assertTrue(hu.activity.handleEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP))
        assertFalse(hu.activity.handleEvent(KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP))
        // The newest phone event is still the BACK up, so the refused A added nothing.
        assertEquals(listOf(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), Phone.keyEvents().last().toList())
    }

    @Test
    fun appIdRequestIsRetriedUntilTheMcuShowsIt() {
        hu.start()
        hu.mcuUp()
        val adapter = JHiCarAdapter.adapter!!
        adapter.enter(10, true)
        hu.settle()
        assertEquals(10, adapter.appId)
        assertNull(adapter.request)
        // Entering the app already shown sends no second request, so the list stays [10].
        adapter.enter(10, true)
        assertEquals(listOf(10), appIdCommands())

        // another app comes to the front while 12 is asked for: the request is sent again 200 later
        adapter.request = 12
        // MCU value (0, 0) reports the app in front, and 7 is not the one asked for.
        Remote.Mcu.set(0, 0, 7)
        // 300 ms is enough for the 200 ms retry to run.
        hu.settle(300)
        assertEquals(listOf(10, 12), appIdCommands())
        assertEquals(12, adapter.appId)
        assertNull(adapter.request)
        // the asked-for app comes to the front before that retry: the retry finds no request and sends nothing
        adapter.request = 5
        Remote.Mcu.set(0, 0, 7)
        Remote.Mcu.set(0, 0, 5)
        hu.settle(300)
        // Still [10, 12]: no command is sent for 5, yet appId becomes 5 from the MCU report alone.
        assertEquals(listOf(10, 12), appIdCommands())
        assertEquals(5, adapter.appId)

        // With the flag false, the test checks only that appId becomes 3, not what is sent.
        adapter.enter(3, false)
        hu.settle()
        assertEquals(3, adapter.appId)
    }

    @Test
    fun screenClosedBeforeTheMcuReportsTheMacUnbindsNothing() {
        // as Android does for a connection it never bound
        shadowOf(hu.app).setUnbindServiceShouldThrowIllegalArgument(true)
        // Stopped before mcuUp, so no MAC was ever reported. The test passes only if closing the
        // screen lets no IllegalArgumentException out of unbindService.
        hu.start()
        hu.stop()
        assertTrue(hu.activity.isDestroyed)
    }

    @Test
    fun usbPulseNeedsListedDeviceAwakeMcuAndNoPhone() {
        // 0x1234 is not a listed device, so the first cycle gives no pulse even with the MCU
        // awake.
        hu.attachUsb(0x1234)
        hu.start()
        hu.mcuUp()
        assertFalse(powerCycle())
        // With 0x12D1 attached, the same cycle pulses.
        hu.attachUsb(0x12D1)
        assertTrue(powerCycle())
        // A connected phone suppresses the pulse.
        hu.phoneConnects()
        assertFalse(powerCycle())
        Phone.disconnect(0)
        // With the phone gone but isWake false there is still no pulse, so each of the three
        // conditions is needed.
        JHiCarAdapter.adapter!!.isWake = false
        assertFalse(powerCycle())
    }

    @Test
    fun launchByUsbAttachSkipsThePulseOnFirstInit() {
        hu.attachUsb(0x12D1)
        // The screen is launched by a USB attach intent while a listed device is present.
        hu.start(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        Remote.Mcu.set(0, 1, 1)
        hu.settle(1000)
        ToolsJni.clear()
        // The MAC report brings the first init, and after an attach launch no ToolsJni write
        // follows, unlike a plain power cycle.
        Remote.Mcu.set(2, 14, "A1B2C3D4E5F6")
        hu.settle(1000)
        assertTrue(ToolsJni.writes().isEmpty())
        // A later init success does pulse, with exactly two writes.
        hu.activity.onInitSuccess()
        hu.settle(1000)
        assertEquals(2, ToolsJni.writes().size)
    }

    @Test
    fun serviceStartedBeforeTheMacInitsWhenBound() {
        // started at boot: the MCU has not reported the MAC, so the library refuses the CarConfig
        val service = Robolectric.buildService(HiCarService::class.java).create().get()
        hu.settle()
        assertNull(Phone.property(2003))
        Remote.Mcu.set(2, 14, "A1B2C3D4E5F6")
        hu.settle()
        // Binding after the MAC is known makes the service init, and property 2003 then carries
        // the expected value.
        service.onBind(Intent(hu.app, HiCarService::class.java))
        assertEquals("00040900", Phone.property(2003))
    }

    @Test
    fun updateLayoutChoosesByProjectionResultAndConnection() {
        hu.start()
        hu.mcuUp()
        // With no phone and no result code, the screen shows the wired overlay with its USB-cable
        // prompt.
        hu.activity.updateLayout()
        assertEquals("overlay (wired): \"请用 USB 数据线连接手机\"", hu.screen())

        hu.phoneConnects()
        // -53 with a phone connected shows the error screen naming the phone.
        hu.activity.updateLayout(-53)
        assertEquals("error: \"Test Phone 投屏失败\"", hu.screen())
        // A call without a code keeps the error, so an earlier failure stays on screen.
        hu.activity.updateLayout()
        assertEquals("error: \"Test Phone 投屏失败\"", hu.screen())

        // Once mIsProject is true, the same -53 gives the projection surface: projecting outranks
        // the failure code.
        hu.service.mIsProject = true
        hu.activity.updateLayout(-53)
        assertEquals("projection surface", hu.screen())
    }

    @Test
    fun audioUsagesMapToStreamAndContentType() {
        hu.start()
        hu.mcuUp()
        // ask sends no stream types, result policy 1 and an empty map, so only the usages vary.
        fun ask(vararg usages: Int) = Phone.askAudioAttributes(intArrayOf(), usages, 1, mapOf())
        // An empty usage list gets a null answer.
        assertNull(ask())
        val cases = mapOf(
            AudioAttributes.USAGE_VOICE_COMMUNICATION to (AudioManager.STREAM_VOICE_CALL to AudioAttributes.CONTENT_TYPE_SPEECH),
            AudioAttributes.USAGE_NOTIFICATION_EVENT to (AudioManager.STREAM_NOTIFICATION to AudioAttributes.CONTENT_TYPE_SONIFICATION),
            AudioAttributes.USAGE_GAME to (AudioManager.STREAM_MUSIC to AudioAttributes.CONTENT_TYPE_MUSIC))
        for ((usage, expected) in cases) {
            // USAGE_ALARM is passed second in each case, and the answer still follows the first
            // usage; !! fails the test on a null answer.
            val attributes = ask(usage, AudioAttributes.USAGE_ALARM)!!.audioAttributes
            assertEquals(expected, attributes.volumeControlStream to attributes.contentType)
        }
    }
}
