/*
 * Gathers screen geometry and car-state updates from a Remote service and turns them into a HiCar
 * CarConfig and UI events posted on EventBus. Construction measures the default display, registers
 * on EventBus and obtains the Remote. After a successful ConnEvent of type "conn", four modules
 * are observed, and each incoming Message is routed by module to a handler that updates shared
 * flags such as volume, MCU power, night mode, driver side, Bluetooth state and MAC. newCarConfig
 * reads those flags, while enter, request and appId coordinate foreground-app switches through
 * autoServer.command and the main-looper Handler.
 */
package com.valdetra.hicar.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.WindowManager
import com.huawei.hicarsdk.CarConfig
import com.huawei.hicarsdk.HardwareInfo
import com.valdetra.remote.ConnEvent
import com.valdetra.remote.Message
import com.valdetra.remote.Remote
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.pow
import kotlin.math.sqrt

@SuppressLint("WrongConstant")
class JHiCarAdapter(context: Context) {
    /**
     * The starting value is replaced in init by a diagonal computed from the pixel size and
     * densityDpi.
     */
    private var mScreenSize = 10.1f
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    var mBluetoothMac: String = ""
    var mHandle: Handler
    private val mModuleId = "00040900"
    private val mMaxBitrate = 10
    private val mMinBitrate = 2
    private val mAdvPower = -1000
    private var mDefaultAudioFormat = 0
    private val mDefaultBitrate = 5
    private var mSupport5gChannel: IntArray? = null
    private var physicswidth = 0
    private var physicsHeight = 0
    private var mPhysicsWidth = 0
    private var mPhysicsHeight = 0
    /**
     * Raw Bluetooth state from BT module code 9; handleBtModule and onConnected treat 0, 1 and 6
     * alike and only act on other values.
     */
    var btState = 0
    var isMute = false
    /**
     * Holds the btState last sent upward with command(2, 13, 1). It is reset to 0 on disconnect,
     * so command(2, 13, 0) is sent once per disconnect rather than on every call.
     */
    var lastState = 0
    /**
     * Stays -1 until the first volume message arrives.
     */
    var mVol = -1
    var isWake = true
    var isMcuOn = false
    var isNight = false
    var handbreak = true
    var driverOnRight = false
    var innerBt = (Utils.getPropForInt("sys.fyt.bluetooth_type", 0) == 0)
    var hicarConnected = false
    var autoServer: Remote
    /**
     * App id asked for through enter with showui set. It stays non-null until main code 0 reports
     * that same id, and while it is set a mismatching report re-issues enter.
     */
    var request: Int? = null
    /**
     * Last foreground app id accepted from main code 0; enter skips the command when asked for
     * this id.
     */
    var appId: Int? = null

    /**
     * One shared Runnable instance, so that removeCallbacks(exitUi) can cancel a queued run. It
     * posts the same Event(Event.ENTER_UI_TYPE, -1) as MCU power-off and sleep.
     */
    val exitUi = Runnable { EventBus.getDefault().post(Event(Event.ENTER_UI_TYPE, -1)) }

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wm.defaultDisplay
        val p = Point()
        display.getSize(p)
        mScreenWidth = p.x
        mScreenHeight = p.y
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // Diagonal in pixels times 1.2 divided by densityDpi. For example, 1024x600 at 160 dpi
        // gives sqrt(1408576) ≈ 1186.8, then ×1.2 ≈ 1424.2, then /160 ≈ 8.9.
        mScreenSize =
            sqrt(mScreenWidth.toDouble().pow(2.0).toFloat() + mScreenHeight.toDouble().pow(2.0)
                .toFloat()) * 1.2f / metrics.densityDpi
        // Whole inches truncated by toInt; 1024 px at an xdpi of 160 gives 6.4, stored as 6. These
        // values only appear in the newCarConfig log.
        physicswidth = (mScreenWidth / metrics.xdpi).toInt()
        physicsHeight = (mScreenHeight / metrics.ydpi).toInt()
        val i =
            sqrt(
                (mScreenWidth / metrics.xdpi).toDouble().pow(2.0).toFloat() + (mScreenHeight / metrics.ydpi).toDouble().pow(2.0).toFloat()
            )
        Log.e(
            "HiCar",
            "metrics.xdpi: " + metrics.xdpi + "  metrics.ydpi: " + metrics.ydpi + " metrics.densityDpi: " + metrics.densityDpi + " i: " + sqrt(
                mScreenWidth.toDouble().pow(2.0).toFloat() + mScreenHeight.toDouble().pow(2.0)
                    .toFloat()
            ) / metrics.densityDpi
        )

