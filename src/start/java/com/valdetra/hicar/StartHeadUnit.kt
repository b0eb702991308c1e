package com.valdetra.hicar

import android.graphics.Bitmap
import android.graphics.Canvas
import com.huawei.dmsdpsdk.hicar.Phone
import com.valdetra.jni.ToolsJni
import com.valdetra.remote.Remote
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not a test): `mvn -B -q -Pstart test` runs the program under Robolectric with the
 * stand-ins. App and MainActivity start, the MCU reports its MAC and power, a listed USB device is
 * attached, a phone connects and its projection starts, a steering-wheel key and the voice key are
 * pressed, then the phone disconnects. After each step it prints what the screen shows and what
 * reached the phone and the MCU, and writes the screen to target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDisplaySurface::class], qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHeadUnit {
    private val hu = HeadUnit()
    private var step = 0
    private var mcuSeen = 0
    private var gpioSeen = 0
    private var keysSeen = 0
    private var hotWordsSeen = 0

    @Test
    fun run() {
        step("App and MainActivity start") { hu.start() }
        step("the MCU reports the local Bluetooth MAC, Bluetooth state and power-on") { hu.mcuUp() }
        step("a listed USB device (vendor 0x12D1) is attached, the MCU powers on again") {
            hu.attachUsb(0x12D1)
            Remote.Mcu.set(0, 1, 0)
            Remote.Mcu.set(0, 1, 1)
            hu.settle(1000)
        }
        step("the display's surface is ready") { hu.surfaceReady() }
        step("a paired phone connects over USB") { hu.phoneConnects() }
        step("the phone starts its projection service (204)") {
            Phone.changeService(204)
            hu.settle(1000)
        }
        step("steering-wheel key: up (MCU module 0, code 60, value 1)") {
            Remote.Mcu.set(0, 60, 1)
            hu.settle()
        }
        step("voice key (MCU module 0, code 133, value 576)") {
            Remote.Mcu.set(0, 133, 576)
            hu.settle()
        }
        step("the phone disconnects (102)") {
            Phone.disconnect(0)
            hu.settle(1000)
        }
        hu.stop()
    }

    private fun step(name: String, action: () -> Unit) {
        action()
        step++
        println("== step $step: $name")
        println("   screen: ${hu.screen()}")
        val service = hu.activity.hiCarService
        println("   service: " + if (service == null) "not bound" else
            "bound, phone connected=${service.isConnectedDevice()}, projecting=${service.mIsProject}")
        val keys = Phone.keyEvents().drop(keysSeen).map { "${if (it[0] == 0) "down" else "up"} ${it[1]}" }
        val hotWords = Phone.hotWords().drop(hotWordsSeen)
        keysSeen += keys.size
        hotWordsSeen += hotWords.size
        println("   phone: device=${Phone.device()?.deviceName}, car registered=${Phone.nearbyDevice() != null}, " +
            "service state=${Phone.serviceState()}, surface=${Phone.surface() != null}, keys=$keys, hot words=$hotWords")
        val commands = Remote.Mcu.commands().drop(mcuSeen).map { it.toList() }
        val gpio = ToolsJni.writes().drop(gpioSeen).map { it.toList() }
        mcuSeen += commands.size
        gpioSeen += gpio.size
        println("   MCU: commands {module, code, value}=$commands, GPIO writes {io, value}=$gpio")
        snapshot()
    }

    private fun snapshot() {
        val root = hu.activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/step-$step.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen image: $file")
    }
}
