package com.valdetra.hicar

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Process
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.huawei.authagent.service.auth.HiChainAuthControl
import com.huawei.authagent.service.common.DeviceStorageAdapter
import com.huawei.dmsdpsdk.hicar.Phone
import com.huawei.hicarsdk.HiCarAdapterTest
import com.valdetra.hicar.util.HiCarServiceListener
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.hicar.util.Utils
import com.valdetra.jni.ToolsJni
import com.valdetra.remote.Remote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/** What the screen does with the MCU and the phone, through MainActivity and HiCarService as the program joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDisplaySurface::class])
class MainActivityJobsTest {
    private lateinit var hu: HeadUnit

    @Before
    fun setUp() {
        hu = HeadUnit()
    }

    @After
    fun tearDown() {
        hu.stop()
    }

    private fun sent(module: Int, code: Int, value: Int) =
        Remote.Mcu.commands().any { it.contentEquals(intArrayOf(module, code, value)) }

    private fun pulses() = ToolsJni.writes().map { it.toList() }

    /** The wired overlay shows at start; the service is bound once the MCU reports the MAC. */
    @Test
    fun startShowsWiredOverlayAndBindsServiceOnceMcuReportsMac() {
        val activity = hu.start()
        assertTrue(hu.visible(R.id.overlay_layout))
        assertTrue(hu.visible(R.id.wire_layout))
        assertFalse(hu.visible(R.id.wireless_layout))
        assertNull(activity.hiCarService)

        hu.mcuUp()
        assertNotNull(activity.hiCarService)
        // the library got JHiCarAdapter's CarConfig and registered the car
        assertEquals("00040900", Phone.property(2003))
        assertNotNull(Phone.nearbyDevice())
    }

    /** The USB start pulse, on MCU power-on and on init success */
    @Test
    fun usbStartPulseWithListedDeviceAttached() {
        hu.attachUsb(0x339D)
        hu.start()
        Remote.Mcu.set(0, 1, 1)
        hu.settle(1000)
        assertEquals(listOf(listOf(4, 1), listOf(4, 0)), pulses())

        ToolsJni.clear()
        Remote.Mcu.set(2, 14, "A1B2C3D4E5F6")
        hu.settle(1000)
        assertEquals(listOf(listOf(4, 1), listOf(4, 0)), pulses())
        assertEquals(0, ToolsJni.lineState(4))
    }

    /** A connecting phone shows the connecting layout and tells the MCU. */
    @Test
    fun phoneConnectsShowsConnectingAndTellsMcu() {
        hu.start()
        hu.mcuUp()
        hu.phoneConnects()
        assertFalse(hu.visible(R.id.overlay_layout))
        assertTrue(hu.visible(R.id.loading_layout))
        assertEquals("正在连接 Test Phone…", hu.text(R.id.device_name))
        assertTrue((hu.activity.findViewById<ImageView>(R.id.conn_anim_iv).drawable as AnimationDrawable).isRunning)
        assertEquals("3", Utils.getPropForString("sys.carlink.type", ""))
        assertTrue(sent(0, 0, 10))
        assertEquals(10, JHiCarAdapter.adapter!!.appId)
        assertTrue(sent(2, 13, 1))
    }

    /** Projection starts, pauses, resumes and stops with the phone's service state. */
    @Test
    fun projectionStartsPausesResumesAndStops() {
        hu.start()
        hu.mcuUp()
        hu.surfaceReady()
        hu.phoneConnects()
        Phone.changeService(204)
        hu.settle(1000)
        assertSame(hu.activity.surfaceView.holder.surface, Phone.surface())
        assertTrue(hu.service.mIsProject)
        assertEquals("projection surface", hu.screen())

        Phone.changeService(202)
        hu.settle()
        assertFalse(hu.service.mIsProject)
        assertTrue(sent(0, 133, 3))

        Phone.changeService(203)
        hu.settle(1000)
        assertTrue(hu.service.mIsProject)
        assertEquals(204, Phone.serviceState())

        Phone.changeService(205)
        hu.settle()
        assertFalse(hu.service.mIsProject)
        assertEquals(205, Phone.serviceState())
    }

    /** Disconnect from the phone side (102), then from the car side (105) */
    @Test
    fun disconnectFromPhoneAndFromCar() {
        hu.start()
        hu.mcuUp()
        hu.phoneConnects()
        Phone.disconnect(0)
        hu.settle()
        assertFalse(hu.service.isConnectedDevice())
        assertTrue(hu.visible(R.id.overlay_layout))
        assertFalse(hu.visible(R.id.loading_layout))
        assertEquals("", Utils.getPropForString("sys.carlink.type", "x"))
        assertTrue(sent(2, 13, 0))

        hu.phoneConnects()
        // the library reports the projection ended on the car (105) for the connected phone
        val phoneId = hu.service.hiCarAdapter!!.trustDeviceList[0].phoneId
        hu.service.onDeviceChange(phoneId, HiCarServiceListener.EVENT_DEVICE_PROJECT_DISCONNECT, 0)
        hu.settle()
        assertNull(Phone.device())
        assertTrue(hu.visible(R.id.overlay_layout))
    }

    /** MCU keys reach the phone; the voice key toggles with the voice state. */
    @Test
    fun keysReachPhoneAndVoiceKeyTogglesWithVoiceState() {
        hu.start()
        hu.mcuUp()
        hu.phoneConnects()
        Remote.Mcu.set(0, 60, 1)
        Remote.Mcu.set(0, 133, 87)
        hu.settle()
        assertEquals(listOf(listOf(0, 19), listOf(1, 19), listOf(0, 87), listOf(1, 87)), Phone.keyEvents().map { it.toList() })

        Remote.Mcu.set(0, 133, 576)
        hu.settle()
        assertEquals("startVoiceRecognize", JSON.parseObject(Phone.hotWords()[0]).getJSONObject("frontEndInfo").getString("intent"))
        Phone.sendData(505, """{"voiceState":1}""".toByteArray())
        Remote.Mcu.set(0, 133, 576)
        hu.settle()
        assertEquals("stopVoiceRecognize", JSON.parseObject(Phone.hotWords()[1]).getJSONObject("frontEndInfo").getString("intent"))
    }

    /** The system UI's remove broadcast finishes the screen and gives app id 10 back; sleep closes it */
    @Test
    fun sleepAndRemoveBroadcastCloseTheScreen() {
        hu.start()
        hu.mcuUp()
        hu.phoneConnects()
        hu.activity.sendBroadcast(Intent("com.fyt.systemui.remove").putExtra("pkg", "other.app"))
        hu.settle()
        assertFalse(hu.activity.isFinishing)
        hu.activity.sendBroadcast(Intent("com.fyt.systemui.remove").putExtra("pkg", hu.activity.packageName))
        hu.settle()
        assertTrue(hu.activity.isFinishing)
        hu.stop()
        assertTrue(sent(0, 0, 0))

        hu = HeadUnit()
        hu.start()
        hu.mcuUp()
        // while awake, another projection app taking over and MCU power-off leave the screen open
        Remote.Mcu.set(0, 138, "net.easyconn")
        Remote.Mcu.set(0, 1, 0)
        hu.settle()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        Remote.Mcu.set(0, 43, 0)
        hu.settle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /** Pairing across a reopened screen: the release ends the first phone's show, so the next phone is trusted */
    @Test
    fun phonePairedAfterTheScreenReopenedIsTrusted() {
        // a HiChain session keeps the car id it began with, through the release too: begin one with this car's
        HiChainAuthControl.releaseHiChainAuthControl()
        hu.start()
        hu.mcuUp()
        HiCarAdapterTest.pairOverUsb("PHONE-1", "11:22:33:44:55:01")
        Phone.connect("PHONE-1", "Phone", 6)
        hu.activity.sendBroadcast(Intent("com.fyt.systemui.remove").putExtra("pkg", hu.activity.packageName))
        hu.settle()
        hu.stop()

        hu = HeadUnit()
        hu.start()
        hu.mcuUp()
        HiCarAdapterTest.pairOverUsb("PHONE-2", "11:22:33:44:55:02")
        Phone.connect("PHONE-2", "Phone", 6)
        hu.settle()
        // later tests link their phones without a handshake: this one must not stay the link device
        DeviceStorageAdapter.getInstance().setLinkDeviceInfo(null)
        assertEquals(setOf("11:22:33:44:55:01", "11:22:33:44:55:02"), hu.service.hiCarAdapter!!.trustDeviceList.map { it.phoneBrMac }.toSet())
    }

    /** Audio attributes the phone asks for. */
    @Test
    fun audioAttributesForThePhone() {
        hu.start()
        hu.mcuUp()
        val attributes = Phone.askAudioAttributes(intArrayOf(AudioManager.STREAM_ALARM), intArrayOf(AudioAttributes.USAGE_ALARM), 1, mapOf())!!
        assertEquals(AudioAttributes.USAGE_ALARM, attributes.audioAttributes.usage)
        assertEquals(AudioAttributes.CONTENT_TYPE_SONIFICATION, attributes.audioAttributes.contentType)
        assertEquals(1, attributes.focusGain)
    }
}
