/*
 * Hosts a full-screen phone-projection session. It binds to HiCarService, receives device and
 * service events through the HiCarServiceListener callbacks, and starts or pauses projection onto
 * the HiSightSurfaceView depending on whether a device is connected and the surface is valid.
 * Which layout is visible (pairing overlay with PIN digits, connecting animation or error tip) is
 * worked out in updateLayout from the service's mIsProject flag, the connection state and the
 * projection result. The first bind happens only after an EventBus Message with module 2 and code
 * 14 arrives, so until then hiCarService is null and most handlers do nothing. While no device is
 * connected, wireless advertising is renewed through AdvTimer and delayed posts, and key and voice
 * events from EventBus are turned into key events or hot-word requests for the service.
 */
package com.valdetra.hicar

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.huawei.dmsdpsdk.CustomizedAudioAttributes
import com.huawei.hicarsdk.HiSightSurfaceView
import com.valdetra.hicar.bean.FrontEndInfoBean
import com.valdetra.hicar.bean.HotWord
import com.valdetra.hicar.model.Result
import com.valdetra.hicar.util.Event
import com.valdetra.hicar.util.HiCarBinder
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.HiCarServiceListener
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.hicar.util.Reflection
import com.valdetra.hicar.util.Utils
import com.valdetra.jni.ToolsJni
import com.valdetra.remote.Message
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own ServiceConnection and as the service listener, so the bound service calls
 * straight into the methods below. UI changes made from callbacks go through runOnUiThread, which
 * runs them on the main thread whichever thread calls in.
 */
class MainActivity : AppCompatActivity(), ServiceConnection, HiCarServiceListener {


    /**
     * Created in onCreate with the no-argument constructor, so it uses the main thread's Looper
     * and every delayed post below runs on the main thread.
     */
    lateinit var mHandler: Handler

    val TAG = "HiCar"
    /**
     * Gates most of the diagnostic logging, though several Log.e calls are unconditional.
     */
    val DEBUG = true
    /**
     * System property written as "3" in onDeviceConnect and cleared to an empty value in
     * onDeviceDisconnect.
     */
    val LINK_TYPE = "sys.carlink.type"
    /**
     * Total run time of AdvTimer: 2 * 60 * 1000 = 120000 ms, after which onFinish renews
     * advertising if still unconnected.
     */
    private val FRESH_PIN_INTERVAL: Long = 2 * 60 * 1000
    /**
     * Tick interval of AdvTimer in ms; onTick does nothing, so only the total duration matters.
     */
    private val FRESH_DISPLAY_INERVAL: Long = 1000

    lateinit var jHiCarAdapter: JHiCarAdapter
    var hiCarService: HiCarService? = null

    /**
     * True only between onResume and onPause. Volatile so reads from the focus listener and
     * service callbacks see the latest value; it decides whether onInitSuccess proceeds, whether
     * advertising restarts after disconnect and whether lost audio focus is taken back.
     */
    @Volatile
    var isShow: Boolean = false

    /**
     * Set true at the end of onDeviceConnect and false in onDeviceDisconnect. updateLayout shows
     * the connecting layout only while a device is connected but this is still false.
     */
    var isConnection = false

    /**
     * True from onCreate until onDestroy; onServiceDisconnected rebinds only while it is set.
     */
    var isUsing = false
    /**
     * Set on the exit paths (ENTER_UI_TYPE event -1 and the remove broadcast). onDestroy then
     * calls enter(0, ...) if the adapter's appId is still 10.
     */
    var isExit = false
    // Set once bindService has been called, so onDestroy only unbinds a registered connection
    private var serviceBound = false

    lateinit var overlayLayout: View
    lateinit var connectting_layout: View
    lateinit var wireErrorLayout: View
    lateinit var pinlayout: LinearLayout

    /**
     * True when the activity was launched by a USB attach intent. onInitSuccess then skips its USB
     * pulse once and clears the flag, so later init successes check USB again.
     */
    var usbAttachedToLoading = false
    /**
     * Mirrors the voice state reported through onDataReceive type 505 and picks whether voice()
     * starts or stops recognition.
     */
    var usingVoice = false

    /**
     * Its holder callback, added after the first layout, drives projection start and pause as the
     * surface is created, resized or destroyed.
     */
    lateinit var surfaceView: HiSightSurfaceView

    /**
     * Property initializers run in declaration order, so both interval constants must stay
     * declared above this field; otherwise they would still be 0 when the timer is constructed.
     */
    val advTimer = AdvTimer(FRESH_PIN_INTERVAL, FRESH_DISPLAY_INERVAL)

