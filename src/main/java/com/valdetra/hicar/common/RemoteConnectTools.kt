/*
 * Connects a Remote service's module/code messages and Bluetooth HFP client broadcasts to shared
 * state flags and EventBus StateEvents. The singleton registers itself with EventBus and as a
 * broadcast receiver, and initAutoTools must run to obtain the remote. After a successful "conn"
 * event it observes a code list per module. onHandle routes each message to a per-module handler,
 * which updates fields such as appId, mcuOn and phoneState, and then passes every message to the
 * state listener. updateConnection combines the projection connection with mcuOn and phoneState to
 * send link on/off commands.
 */
package com.valdetra.hicar.common

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import lib.base.core.util.Logger
import lib.base.core.util.MessageListener
import lib.base.core.util.StateEvent
import lib.base.core.util.SystemUtils
import com.valdetra.hicar.app.App
import com.valdetra.remote.ConnEvent
import com.valdetra.remote.Message
import com.valdetra.remote.Remote
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RemoteConnectTools : BroadcastReceiver() {
    lateinit var handler: Handler
    var remote: Remote? = null
    /**
     * appId is the last app id confirmed by a main-module code 0 reply; requestAppId is a pending
     * request and is null when none is outstanding.
     */
    var appId: Int? = null
    var requestAppId: Int? = null
    var mcuOn = false
    var uiActive = false
    var statusThree = false
    var accOn = false
    var phoneState = 0
    private var lastPhoneState = 0
    var connected = false
    private var stateListener: MessageListener? = null
    /**
     * Package names that, when received as main-module code 138, trigger clearRequestTask.
     */
    val allowedPackages = arrayListOf("com.valdetra.carlink", "com.zjinnova.zlink", "net.easyconn")
    var enabled = true
    /**
     * Stays -1 until the first state-module code 2 message arrives.
     */
    var connectionState = -1
    var localMac = ""
    var phoneMac = ""
    fun setStateListener(listener: MessageListener) {
        stateListener = listener
    }

    /**
     * Goes out on module 0 and is dropped silently when the remote is null or not connected.
     */
    fun sendCommand(code: Int, value: Int) {
        if (this.remote?.isConnected == true) {
            this.remote?.command(0, code, value)
        }
    }

    /**
     * Sends module 0 code 0 with the id unless that id is already current. With isRequest false
     * nothing is remembered, so the reply is handled as a plain app change.
     */
    fun requestApp(id: Int, isRequest: Boolean) {
        if (remote?.isConnected == true) {
            if (appId != id) {
                requestAppId = if (isRequest) id else null
                remote?.command(0, 0, id)
            }
        }
    }

    private fun handleBtModule(msg: Message) {
        when (msg.code) {
            // The phone MAC is replaced only when the first string is non-empty; otherwise the
            // previous value stays.
            6 -> {
                if (SystemUtils.hasString(msg.strs, 0)) {
                    if (!TextUtils.isEmpty(msg.strs[0])) {
                        Logger.info("--->> U_PHONE_MAC_ADDR msg.strs" + msg.strs[0])
                        phoneMac = SystemUtils.toText(msg.strs)
                    }
                }
                Logger.debug("RemoteConnectTools phone mac addr:$phoneMac")
            }
            14 -> {
                if (SystemUtils.hasString(msg.strs, 0)) {
                    if (!TextUtils.isEmpty(msg.strs[0])) {
                        localMac = SystemUtils.toText(msg.strs)
                    }
                }
                Logger.debug("RemoteConnectTools local mac addr:$localMac")
            }
            // While connected, any new phoneState other than 0, 6 or 1 re-runs updateConnection,
            // so the link command still goes out when the phone state arrives after the
            // connection.
            9 -> {
                if (SystemUtils.hasInt(msg.ints, 0)) {
                    phoneState = msg.ints[0]
                }
                if (connected) {
                    if (phoneState != 0 && phoneState != 6 && phoneState != 1) {
                        Logger.debug("RemoteConnectTools phone state hicar connect state:$connected")
                        updateConnection(connected)
                    }
                }
                Logger.debug("RemoteConnectTools phone state :$phoneState")
            }
        }
    }

    private fun handleInputModule(msg: Message) {
        when (msg.code) {
            // Only a first int of exactly 1 counts as active; any other value sets uiActive false.
            1003 -> if (SystemUtils.hasInt(msg.ints, 0)) {
                val active = msg.ints[0] == 1
                if (active != uiActive) {
                    uiActive = active
                }
            }
        }
    }

    private fun handleMainModule(msg: Message) {
        when (msg.code) {
            // Only a change of state is acted on; switching off posts the same StateEvent(0, -1)
            // as clearRequestTask.
            43 -> {
                if (!SystemUtils.hasInt(msg.ints, 0)) return
                val active = msg.ints[0] == 1
                if (active != enabled) {
                    enabled = active
                    if (!active) {
                        Logger.info("ventBus.getDefault().post 444")
                        EventBus.getDefault()
                            .post(StateEvent(0, -1))
                    }
                }
            }
            50 -> {
                if (SystemUtils.hasInt(msg.ints, 0)) {
                    accOn = msg.ints[0] == 1

                    Logger.info("RemoteConnectTools handleMainModule U_ACC_ON to: $accOn")
                }
            }
            // Inputs 0, 1, 2, 5 and 6 map to fixed key values; any other input posts 0.
            60 -> {
                if (SystemUtils.hasInt(msg.ints, 0)) {
                    Logger.debug("   TO UI  ======>>>  " + msg.ints[0])
                    var keyCode = 0
                    when (msg.ints[0]) {
                        0 -> keyCode = 66
                        1 -> keyCode = 19
                        2 -> keyCode = 20
                        5 -> keyCode = 113
                        6 -> keyCode = 114
                    }
                    Logger.info("ventBus.getDefault().post 666")
                    EventBus.getDefault()
                        .post(StateEvent(1, keyCode))
                }
            }
            // Listed values are passed through unchanged; any other value posts 0.
            133 -> {
                if (SystemUtils.hasInt(msg.ints, 0)) {
                    Logger.log("HDL", "   TO UI  ======>>>  " + msg.ints[0])
                    var keyCode = 0
                    when (msg.ints[0]) {
                        5, 6, 85, 126, 576, 87, 88 -> keyCode = msg.ints[0]
                    }
                    Logger.info("RemoteConnectTools ventBus.getDefault().post 555")
                    EventBus.getDefault()
                        .post(StateEvent(1, keyCode))
                }
            }
            0 -> if (SystemUtils.hasInt(msg.ints, 0)) {
                val id = msg.ints[0]
                Logger.log(
                    "HDL",
                    "===================>>  APPID: $appId  request: $requestAppId"
                )
                // Example with requestAppId 7: a reply of 7 clears the request, sets appId to 7
                // and cancels clearRequestTask, while a reply of 3 skips this block and
                // re-requests 7 after 200 ms. With no request pending, a reply equal to appId is
                // ignored and any other id becomes appId.
                if (requestAppId == null || requestAppId == id) {
                    if (requestAppId != null) {
                        if (requestAppId == id) {
                            Logger.log(
                                "HDL",
                                "===================>>  request appid: $requestAppId finish!!"
                            )
                            requestAppId = null
                            appId = id
                            handler.removeCallbacks(clearRequestTask)
                            return
                        }
                        return
                    }
                    if (appId != null && id == appId) return
                    Logger.log("HDL", "===================>>  exit appid: $appId ")
                    if (!SystemUtils.hasInt(msg.ints, 0)) return
                    val exit = msg.ints[0]
                    Logger.log(
                        "HDL",
                        "===================>>  APPID: $appId  request: $requestAppId  id: $exit"
                    )
                    if (requestAppId != null && requestAppId != exit) {
                        handler.postDelayed({ requestAppId?.let { requestApp(it, true) } }, 200)
                        Logger.log("HDL", "===================>>  request appid: $requestAppId")
                        return
                    } else if (requestAppId != null) {
                        if (requestAppId == exit) {
                            Logger.log(
                                "HDL",
                                "===================>>  request appid: $requestAppId finish!!"
                            )
                            requestAppId = null
                        } else {
                            return
                        }
                    } else {
                        if (appId != null && exit == appId) return
                        Logger.log("HDL", "===================>>  exit appid: $appId ")
                    }
                    appId = exit
                    handler.removeCallbacks(clearRequestTask)
                    return
                }
                // 当前应用与请求的应用不一致，200ms 后重新请求
                handler.postDelayed({ requestAppId?.let { requestApp(it, true) } }, 200)
                Logger.log("HDL", "===================>>  request appid: $requestAppId")
                return
            }
            // mcuOn gates updateConnection: while it is false, connection changes are recorded but
            // no link commands are sent.
            1 -> if (SystemUtils.hasInt(msg.ints, 0)) {
                mcuOn = msg.ints[0] == 1
                Logger.debug("RemoteConnectTools handleMainModule U_MCU_ON to: $mcuOn")
                if (mcuOn) {
                    Logger.info("RemoteConnectTools ACC_ON start time : " + SystemUtils.getStartTime())
                }
            }
            // Removing before posting keeps at most one queued copy of the task on the main
            // handler.
            138 -> {
                if (!SystemUtils.hasString(msg.strs, 0)) return
                if (allowedPackages.contains(msg.strs!![0])) {
                    handler.removeCallbacks(clearRequestTask)
                    handler.post(clearRequestTask)
                }
            }
        }
    }

    private fun handleStateModule(msg: Message) {
        when (msg.code) {
            2 -> if (SystemUtils.hasInt(msg.ints, 0)) {
                if (connectionState != msg.ints[0]) {
                    connectionState = msg.ints[0]
                }
            }
            3 -> if (SystemUtils.hasInt(msg.ints, 0)) {
                val isThree = msg.ints[0] == 1
                if (isThree != statusThree) {
                    statusThree = isThree
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnected(event: ConnEvent) {
        // Observation is set up only after a successful "conn" event, and again on each later one,
        // for modules 0, 4, 2 and 7.
        if ("conn" == event.type && event.success) {
            remote?.observe(0, *mainModuleCodes)
            remote?.observe(4, *stateModuleCodes)
            remote?.observe(2, *btModuleCodes)
            remote?.observe(7, *inputModuleCodes)
        }
    }

    /**
     * Code lists handed to remote.observe in onConnected, one array per module number.
     */
    private val mainModuleCodes: IntArray = intArrayOf(0, 1, 50, 43, 4, 138, 133, 7, 60, 157, 156, 113)
    private val stateModuleCodes: IntArray =
        intArrayOf(2, 3)
    private val btModuleCodes: IntArray = intArrayOf(6, 7, 14, 9)
    private val inputModuleCodes: IntArray =
        intArrayOf(1003)

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onHandle(msg: Message) {
        when (msg.module) {
            0 -> handleMainModule(msg)
            2 -> handleBtModule(msg)
            4 -> handleStateModule(msg)
            7 -> handleInputModule(msg)
        }
        stateListener?.onMessage(msg)
    }

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.action
        Logger.info("RemoteConnectTools mReceiver : $action")
        if ("android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED" == action) {
            val state = intent.getIntExtra(
                "android.bluetooth.profile.extra.STATE",
                0
            )
            val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            val address: String = device.address
            stateListener?.onMessage(
                Message(
                    2,
                    1001,
                    intArrayOf(state),
                    null,
                    arrayOf(address)
                )
            )
        }
    }

    /**
     * One shared instance, so that handler.removeCallbacks can cancel a queued run of it.
     */
    private val clearRequestTask = PostEventTask()

    class PostEventTask : Runnable {
        override fun run() {
            Logger.info("ventBus.getDefault().post 111")
            EventBus.getDefault().post(StateEvent(0, -1))
        }
    }

    /**
     * connected is always stored, but commands go out only when mcuOn is true. Example: with
     * phoneState 3, connecting stores 3 and sends (2, 13, 1). Disconnecting then sends (2, 13, 0)
     * and resets lastPhoneState to 0, so a second disconnect sends nothing.
     */
    fun updateConnection(connected: Boolean) {
        Logger.debug("RemoteConnectTools connected:" + connected + ",lastPhoneState:" + lastPhoneState + ",btState:" + phoneState + ",isMcuOn: " + mcuOn)
        this.connected = connected
        if (!mcuOn) return
        if (!connected && lastPhoneState != 0) {
            lastPhoneState = 0
            remote?.command(2, 13, 0)
            Logger.debug("RemoteConnectTools BT C_LINK_CUT")
        } else if (connected) {
            if (phoneState == 0 || phoneState == 6 || phoneState == 1) return
            lastPhoneState = phoneState
            Logger.debug("RemoteConnectTools lastPhoneState:" + lastPhoneState + ",btstate:" + phoneState)
            if (lastPhoneState != 0) {
                remote?.command(2, 13, 1)
            }
        }
    }

    /**
     * Until this runs, remote is null and sendCommand, requestApp and the link commands do
     * nothing.
     */
    fun initAutoTools() {
        remote = Remote.getAutoTools(App.context)
    }

    companion object {
        /**
         * Construction writes a system property and registers with EventBus and as a receiver, so
         * the synchronized lazy keeps it to a single instance.
         */
        val sInstance: RemoteConnectTools by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RemoteConnectTools()
        }
    }

    init {
        // Sets the bluetooth_type system property to 0 each time an instance is built.
        SystemUtils.setIntProperty("sys.fyt.bluetooth_type", 0)
        EventBus.getDefault().register(this)
        handler = Handler(Looper.getMainLooper())

        val filter = IntentFilter()
        // 监听蓝牙 HFP 客户端连接状态变化
        filter.addAction("android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED")
        // Passing the main-looper handler makes onReceive run on the main thread, unlike the
        // EventBus subscribers.
        App.context.registerReceiver(this, filter, null, handler)
    }
}
