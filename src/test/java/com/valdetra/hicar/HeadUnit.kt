package com.valdetra.hicar

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.huawei.authagent.data.DeviceInfo
import com.huawei.authagent.service.common.DeviceStorageAdapter
import com.huawei.dmsdpsdk.hicar.Phone
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.jni.ToolsJni
import com.valdetra.remote.Remote
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays what is around the program, for the tests and the start: the MCU (Remote.Mcu), the GPIO
 * line (ToolsJni), the USB bus, the display's surface and the phone (Phone); runs the main looper
 * and EventBus's background threads until they are quiet.
 */
class HeadUnit {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val service: HiCarService get() = activity.hiCarService!!

    init {
        // Robolectric then creates and binds the real service, as Android does on BIND_AUTO_CREATE
        System.setProperty(BIND_REAL_SERVICES, "true")
        JHiCarAdapter.adapter?.let { EventBus.getDefault().unregister(it) }
        JHiCarAdapter.adapter = null
        if (!EventBus.getDefault().isRegistered(Drain)) EventBus.getDefault().register(Drain)
        Remote.Mcu.reset()
        ToolsJni.clear()
        Phone.reset()
    }

    /** Starts MainActivity; the App is up already. */
    fun start(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return activity
    }

    /** The MCU powers on and reports the local Bluetooth MAC, the phone's Bluetooth linked (state 2). */
    fun mcuUp() {
        Remote.Mcu.set(2, 9, 2)
        Remote.Mcu.set(0, 1, 1)
        Remote.Mcu.set(2, 14, "A1B2C3D4E5F6")
        settle(1000)
    }

    fun stop() {
        if (::controller.isInitialized && !activity.isDestroyed) {
            controller.pause().stop().destroy()
        }
        settle()
        System.clearProperty(BIND_REAL_SERVICES)
    }

    /** Runs EventBus's background subscribers and the main looper until both are quiet, then lets millis pass. */
    fun settle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(3) {
            // background subscribers run one after another: once the marker's ran, those before it did
            val done = CountDownLatch(1)
            EventBus.getDefault().post(Marker(done))
            done.await(5, TimeUnit.SECONDS)
            looper.idle()
        }
        if (millis > 0) {
            looper.idleFor(Duration.ofMillis(millis))
            settle()
        }
    }

    fun attachUsb(vendorId: Int = 0x12D1) {
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x107E, 0, 0, 0, "Phone", "Phone", "1.0",
            arrayOf(), "0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            })
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
    }

    /** The display gives MainActivity's surface its size. */
    fun surfaceReady(width: Int = 1024, height: Int = 600) {
        (activity.surfaceView.holder as ShadowSurfaceView.FakeSurfaceHolder)
            .emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        settle()
    }

    /** A phone paired earlier (in the library's trusted list) connects over USB. */
    fun phoneConnects() {
        DeviceStorageAdapter.getInstance().recordDevice(DeviceInfo().apply {
            deviceId = PHONE_ID
            deviceName = PHONE_NAME
            deviceMac = "11:22:33:44:55:66"
            setIsUsbConnection(true)
        })
        Phone.connect(PHONE_ID, PHONE_NAME, 1)
        settle()
    }

    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** What the screen shows: the visible layouts and their texts. */
    fun screen(): String {
        val parts = mutableListOf<String>()
        if (visible(R.id.overlay_layout)) {
            parts += if (visible(R.id.wire_layout)) "overlay (wired): \"${text(R.id.wire_layout)}\"" else "overlay (wireless)"
        }
        if (visible(R.id.loading_layout)) parts += "connecting: \"${text(R.id.device_name)}\""
        if (visible(R.id.error_tip_layout)) parts += "error: \"${text(R.id.wire_error_tip)}\""
        return if (parts.isEmpty()) "projection surface" else parts.joinToString(", ")
    }

    class Marker(val done: CountDownLatch)

    object Drain {
        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        fun onMarker(marker: Marker) = marker.done.countDown()
    }

    companion object {
        const val PHONE_ID = "0123456789ABCDEF"
        const val PHONE_NAME = "Test Phone"
        private const val BIND_REAL_SERVICES = "robolectric.bindRealServices"
    }
}

/** The display: a valid Surface behind SurfaceView's holder, so a projection can start. */
@Implements(SurfaceView::class)
class ShadowDisplaySurface : ShadowSurfaceView() {
    private val surfaceHolder = object : FakeSurfaceHolder() {
        private val surface = object : Surface() {
            override fun isValid() = true
        }

        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = surfaceHolder
}