    /**
     * Filled from the service's trust list in onDeviceConnect, cleared on disconnect, and
     * formatted into the connecting and error tips.
     */
    var deviceName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any other setup so ENTER_UI_TYPE, ONCLICK_TYPE and Message events are
        // received for the whole lifetime; it is unregistered in onDestroy.
        EventBus.getDefault().register(this)
        // Records whether this launch came from a USB attach, so onInitSuccess does not pulse the
        // USB line a second time for the same plug-in.
        usbAttachedToLoading =
            intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED

        mHandler = Handler()
        jHiCarAdapter = JHiCarAdapter.getAdapter(this)
        setContentView(R.layout.activity_main)
        isUsing = true
        overlayLayout = findViewById(R.id.overlay_layout)
        connectting_layout = findViewById(R.id.loading_layout)
        wireErrorLayout = findViewById(R.id.error_tip_layout)
        surfaceView = findViewById<HiSightSurfaceView>(R.id.surface)
        pinlayout = findViewById(R.id.pinlayout)
        // Must be assigned before requestAudioFocus can run in onResume or onDeviceConnect; until
        // then the focus calls are skipped through the null-safe operator.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        hideStatusNavigationBar()
        findViewById<View>(R.id.button_cancel)
            .setOnClickListener {
                // Kills the process at once, so onDestroy and its cleanup (unbind, receiver
                // removal, abandoning focus) do not run on this path.
                Process.killProcess(Process.myPid())
            }

        findViewById<View>(R.id.error_laout_canel)
            .setOnClickListener {
                Process.killProcess(Process.myPid())
            }