        EventBus.getDefault().register(this)
        mHandle = Handler(Looper.getMainLooper())
        autoServer = Remote.getAutoTools(
            context.applicationContext
        )
    }

    /**
     * Runs on an EventBus background thread. Observing starts only after a successful "conn"
     * event, and each such event repeats the four observe calls. The module ids 0, 4, 2 and 7
     * match the branches in onHandle.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnected(event: ConnEvent) {
        if ("conn" == event.type && event.success) {
            autoServer.observe(0, *LOOK_CODE)
            autoServer.observe(4, *LOOK_CODE_SOUND)
            autoServer.observe(2, *LOOK_CODE_BT)
            autoServer.observe(7, *LOOK_CODE_DRIVER)
        }
    }

    /**
     * Messages from modules other than 0, 2, 4 and 7 fall through the when and are dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onHandle(msg: Message) {
        when (msg.module) {
            0 -> {
                handleMainModule(msg)
            }
            2 -> {
                handleBtModule(msg)
            }
            4 -> {
                handleSoundModule(msg)
            }
            7 -> {
                handleCanbusModule(msg)
            }
        }
    }

    private fun handleSoundModule(msg: Message) {
        when (msg.code) {
            // volume
            2 -> {
                // ints[0] is read only after Utils.checkIndex passes for index 0; every handler
                // below uses the same guard.
                if (Utils.checkIndex(msg.ints, 0)) {
                    if (mVol != msg.ints[0]) {
                        mVol = msg.ints[0]
                    }
                }
            }
            // mute
            3 -> {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val isMute = msg.ints[0] == 1
                    if (isMute != this.isMute) {
                        this.isMute = isMute
                    }
                }
            }
        }
    }

    private fun handleMainModule(msg: Message) {
        when (msg.code) {
            // MCU power state
            1 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val isMcuOn = msg.ints[0] == 1
                    // Only a change of state posts an event, so repeated reports of the same power
                    // state post nothing. Power-on posts ENTER_UI_TYPE 1 after a 500 ms delay on
                    // the main looper, while power-off posts -1 at once.
                    if (this.isMcuOn != isMcuOn) {
                        this.isMcuOn = isMcuOn
                        Log.e("Usb", "============>> MCUON " + this.isMcuOn)
                        if (this.isMcuOn) {
                            mHandle.postDelayed({EventBus.getDefault().post(Event(Event.ENTER_UI_TYPE, 1))}, 500)
                        } else {
                            EventBus.getDefault().post(Event(Event.ENTER_UI_TYPE, -1))
                        }
                    }
                }
            }
            // wake state
            43 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val wake = msg.ints[0] == 1
                    if (isWake != wake) {
                        isWake = wake
                        // Going to sleep posts the same -1 as MCU power-off; waking up posts
                        // nothing.
                        if (!this.isWake) {
                            EventBus.getDefault().post(Event(Event.ENTER_UI_TYPE, -1))
                        }
                    }
                }
            }
            // day/night mode
            4 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val isNight = msg.ints[0] == 1
                    if (this.isNight != isNight) {
                        this.isNight = isNight
                    }
                }
            }
            // handbrake
            7 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val handbreak = msg.ints[0] == 1
                    if (this.handbreak != handbreak) {
                        this.handbreak = handbreak
                    }
                }
            }
            // foreground app id
            0 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                     val appid = msg.ints[0]
                    Log.e("HDL", "===================>>  APPID: " + appId + "  request: " + request)
                    // Cases, taking request = 5: a report of 5 clears request, stores appId = 5
                    // and cancels any queued exitUi. A report of 3 goes to the final else branch,
                    // which re-issues enter(5, true) after 200 ms. With request null, a report
                    // that differs from appId is simply accepted as the new appId, and a report
                    // equal to appId does nothing.
                    if (request == null || request == appid) {
                        if (request != null && request == appid) {
                            Log.e("HDL", "===================>>  request appid: " + request + " finish!!")
                            request = null
                            this.appId = appid
                            mHandle.removeCallbacks(exitUi)
                        } else if (request == null && (this.appId == null || appid != this.appId)) {
                            Log.e("HDL", "===================>>  exit appid: " + this.appId + " ")
                            if (Utils.checkIndex(msg.ints, 0)) {
                                val appid = msg.ints[0]
                                Log.e("HDL", "===================>>  APPID: " + this.appId + "  request: " + request + "  id: " + appid)
                                if (request == null || request == appid) {
                                    if (request != null && request == appid) {
                                        Log.e("HDL", "===================>>  request appid: " + request + " finish!!")
                                        request = null
                                        this.appId = appid
                                        mHandle.removeCallbacks(exitUi)
                                    } else if (request == null && (this.appId == null || appid != this.appId)) {
                                        Log.e("HDL", "===================>>  exit appid: " + this.appId + " ")
                                        this.appId = appid
                                        mHandle.removeCallbacks(exitUi)
                                    }
                                } else {
                                    mHandle.postDelayed({ request?.let { enter(it, true) } }, 200)
                                    Log.e("HDL", "===================>>  request appid: " + request)
                                }
                            }
                        }

                    } else {
                        // The lambda reads request when it runs 200 ms later. If a matching report
                        // has cleared request by then, no enter call is made.
                        mHandle.postDelayed({ request?.let { enter(it, true) } }, 200)
                        Log.e("HDL", "===================>>  request appid: " + request)
                    }
                }
            }
            // HiCar key, mapped to a key code for the UI
            60 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val hicarKey = msg.ints[0]
                    Log.e("HiCar", "   TO UI  ======>>>  $hicarKey")
                    var keycode = 0
                    // Keys 3 and 4, and any other unlisted value, leave keycode at 0, and 0 is
                    // still posted to the UI.
                    when (hicarKey) {
                        0 -> keycode = KeyEvent.KEYCODE_ENTER
                        1 -> keycode = KeyEvent.KEYCODE_DPAD_UP
                        2 -> keycode = KeyEvent.KEYCODE_DPAD_DOWN
                        5 -> keycode = KeyEvent.KEYCODE_CTRL_LEFT
                        6 -> keycode = KeyEvent.KEYCODE_CTRL_RIGHT
                    }
                    EventBus.getDefault().post(Event(Event.ONCLICK_TYPE, keycode))
                }
            }
            // key event passed to the UI if it is one of the handled keys
            133 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    val keycode = msg.ints[0]
                    Log.e("HDL", "   TO UI  ======>>>  $keycode")
                    // Any key outside this set is posted as 0, so the UI receives an ONCLICK_TYPE
                    // event for every code 133 message.
                    EventBus.getDefault().post(Event(Event.ONCLICK_TYPE, if (keycode == KeyEvent.KEYCODE_CALL ||
                            keycode == KeyEvent.KEYCODE_ENDCALL ||
                            keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                            keycode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                            keycode == 576 ||
                            keycode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                            keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) keycode else 0))
                }
            }
            // another projection app took over
            138 -> run {
                if (Utils.checkIndex(msg.strs, 0)) {
                    val pkg = msg.strs[0]
                    // When one of the packages in otherProjectionApps reports taking over, any queued
                    // exitUi is dropped before posting, so it runs once.
                    if (otherProjectionApps.contains(pkg))
                    {
                        mHandle.removeCallbacks(exitUi)
                        mHandle.post(exitUi)
                    }
                }
            }
        }
    }

    private fun handleBtModule(msg: Message) {
        when (msg.code) {
            // bluetooth link state
            9 -> run {
                if (Utils.checkIndex(msg.ints, 0)) {
                    btState = msg.ints[0]
                }
                // This check runs even when the guard above fails, in which case it uses the
                // previous btState. It re-reports the link only while HiCar is marked connected.
                if (hicarConnected && btState != 0 && btState != 6 && btState != 1) {
                    onConnected(hicarConnected)
                }
            }
            // local bluetooth MAC address
            14 -> run {
                if (Utils.checkIndex(msg.strs, 0)) {
                    // A MAC given without separators gets ':' inserted before every even index
                    // except 0. For example, "0a0b0c" becomes "0a:0b:0c", and an odd length leaves
                    // a single trailing character, as "abcde" becomes "ab:cd:e".
                    if (!msg.strs[0].contains(":")) {
                        // insert ':' after every two characters
                        var str = ""
                        val match: CharSequence = (msg.strs[0])
                        for (i in match.indices) {
                            // The isNotEmpty check keeps a separator from being added before the
                            // first character.
                            if (str.isNotEmpty() && i % 2 == 0) {
                                str += ":"
                            }
                            str += match[i]
                        }
                        mBluetoothMac = str
                    } else {
                        mBluetoothMac = msg.strs[0]
                    }
                }
                Log.e("HiCar", "------------>> mBluetoothMac: " + mBluetoothMac)
            }
        }
    }

    private fun handleCanbusModule(msg: Message) {
        when (msg.code) {
            // steering wheel position
            1003 -> {
                // A value of 1 means the steering wheel is on the right; newCarConfig turns this
                // into DRIVING_POSITION "right" or "left".
                if (Utils.checkIndex(msg.ints, 0)) {
                    val isDriverOnRight = msg.ints[0] == 1
                    if (driverOnRight != isDriverOnRight) {
                        driverOnRight = isDriverOnRight
                    }
                }
            }
        }
    }

    /**
     * Builds the config from the current field values. Bluetooth MAC, driver side and night mode
     * only take effect if their messages arrived before this call, and an empty mBluetoothMac is
     * passed as is.
     */
    fun newCarConfig(): CarConfig {
        val carConfig: CarConfig = CarConfig.Builder()
            .withBrMac(mBluetoothMac)
            .withModeId(mModuleId)
            .withScreenWidth(mScreenWidth)
            .withScreenHeight(mScreenHeight)
            .withScreenSize(mScreenSize)
            .withInitialConfig(
                mutableMapOf(
                    Pair("DRIVING_POSITION", if (driverOnRight) "right" else "left"),
                    Pair("DAY_NIGHT_MODE", if (isNight) "night" else "day"))
            )
            .withSupportWireless(isWirelessSupported).also {
                Log.e("HiCar", "==== >> withSupportWireless(true)")
            }
            .withSupportUsb(true).also {
                Log.e("HiCar", "==== >> withSupportUsb(true)")
            }
            .withSupportReconnect(true).also {
                Log.e("HiCar", "==== >> withSupportReconnect(true)")
            }
            .withHardwareInfo(HardwareInfo("Baojun", "QCC5120","BCM6338"))
            .build()
        Log.e("HiCar", "mBluetoothMac: " + mBluetoothMac + "  mModuleId: "+ mModuleId + "  mScreenWidth: "+
                mScreenWidth + "  mScreenHeight: "+ mScreenHeight  +
                " physicswidth: "+ physicswidth  + " physicsHeight: "+ physicsHeight
                + " mScreenSize: "+ mScreenSize + " ")
        return carConfig
    }

    /**
     * Does nothing unless autoServer is connected, or when appid already matches appId. showui
     * sets request, so the id is checked against later reports and retried; otherwise request is
     * cleared and no confirmation is tracked.
     */
    fun enter(appid: Int, showui: Boolean) {
        if (autoServer.isConnected) {
            if (this.appId == null || this.appId != appid) {
                request = if (showui) appid else null
                autoServer.command(0, 0, appid)
            }
        }
    }

    /**
     * Called by the HiCar side with its link state, and again from BT code 9 while connected.
     * Disconnect sends command(2, 13, 0) only if a link was reported earlier. Connect sends
     * command(2, 13, 1) only when btState is not 0, 1 or 6.
     */
    fun onConnected(isConnected: Boolean) {
        Log.e("HiCar", "=== > BT C_LINK_CUT ============>>> 0 lastPhoneState : $lastState   bt state : $btState")
        hicarConnected = isConnected
        if (!isConnected && lastState != 0) {
            lastState = 0
            autoServer.command(2, 13, 0)
            Log.e("HiCar", "BT C_LINK_CUT ============>>> 0")
        } else if (isConnected && btState != 0 && btState != 6 && btState != 1) {
            lastState = btState
            Log.e("HiCar", "BT C_LINK_CUT ============>>> 1 lastPhoneState : $lastState  bt state : $btState")
            if (lastState != 0) {
                autoServer.command(2, 13, 1)
            }
        }
    }

    companion object {
        val isWirelessSupported = false
        /**
         * getAdapter creates the instance on its first call; any context passed to later calls is
         * ignored.
         */
        var adapter: JHiCarAdapter? = null
        /**
         * Package names checked by main code 138; a report from one of them cancels any queued
         * exitUi and then posts it once.
         */
        val otherProjectionApps = arrayListOf("com.valdetra.carlink", "com.zjinnova.zlink", "net.easyconn")
        fun getAdapter(context: Context): JHiCarAdapter {
            if (adapter == null)
                adapter = JHiCarAdapter(context)
            return adapter!!
        }

         /**
          * Codes observed on module 0, one for each branch of handleMainModule.
          */
         val LOOK_CODE = intArrayOf(0, 1, 43, 4, 138, 133, 7, 60)

         val LOOK_CODE_SOUND = intArrayOf(2, 3)

         /**
          * Codes 6 and 7 are observed, but handleBtModule has no branch for them, so those
          * messages are dropped.
          */
         val LOOK_CODE_BT = intArrayOf(6, 7, 14, 9)

         val LOOK_CODE_DRIVER = intArrayOf(1003)
    }
    
}
