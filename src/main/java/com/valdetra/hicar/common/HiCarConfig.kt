/*
 * Gathers the head unit's display size, bitrate limits and Bluetooth MAC, and packs them into a
 * CarConfig for the projection SDK. The lazily created singleton does all measuring once in init.
 * It reads the board platform property to set the shared supportWireless flag, measures the
 * default display and caps large screens to 1920x1080 with higher bitrates, estimates screenSize,
 * and loads the MAC. buildCarConfig only reads these fields. The DPI and the brand and hardware
 * strings are fixed.
 */
package com.valdetra.hicar.common

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.WindowManager
import lib.base.core.util.Logger
import lib.base.core.util.SystemUtils
import com.huawei.hicarsdk.CarConfig
import com.huawei.hicarsdk.HardwareInfo
import com.valdetra.hicar.app.App
import kotlin.math.pow
import kotlin.math.sqrt

class HiCarConfig {
    var defaultBitrate = 5000000
    var maxBitrate = 8000000
    var minBitrate = 4000000

    @JvmField
    var bluetoothMac = ""

    var modeId = ""

    @JvmField
    var screenSize = 10.1f
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    private var physicswidth = 0
    private var physicsHeight = 0
    private val advPower = -27
    /**
     * Builds a fresh CarConfig on each call from the fields as they stand now. A later
     * loadBluetoothMac call or a change to supportWireless shows up in the next build.
     */
    fun buildCarConfig(): CarConfig {
        val builder = CarConfig.Builder()
        builder.withBrMac(bluetoothMac).withModeId(modeId)
        builder.withScreenWidth(mScreenWidth)
        builder.withScreenHeight(mScreenHeight)
        builder.withDpi(176)
        builder.withInitialConfig(mapOf("CAR_BRAND" to "Car"))
        builder.withDefaultBitrate(defaultBitrate).withMaxBitrate(maxBitrate)
            .withMinBitrate(minBitrate)
        builder.withAdvPower(advPower)
        builder.withSupportWireless(supportWireless)
        Logger.debug("==== >> withSupportWireless:$supportWireless")
        builder.withSupportUsb(true)
        builder.withSupportReconnect(true)
        builder.withHardwareInfo(HardwareInfo("Baojun", "QCC5120", "BCM6338"))
        builder.withIgnoreAndroidCamera(true)
        Logger.debug(
            "mBluetoothMac: $bluetoothMac  mScreenWidth: $mScreenWidth  mScreenHeight: $mScreenHeight physicswidth: $physicswidth physicsHeight: $physicsHeight" + " mScreenSize: $screenSize "
        )
        return builder.build()
    }

    /**
     * Called at the end of init and callable again to refresh the MAC; it overwrites bluetoothMac
     * with whatever SystemUtils returns.
     */
    fun loadBluetoothMac() {
        bluetoothMac = SystemUtils.getBluetoothMac()
    }

    companion object {
        /**
         * Construction queries the WindowManager through App.context, so App.context must be ready
         * before the first access; the synchronized lazy runs that once.
         */
        val sInstance: HiCarConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HiCarConfig()
        }

        /**
         * Kept in the companion, so it is shared across the process; it stays true unless init
         * finds a matching platform.
         */
        var supportWireless = true
    }

    /**
     * Declared after the property initializers, so its assignments replace the defaults and are
     * not overwritten by them.
     */
    init {
        val platform = SystemUtils.getProperty("ro.board.platform", "")
        if (platform.contains("7731")) {
            supportWireless = false
        } else if (platform.contains("9863")) {
        }

        Logger.info("---------->>> platform:$platform")

        val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)
        mScreenWidth = point.x
        mScreenHeight = point.y
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // Both sides must reach the limit. For example, 2560x1440 is reported as 1920x1080 with
        // 10M/20M/6M bitrates, while 1920x720 keeps its measured size and the 5M/8M/4M defaults.
        if (mScreenWidth >= 1920 && mScreenHeight >= 1080) {
            //1080p  设置成最大码率
            mScreenWidth = 1920
            mScreenHeight = 1080
            defaultBitrate = 10000000
            maxBitrate = 20000000
            minBitrate = 6000000
        }
        // Uses the possibly capped size. For 1920x1080 at densityDpi 160: the diagonal is about
        // 2202.9 px, divided by 160 gives 13.77, and times 1.2 gives about 16.5.
        screenSize = 1.2f * sqrt(
            mScreenWidth.toFloat().pow(2) + mScreenHeight.toFloat().pow(2)
        ) / metrics.densityDpi
        // Sizes in whole inches, truncated; for example, 1920 / 160 xdpi = 12.
        physicswidth = (mScreenWidth / metrics.xdpi).toInt()
        physicsHeight = (mScreenHeight / metrics.ydpi).toInt()
        sqrt((mScreenWidth / metrics.xdpi).pow(2) + (mScreenHeight / metrics.ydpi).pow(2))
        Logger.info("mScreenSize: $screenSize ,mScreenWidth:$mScreenWidth ,pow: ${mScreenWidth.toFloat().pow(2)}")
        Logger.info(
            "metrics.xdpi: " + metrics.xdpi + "  metrics.ydpi: " + metrics.ydpi + " metrics.densityDpi: " + metrics.densityDpi + " i: " + sqrt(
                mScreenWidth.toFloat().pow(2) + mScreenHeight.toFloat().pow(2)
            ) / metrics.densityDpi
        )


        loadBluetoothMac()
    }
}