        // Waits for the first layout so the surface has real dimensions; the listener removes
        // itself first, so the holder callback is added only once.
        surfaceView.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    surfaceView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this)
                    surfaceView.getHolder()
                        .addCallback(object : SurfaceHolder.Callback {
                            override fun surfaceCreated(holder: SurfaceHolder) {
                            }

                            // Runs only while a device is connected: an invalid or missing surface
                            // pauses projection, otherwise actStartProjection reconfigures the
                            // service with the current size, so each resize restarts projection at
                            // the new width and height.
                            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                                Log.e(TAG, "------------>> surfaceChanged width: " + width + ", height: " + height)
                                hiCarService?.let {

                                    if (it.isConnectedDevice()) {
                                        if (holder == null || holder.surface == null || !holder.surface.isValid()) {
                                            actPauseProjection()
                                        } else {
                                            Log.e(TAG, "------------>> actStartProjection() 00")
                                            actStartProjection()
                                        }
                                    }
                                }
                            }

                            // Pauses so the service stops drawing into a surface that is being
                            // released; projection resumes from surfaceChanged once a new surface
                            // is valid.
                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                actPauseProjection()
                            }

                        })
                }
            })

        // Attach and detach are only logged. The remove action finishes this activity when the
        // broadcast's pkg extra names this package.
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("com.fyt.systemui.remove")
        registerReceiver(usbBroadcastReceiver, filter)

        // Observes autoServer only when it is already connected; the pair (2, 14) matches the
        // module and code that onHandle(Message) and handleBtModule react to.
        if (jHiCarAdapter.autoServer.isConnected()) {
            jHiCarAdapter.autoServer.observe(
                2,
                14
            )
        }
    }


    override fun onResume() {
        super.onResume()
        isShow = true

        // Entering with id 10 is skipped when the adapter already reports appId 10, so a resume
        // does not repeat the enter call; audio focus is requested again because it may have been
        // lost while hidden.
        hiCarService?.let {
            if (it.isConnectedDevice()) {
                jHiCarAdapter.let {
                    if (it.appId == null || it.appId != 10) {
                        it.enter(10, isShow)
                    }
                }
                requestAudioFocus()
            }
        }
        hideStatusNavigationBar()
        // The layout refresh is delayed 800 ms, giving the service time to report projection state
        // after the window returns.
        mHandler.postDelayed({
            updateLayout()
        }, 800)
        Log.e(TAG, "------------>> onResume")
    }

    override fun onPause() {
        super.onPause()
        isShow = false
        Log.e(TAG, "------------>> onPause")
    }


    /**
     * Runs on the main thread, so view access is direct, but the USB pulse inside blocks this
     * thread during its sleep.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHandle(event: Event) {
        when (event.type) {
            Event.ENTER_UI_TYPE -> when (event.event) {
                -1 -> {
                    if (!jHiCarAdapter.isWake) {
                        jHiCarAdapter.onConnected(false)
                        isExit = true
                        Process.killProcess(Process.myPid())
                    }
                }
                else -> {
                    // Event 1 pulses IO 4 high for 600 ms and then low, but only when awake, the
                    // MCU is on, no device is connected and a USB device with a listed vendor ID
                    // is attached.
                    if (event.event == 1) {
                        if (jHiCarAdapter.isWake) {
                            if (jHiCarAdapter.isMcuOn) {
                                if (hiCarService == null || !hiCarService!!.isConnectedDevice()) {
                                    checkUsbDevice()?.let {
                                        runOnUiThread {
                                            Log.e(TAG, "------------>> Usb Host")
                                            ToolsJni.cmd_251_Normal_Io_Set(4, 1)
                                            Utils.sleep(600)
                                            ToolsJni.cmd_251_Normal_Io_Set(4, 0)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Translates external button events into key codes for the phone; keyCode stays 0 for
            // unmatched events and for 576, so nothing is sent for them.
            Event.ONCLICK_TYPE -> {

                var keyCode = 0
                when (event.event) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_UP
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_DOWN
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_LEFT
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_RIGHT
                    }

                    in KeyEvent.KEYCODE_CTRL_LEFT..KeyEvent.KEYCODE_CTRL_RIGHT -> {
                        keyCode = when (event.event) {
                            KeyEvent.KEYCODE_CTRL_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
                            KeyEvent.KEYCODE_CTRL_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
                            else -> KeyEvent.KEYCODE_DPAD_RIGHT
                        }
                    }

                    in KeyEvent.KEYCODE_MEDIA_NEXT..KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        keyCode = when (event.event) {
                            KeyEvent.KEYCODE_MEDIA_NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                            else -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        }
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE

                    KeyEvent.KEYCODE_MEDIA_PLAY -> keyCode = KeyEvent.KEYCODE_MEDIA_PLAY

                    // Starts or stops voice recognition through voice() instead of sending a key.
                    576 -> {
                        voice()
                    }
                    KeyEvent.KEYCODE_CALL -> {
                        keyCode = when (event.event) {
                            KeyEvent.KEYCODE_CALL -> KeyEvent.KEYCODE_CALL
                            else -> KeyEvent.KEYCODE_CALL
                        }
                    }
                    KeyEvent.KEYCODE_ENDCALL -> {
                        keyCode = when (event.event) {
                            KeyEvent.KEYCODE_ENDCALL -> KeyEvent.KEYCODE_ENDCALL
                            else -> KeyEvent.KEYCODE_ENDCALL
                        }
                    }

                }
                // sendKeyEvent emits a down and an up event 20 ms apart on this (main) thread.
                if (keyCode > 0) {
                    sendKeyEvent(keyCode)
                }
            }
        }
    }


    /**
     * Delivered on a background thread, so handleBtModule must switch to the UI thread before
     * binding.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onHandle(msg: Message) {
        if (msg.module == 2) {
            handleBtModule(msg)
        }
    }

    /**
     * Moves the task to the background instead of finishing, so the binding, projection and
     * advertising stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Forwards back and media keys with the caller's action and returns true even when
     * hiCarService is null; any other key returns false so the caller can handle it.
     */
    fun handleEvent(keyCode: Int, action: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE ->
                hiCarService?.sendKeyEvent(keyCode, action)
            else -> return false
        }
        return true
    }

    /**
     * Teardown order: focus and adapter state first, then the event sources, then the service is
     * detached, its advertising and projection stopped, and finally it is unbound.
     */
    override fun onDestroy() {
        Log.e(TAG, "------------>> onDestroy")
        abandonAudioFocus()
        jHiCarAdapter.onConnected(false)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(usbBroadcastReceiver)
        isUsing = false
        hiCarService?.setListener(null)
        hiCarService?.stopAdv()
        hiCarService?.stopProjection()
        // Only on an explicit exit, and only while the adapter's appId is 10, is enter(0, ...)
        // sent to leave that state.
        if (isExit) {
            jHiCarAdapter.appId?.let {
                if (it == 10) {
                    jHiCarAdapter.enter(0, isShow)
                }
            }
        }
        // unbindService on a connection that was never bound throws IllegalArgumentException,
        // hence the flag check.
        if (serviceBound) {
            unbindService(this)
        }
        hiCarService = null
        super.onDestroy()
    }

    /**
     * Binds only for code 14 when Utils.checkIndex accepts index 0 of strs; the bind is posted to
     * the UI thread because this runs on the EventBus background thread.
     */
    private fun handleBtModule(msg: Message) {
        if (msg.code == 14 && Utils.checkIndex(msg.strs, 0)) {
            runOnUiThread {
                bindService()
                Log.e(TAG, "------------>> bindService")
            }
        }
    }

    private fun hideStatusNavigationBar() {
        // Below API 16 only the window fullscreen flag exists; from API 16 on, the system UI flags
        // hide the status bar and keep it hidden in sticky immersive mode with a stable layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        }
    }

    /**
     * Rebinds while the activity is in use, so the connection is restored if the service process
     * dies.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        if (DEBUG) {
            Log.e(TAG, "Bind Service ==========>>> onServiceDisconnected")
        }
        if (isUsing) {
            bindService()
        }
    }

    /**
     * A binder that is not a HiCarBinder leaves hiCarService null; otherwise this activity
     * registers as the service's listener.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder?) {
        if (DEBUG) {
            Log.e(TAG, "Bind Service ==========>>> onServiceConnected")
        }
        (service as? HiCarBinder)?.let {
            hiCarService = it.hiCarService()
            hiCarService?.setListener(this)
        }
    }

    /**
     * Dispatches connection events. Connect and project-disconnect need a non-null device id,
     * since the !! throws a NullPointerException on null.
     */
    override fun onDeviceChange(device: String?, eventId: Int, serviceType: Int) {
        if (DEBUG) {
            Log.e(TAG, "==========>>> onDeviceChange device:$device i: $eventId")
        }
        if (eventId == HiCarServiceListener.EVENT_DEVICE_CONNECT) {
            onDeviceConnect(device!!)
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_DISCONNECT) {
            onDeviceDisconnect()
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_PROJECT_CONNECT) {
            onDeviceProjectConnect()
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_PROJECT_DISCONNECT) {
            onDeviceProjectDisconnect(device!!)
        }
    }

    override fun onDeviceServiceChange(device: String, eventId: Int) {
        if (DEBUG) {
            Log.e(TAG, "==========>>> onDeviceServiceChange device:$device i: $eventId")
        }
        // Maps service pause, resume, start and stop events onto the projection control methods
        // below.
        if (eventId == HiCarServiceListener.EVENT_DEVICE_SERVICE_PAUSE) {
            onDeviceServicePause()
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_SERVICE_RESUME) {
            onDeviceServiceResume()
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_SERVICE_START) {
            onDeviceServiceStart()
        } else if (eventId == HiCarServiceListener.EVENT_DEVICE_SERVICE_STOP) {
            onDeviceServiceStop()
        }
    }

    override fun onDataReceive(device: String?, dataType: Int, result: Result) {
        when (dataType) {
            // Only data type 505 is handled; a null voiceState or any value other than 1 sets
            // usingVoice to false.
            505 -> usingVoice = result.voiceState != null && result.voiceState == 1
        }
    }


    /**
     * Shows pairing UI only while no device is connected. On wireless builds it draws the digits
     * (API 24+, as updatePinCode uses Integer.min), cancels any pending timer start and starts
     * AdvTimer 500 ms later; the overlay is shown in either case.
     */
    override fun onPinCode(pinCode: String) {
        hiCarService?.let {
            runOnUiThread {
                if (!it.isConnectedDevice()) {
                    if (JHiCarAdapter.isWirelessSupported) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            updatePinCode(pinCode)
                        }
                        mHandler.removeCallbacks(timerRunnable)
                        pinlayout.visibility = View.VISIBLE
                        mHandler.postDelayed(timerRunnable, 500)
                    }
                    overlayLayout.visibility = View.VISIBLE
                }
            }

        }

    }


    /**
     * Runs the same check as surfaceChanged: with a connected device and a laid-out surface (width
     * above 0), an invalid surface pauses projection and a valid one starts it.
     */
    override fun onStartInit() {
        if (DEBUG) {
            Log.e(TAG, "Bind Service ==========>>> onStartInit")
        }
        hiCarService?.let {
            if (it.isConnectedDevice()) {
                if (surfaceView.width == 0) {
                    return@let
                }

                if (surfaceView.width == 0) {
                    return@let
                }

                if (surfaceView.holder == null || surfaceView.holder.surface == null || !surfaceView.holder.surface.isValid()) {
                    if (DEBUG) {
                        Log.e(TAG, "Bind Service ==========>>> pauseProjection")
                    }
                    actPauseProjection()

                } else {

                    Log.e(TAG, "------------>> actStartProjection() 01")
                    actStartProjection()
                }
            }
        }


    }


    /**
     * Does nothing unless the activity is visible. After 800 ms it either starts projection for a
     * connected device or begins advertising and, unless launched by USB attach, pulses the USB
     * line when a listed device is plugged in.
     */
    override fun onInitSuccess() {
        if (DEBUG) {
            Log.e(TAG, "Bind Service!! ======================>> **** 000 isShow: $isShow ")
        }
        if (!isShow) {
            return
        }
        mHandler.postDelayed({
            hiCarService?.let {
                if (it.isConnectedDevice()) {
                    Log.e(TAG, "------------>> actStartProjection() 02")
                    actStartProjection()
                } else {
                    if (DEBUG) {
                        Log.e(TAG, "Bind Service!! ======================>> **** 001 ")
                    }
                    if (!it.isConnectedDevice() && JHiCarAdapter.isWirelessSupported) {
                        it.startAdv()
                    }

                    if (!usbAttachedToLoading) {
                        checkUsbDevice()?.let {

                            if (jHiCarAdapter.isMcuOn && jHiCarAdapter.isWake) {
                                runOnUiThread {
                                    Log.e(TAG, "------------>> Usb Host")
                                    ToolsJni.cmd_251_Normal_Io_Set(4, 1)
                                    Utils.sleep(600)
                                    ToolsJni.cmd_251_Normal_Io_Set(4, 0)
                                }
                            }
                        }
                    }
                }
                // Cleared only inside the hiCarService block, so the USB skip applies to the first
                // init success that finds a bound service.
                if (usbAttachedToLoading) {
                    usbAttachedToLoading = false
                }
            }
        }, 800)
    }

    /**
     * Builds attributes from the first usage only and returns null when usages is null or empty.
     * Example: USAGE_VOICE_COMMUNICATION gives STREAM_VOICE_CALL, which gives CONTENT_TYPE_SPEECH.
     */
    override fun getCustomizedAudioAttributes(
        usages: IntArray?,
        contentTypes: IntArray?,
        focusGain: Int,
        streamTypes: Map<String, String>?
    ): CustomizedAudioAttributes? {
        Log.i(TAG, "getCustomizedAudioAttributes focusGain: $focusGain")

        var attributes: CustomizedAudioAttributes? = null
        if (usages != null && usages.isNotEmpty()) {
            val usage = usages[0]
            val streamType: Int = usageToStreamType(usage)
            val contentType: Int = streamType2ContentType(streamType)

            // The AudioAttributes builder path is taken only above API 26 (O itself uses the
            // legacy stream constructor).
            attributes = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder().setUsage(usage).setLegacyStreamType(streamType).setContentType(contentType).build()
                CustomizedAudioAttributes(audioAttributes, focusGain, streamTypes)
            } else {
                CustomizedAudioAttributes(streamType, focusGain, streamTypes)
            }
            Log.e(TAG, "getCustomizedAudioAttributes, streamType: $streamType =======>>> contentType: $contentType")
        }
        Log.e(TAG, "getCustomizedAudioAttributes, =======>>>  mCustomizedAudioAttributes:$attributes")
        return attributes
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed; serviceBound is set whatever bindService
     * returns, and onDestroy relies on it.
     */
    private fun bindService() {
        bindService(Intent(this, HiCarService::class.java), this, Context.BIND_AUTO_CREATE)
        serviceBound = true
        if (DEBUG) {
            Log.e(TAG, "Bind Service!!")
        }
    }


    /**
     * Posted 500 ms after a PIN arrives; removeCallbacks in onPinCode drops an earlier pending
     * start before this is posted again.
     */
    val timerRunnable = Runnable {
        advTimer.start()
    }


    /**
     * Advertising starts only when the service is bound, no device is connected and the build
     * supports wireless.
     */
    fun startAdv() {
        hiCarService?.let {
            if (!it.isConnectedDevice() && JHiCarAdapter.isWirelessSupported) {
                it.startAdv()
            }
        }
    }


    /**
     * Looks up the phone name by id in the trust list; with several matching entries the last one
     * wins. When called on the main thread, updateLayout runs before isConnection becomes true, so
     * the connecting layout is shown.
     */
    fun onDeviceConnect(deviceId: String) {
        Log.e(TAG, "------------>> trustDeviceList:  ")
        hiCarService?.let {
            val hiCarAdapter = it.hiCarAdapter
            if (hiCarAdapter != null) {
                val list = hiCarAdapter.trustDeviceList
                if (list != null) {
                    for (info in list) {
                        if (info.phoneId == deviceId) {
                            deviceName = info.phoneName
                            runOnUiThread {
                                val tipv = connectting_layout.findViewById<TextView>(R.id.device_name)
                                tipv.text = getString(R.string.connetting_msg, deviceName)
                            }

                        }
                        Log.e(
                            TAG,
                            "------------>> Device name:  " + info.phoneName + "  id: " + info.phoneId
                        )
                    }
                }
            }
        }
        updateLayout()
        startAnim()
        requestAudioFocus()
        Utils.writeSystemProperties(LINK_TYPE, "3")
        jHiCarAdapter.enter(10, isShow)

        // Stops the two-minute advertising cycle now that a device is connected.
        advTimer.cancel()
        Log.e(TAG, "------------>> onDeviceConnect")
        jHiCarAdapter.onConnected(true)
        isConnection = true
    }


    /**
     * Advertising restarts after 1 s only while visible and wireless, and the task moves to the
     * background after 800 ms.
     */
    fun onDeviceDisconnect() {
        Log.e(TAG, "------------>> onDeviceDisconnect")
        hiCarService?.stopProjection()
        jHiCarAdapter.onConnected(false)
        Utils.writeSystemProperties(LINK_TYPE, "")
        updateLayout()
        deviceName = ""
        if (isShow && JHiCarAdapter.isWirelessSupported) {
            mHandler.postDelayed({
                startAdv()
            }, 1000)
        }
        mHandler.postDelayed({
            moveTaskToBack(true)
        }, 800)
        isConnection = false
    }


    fun onDeviceProjectConnect() {

    }


    /**
     * Tells the service to disconnect the device whose projection ended.
     */
    fun onDeviceProjectDisconnect(device: String) {
        hiCarService?.disConnectDevice(device)
    }


    /**
     * Pauses drawing before sending the autoServer command (0, 133, 3).
     */
    fun onDeviceServicePause() {
        actPauseProjection()
        jHiCarAdapter.autoServer.command(0, 133,3)
    }


    fun onDeviceServiceResume() {
        hiCarService?.let {
            if (it.isConnectedDevice()) {
                Log.e(TAG, "------------>> actStartProjection() 03")
                actStartProjection()
            }
        }

    }


    /**
     * Starts projection for a connected device, refreshes the layout and replaces the connecting
     * animation with its static frame.
     */
    fun onDeviceServiceStart() {
        hiCarService?.let {
            if (it.isConnectedDevice()) {
                Log.e(TAG, "------------>> actStartProjection() 04")
                actStartProjection()
            }
        }
        updateLayout()
        stopAnim()
    }


    fun onDeviceServiceStop() {
        hiCarService?.stopProjection()
    }

    fun actPauseProjection() {
        if (DEBUG) {
            Log.e(TAG, "================>>>  updateLayout hiCarService == >>  pauseProjection")
        }
        hiCarService?.pauseProjection()
    }

    /**
     * Does nothing without a valid surface. updateConfig must accept the surface and its current
     * size before startProjection runs; the returned result reaches updateLayout 800 ms later,
     * where a non-zero value shows the error tip.
     */
    fun actStartProjection() {
        hiCarService?.let {

            if (surfaceView.holder == null || surfaceView.holder.surface == null
                || !surfaceView.holder.surface.isValid()
            ) {
            } else if (it.updateConfig(
                    surfaceView.holder.surface,
                    surfaceView.width, surfaceView.height
                )
            ) {
                if (DEBUG) {
                    Log.e(TAG, "================>>> Real hiCarService == >>  startProjection")
                }
                it.startProjection { result ->

                    mHandler.postDelayed({
                        updateLayout(result)
                    }, 800)
                }
            }
        }
    }

    /**
     * Does nothing while unbound. Branches in order: projecting hides everything; a non-zero
     * result shows the error; connected, not projecting and not yet isConnection shows connecting;
     * unconnected shows the overlay. Example: result 0, connected, isConnection true, not
     * projecting leaves visibility unchanged.
     */
    fun updateLayout(result: Int = 0) {
        runOnUiThread {
            if (DEBUG) {
                Log.e(TAG, "================>>>  updateLayout hiCarService:$hiCarService")
            }
            hiCarService?.let { it ->
                runOnUiThread {
                    if (DEBUG) {
                        Log.e(
                            TAG,
                            "================>>>  updateLayout " + it.isConnectedDevice() + "  it.mIsProject:" + it.mIsProject + " "
                        )
                    }
                    if (it.mIsProject) {
                        overlayLayout.visibility = View.GONE
                        wireErrorLayout.visibility = View.GONE
                        connectting_layout.visibility = View.GONE
                    } else if (result != 0) {
                        overlayLayout.visibility = View.GONE
                        wireErrorLayout.visibility = View.VISIBLE
                        connectting_layout.visibility = View.GONE
                        val tipv = wireErrorLayout.findViewById<TextView>(R.id.wire_error_tip)
                        tipv.text = getString(R.string.connection_failed_msg, deviceName)
                    } else if (it.isConnectedDevice() && !it.mIsProject && !isConnection) {
                        overlayLayout.visibility = View.GONE
                        wireErrorLayout.visibility = View.GONE
                        connectting_layout.visibility = View.VISIBLE
                        val tipv = wireErrorLayout.findViewById<TextView>(R.id.wire_error_tip)
                        tipv.text = getString(R.string.connection_failed_msg, deviceName)
                    }
                    else if(!it.isConnectedDevice()){
                        overlayLayout.visibility = View.VISIBLE
                        wireErrorLayout.visibility = View.GONE
                        connectting_layout.visibility = View.GONE
                    }
                    // Inside the overlay, only one of the wired and wireless sub-layouts is
                    // visible, chosen by whether wireless is supported.
                    if (!JHiCarAdapter.isWirelessSupported) {
                        overlayLayout.findViewById<View>(R.id.wire_layout).visibility =
                            View.VISIBLE
                        overlayLayout.findViewById<View>(R.id.wireless_layout).visibility =
                            View.GONE
                    } else {
                        overlayLayout.findViewById<View>(R.id.wire_layout).visibility =
                            View.GONE
                        overlayLayout.findViewById<View>(R.id.wireless_layout).visibility =
                            View.VISIBLE
                    }
                }
            }
        }
    }


    /**
     * Vendor IDs that checkUsbDevice accepts.
     */
    val vendorIDs = intArrayOf(
        0x12D1,
        0x339D
    )

    /**
     * Returns the first attached device whose vendor ID is listed, or null if none; with several
     * matches, which one is returned depends on the map's iteration order.
     */
    fun checkUsbDevice(): UsbDevice? {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        // Get a list of connected USB devices
        val deviceList = usbManager.deviceList
        deviceList?.let {
            for ((_, device) in deviceList) {
                if (vendorIDs.contains(device.vendorId)) {
                    return device
                }
            }
        }
        return null
    }


    /**
     * Sends a full press: down, a 20 ms sleep on the calling thread, then up. Either call is
     * skipped if the service is null.
     */
    fun sendKeyEvent(keyCode: Int) {
        hiCarService?.sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN)
        Utils.sleep(20)
        hiCarService?.sendKeyEvent(keyCode, KeyEvent.ACTION_UP)
    }

    /**
     * Opens the device, calls resetDevice on the connection through Reflection, logs the result
     * and closes it; any exception is swallowed, so a failed open or call leaves no trace.
     */
    fun resetDevice(usbDevice: UsbDevice) {
        try {
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceConnection = usbManager.openDevice(usbDevice)
            val result =
                Reflection.invokeObj(
                    UsbDeviceConnection::class.java.getName(),
                    deviceConnection,
                    "resetDevice"
                ) as Boolean?
            if (DEBUG) {
                Log.e(TAG, "USB Device resetDevice result: " + result)
            }
            deviceConnection?.close()
        } catch (e: Exception) {

        }
    }


    /**
     * Last focus change reported to the listener, -1 until the first one; it is updated only while
     * hiCarService is non-null, and requestAudioFocus skips the request when it equals
     * AUDIOFOCUS_GAIN.
     */
    protected var audioFocus = -1
    /**
     * On any loss of focus while the activity is visible, requests full music focus again at once
     * with this same listener; a gain is only logged.
     */
    var mAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener =
        object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                hiCarService?.let {
                    audioFocus = focusChange
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            Log.e(
                                "AHU",
                                "002 =================>>>   Auto Audio Focus : " + focusChange + "   disablePhoneFocus() isShow : " + isShow
                            )
                            if (isShow) {
                                val res: Int? = audioManager?.requestAudioFocus(
                                    this,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN
                                )
                                if (res != null) {
                                    if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res) {
                                        Log.e("AHU", "onAudioFocusChange Auto Audio Focus : " + res + "   enablePhoneFocus()")
                                    }
                                }

                            }
                        }
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            Log.e(
                                TAG,
                                "001 =================>>>   Auto Audio Focus : " + focusChange + "   disablePhoneFocus()"
                            )
                        }
                    }
                }
            }
        }
    /**
     * Assigned in onCreate; null-safe calls skip focus handling before that.
     */
    private var audioManager: AudioManager? = null

    /**
     * Returns early when the last reported change was a gain, so repeated calls from onResume and
     * onDeviceConnect do not re-request focus that is already held.
     */
    private fun requestAudioFocus() {
        Log.e(TAG, "*****************************  requestAudioFocus")
        if (audioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            return
        }
        val res: Int? = audioManager?.requestAudioFocus(
            mAudioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (res != null) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res) {
                Log.e(TAG,"***************************** Auto Audio Focus : " + res + "   disablePhoneFocus()")
            }
        }
    }

    /**
     * Uses the same listener instance that requested focus, as the AudioManager matches the
     * request by listener.
     */
    private fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(mAudioFocusChangeListener)
    }

    /**
     * Draws at most six characters. Each character c maps to the drawable num_c and the i-th to
     * the view pin_iv_i; for example "0123456" fills pin_iv_0 to pin_iv_5 and drops the 6. Each
     * character needs a matching num_ drawable.
     */
    fun updatePinCode(pinCode: String) {
        val atLength = Integer.min(pinCode.length, 6)
        Log.e(TAG, " updatePinCode : $pinCode")
        for (i in 0 until atLength) {
            val resId: Int = resources.getIdentifier("num_" + pinCode[i], "drawable", packageName)

            val viewId = resources.getIdentifier("pin_iv_" + i, "id", packageName)
            Log.e(
                TAG,
                " updatePinCode : $pinCode  " + pinCode[i] + " " + resId + " pin_iv_" + i + " " + viewId
            )
            findViewById<ImageView>(viewId).setImageResource(resId)
        }
    }


    /**
     * Runs 120 s with 1 s ticks. When it finishes with no device connected on a wireless build,
     * advertising restarts after 500 ms, so it is renewed every two minutes until onDeviceConnect
     * cancels the timer.
     */
    inner class AdvTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            val service = hiCarService
            if ((service == null || !service.isConnectedDevice()) && JHiCarAdapter.isWirelessSupported) {
                mHandler.postDelayed({
                    startAdv()
                }, 500)
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val usbBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.let {
                it.action
            }
            Log.e(TAG, "action: " + action)

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                val device =
                    intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (DEBUG) {
                    Log.e(TAG, "UsbDevice: " + device)
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                val device =
                    intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (DEBUG) {
                    Log.e(TAG, "UsbDevice: " + device)
                }
            } else if ("com.fyt.systemui.remove" == action) {

                // Missing extras give an empty pkg, which never equals the package name, so the
                // broadcast is ignored.
                val extras = intent?.getExtras();
                val pkg = extras?.let { it.getString("pkg") } ?: ""
                if (pkg != packageName) {
                    return;
                }

                // Marks an explicit exit so onDestroy leaves appId 10 before the activity
                // finishes.
                isExit = true
                finish()
            }
        }
    }


    /**
     * Loads the animation drawable when the view holds something else (for example the static
     * frame set by stopAnim), and starts it only if it is not already running.
     */
    fun startAnim() {
        runOnUiThread {
            findViewById<ImageView>(R.id.conn_anim_iv).let {
                var ad = (it.drawable as? AnimationDrawable)
                if (ad == null) {
                    it.setImageResource(R.drawable.connectting_anim)
                    ad = (it.drawable as? AnimationDrawable)
                }

                ad?.apply {
                    if (!isRunning) {
                        start()
                    }
                }
            }


        }
    }

    /**
     * Stops a running animation and shows the static frame, so the next startAnim reloads the
     * animation.
     */
    fun stopAnim() {
        runOnUiThread {
            findViewById<ImageView>(R.id.conn_anim_iv).let {
                (it.drawable as? AnimationDrawable)?.apply {
                    if (isRunning) {
                        stop()
                    }
                }
                it.setImageResource(R.drawable.hicar_loading_01)
            }
        }
    }

    /**
     * Sends a button-press hot word whose intent depends on usingVoice, which follows the voice
     * state the service reports; the car, central-control and voice fields are fixed values.
     */
    fun voice() {

        val hotWord = HotWord()
        hotWord.frontEndInfo.wakeType = "buttonPress"
        hotWord.frontEndInfo.intent = if (!usingVoice) "startVoiceRecognize" else "stopVoiceRecognize"

        val car = FrontEndInfoBean.CarBean()
        car.micNumber = 1
        car.speakerNumber = 4
        hotWord.frontEndInfo.car = car

        val centralControl = FrontEndInfoBean.CentralControlBean()
        centralControl.vendorName = "示例厂商"
        centralControl.version = "10.0.0.12"
        hotWord.frontEndInfo.centralControl = centralControl

        val voice = FrontEndInfoBean.VoiceBean()
        voice.infoToVendorCloud = "HicarManager"
        voice.vendorName = "10.0.0.12"
        voice.version = "12"
        hotWord.frontEndInfo.voice = voice

        hiCarService?.sendHotWord(hotWord)
    }


    /**
     * Maps an audio usage to its legacy stream type; USAGE_UNKNOWN and any unlisted usage fall
     * back to STREAM_MUSIC.
     */
    private fun usageToStreamType(usage: Int): Int {
        return when (usage) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING -> AudioManager.STREAM_DTMF
            AudioAttributes.USAGE_ALARM -> AudioManager.STREAM_ALARM
            AudioAttributes.USAGE_NOTIFICATION, AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST, AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT, AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED, AudioAttributes.USAGE_NOTIFICATION_EVENT -> AudioManager.STREAM_NOTIFICATION
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> AudioManager.STREAM_RING
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY -> AudioManager.STREAM_ACCESSIBILITY
            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION -> AudioManager.STREAM_SYSTEM
            AudioAttributes.USAGE_UNKNOWN -> AudioManager.STREAM_MUSIC
            else -> AudioManager.STREAM_MUSIC
        }
    }

    /**
     * Starts from CONTENT_TYPE_MUSIC, so an unlisted stream type is logged and still returns
     * music.
     */
    private fun streamType2ContentType(streamType: Int): Int {
        var contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC
        when (streamType) {
            // 6: bluetooth SCO stream
            AudioManager.STREAM_VOICE_CALL, 6, AudioManager.STREAM_ACCESSIBILITY -> contentType = AudioAttributes.CONTENT_TYPE_SPEECH
            // 7: system enforced stream
            AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION, 7, AudioManager.STREAM_DTMF -> contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION
            AudioManager.STREAM_MUSIC -> contentType = AudioAttributes.CONTENT_TYPE_MUSIC
            else -> Log.e(TAG, "Invalid stream type $streamType")
        }
        return contentType
    }


}
