/*
 * Shows the HiCar devices stored in LitePal in a RecyclerView, with a header button that shows or
 * hides a delete button on each row. The screen binds to HiCarService at startup when a Bluetooth
 * MAC is known, or later when an EventBus message with module 2 and code 14 arrives. Once
 * connected, it registers itself as a HiCarDeviceListener. Its callbacks either save history
 * devices to the database and reload the list, or change the connection state of matching entries
 * in memory before refreshing the adapter. The flags isUsing and serviceBound decide when to
 * rebind and whether onDestroy unbinds.
 */
package com.valdetra.hicar.act

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.huawei.hicarsdk.TrustPhoneInfo
import com.valdetra.hicar.R
import com.valdetra.hicar.adapter.DeviceListAdapter
import com.valdetra.hicar.bean.DeviceInfo
import com.valdetra.hicar.util.HiCarBinder
import com.valdetra.hicar.util.HiCarDeviceListener
import com.valdetra.hicar.util.HiCarService
import com.valdetra.hicar.util.JHiCarAdapter
import com.valdetra.hicar.util.SimpleDividerDecoration
import com.valdetra.hicar.util.Utils
import com.valdetra.hicar.view.DeviceItemView
import com.valdetra.remote.Message

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.LitePal
import org.litepal.extension.findAll

class SettingsAct: AppCompatActivity(), ServiceConnection, HiCarDeviceListener {
    val DEBUG = true
    val TAG = "HiCar_Settings"
    /**
     * True from onCreate until onDestroy; onServiceDisconnected rebinds only while this is true.
     */
    var isUsing = false
    lateinit var jHiCarAdapter: JHiCarAdapter
    private lateinit var adapter: DeviceListAdapter
    /**
     * Written only by refreshItemState, so it always matches the text of the listManager button.
     */
    var DeleteBtnState = false
        private set
    private lateinit var layoutManager: LinearLayoutManager

    private var hiCarService: HiCarService? = null
    private lateinit var deviceList: MutableList<DeviceInfo>
    private var mHandler: Handler? = null
    // Tracks whether bindService has been called, so onDestroy only unbinds a registered connection
    private var serviceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isUsing = true
        EventBus.getDefault().register(this)
        jHiCarAdapter = JHiCarAdapter.getAdapter(this)
        // Binds immediately only when the adapter already has a non-empty Bluetooth MAC; otherwise
        // binding waits for the EventBus message handled in handleBtModule.
        if (jHiCarAdapter.mBluetoothMac.isNotEmpty()) {
            bindService()
        }
        mHandler = Handler()
        setContentView(R.layout.activity_settings)
        initViews()
        initData()
    }

    override fun onPause() {
        super.onPause()
        // Hides every visible delete button and resets the label whenever the screen is paused, so
        // it does not come back in manage mode.
        refreshItemState(false)
    }

    private fun initViews() {
        // Size the root layout to the screen once the first layout pass is done
        ConstraintLayout::class.apply {
            findViewById<ConstraintLayout>(R.id.actDeviceRoot).let {
                it.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {

                        findViewById<ConstraintLayout>(R.id.actDeviceRoot).also {
                            // The listener removes itself on its first call, so the root is
                            // resized once and later layout passes do not trigger it again.
                            it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        val params: ViewGroup.LayoutParams = findViewById<ConstraintLayout>(R.id.actDeviceRoot).layoutParams
                        params.width = resources.displayMetrics.widthPixels
                        // Uses raw pixels rather than dp; for example, a 1080x1920 screen gives a
                        // root of 1080x1860.
                        params.height = resources.displayMetrics.heightPixels - 60
                        findViewById<ConstraintLayout>(R.id.actDeviceRoot).also { con ->
                            con.layoutParams = params
                        }
                    }
                })
            }

        }

        findViewById<ImageView>(R.id.deviceBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<TextView>(R.id.listManager).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                refreshItemState(!DeleteBtnState)
            }
        })

    }

    private fun initData() {
        if (DEBUG) Log.d(TAG, "initData")
        // The same deviceList object is handed to the adapter below and passed again on each
        // notifyDataSetChanged call.
        deviceList = LitePal.findAll<DeviceInfo>()
        layoutManager  = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = this@SettingsAct.layoutManager
            // 添加自定义分割线
            addItemDecoration(
                SimpleDividerDecoration(
                    this@SettingsAct,
                    true
                )
            )
        }
        adapter = DeviceListAdapter(this@SettingsAct, deviceList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun refreshItemState(state: Boolean) {
        runOnUiThread {

            // findViewByPosition returns a view only for rows that are currently laid out, so
            // off-screen rows get null and are just logged; for example, with 10 devices and 6
            // visible, 4 rows are skipped.
            for (i in 0..< adapter.itemCount) {
                Log.d(TAG, "itemCount:${adapter.itemCount}")
                val item: DeviceItemView? = layoutManager.findViewByPosition(i) as? DeviceItemView
                if (state) {
                    item?.showDeleteBtn()
                } else {
                    item?.hideDeleteBtn()
                }
                if (item == null) {
                    Log.d(TAG, "item is null")
                }
            }
            // The flag and the label are updated even if no row view was found.
            this@SettingsAct.DeleteBtnState = state

            // The label reads "完成" while delete buttons are shown and "管理" otherwise.
            findViewById<TextView>(R.id.listManager).text = if (state) "完成" else "管理"
        }
    }

    override fun onDestroy() {
        isUsing = false
        hiCarService?.removeHiCarDeviceListener(this)
        EventBus.getDefault().unregister(this)
        // Unbinds only after bindService has registered this connection.
        if (serviceBound) {
            unbindService(this)
            serviceBound = false
        }
        super.onDestroy()
    }

    /**
     * BACKGROUND mode may deliver the event off the main thread, which is why handleBtModule
     * switches to the UI thread before binding.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onHandle(msg: Message) {
        when (msg.module) {
            2 -> {
                handleBtModule(msg)
            }
            else -> {  }
        }
    }

    private fun handleBtModule(msg: Message) {
        // Binds only for code 14 when Utils.checkIndex accepts index 0 of msg.strs.
        if (msg.code == 14) {
            if (Utils.checkIndex(msg.strs, 0)) {
                runOnUiThread {
                    bindService()
                    Log.e(TAG, "------------>> bindService")
                }
            }
        }
    }

    private fun bindService() {
        bindService(Intent(this, HiCarService::class.java), this, Context.BIND_AUTO_CREATE)
        // Records the registration so that onDestroy knows to call unbindService.
        serviceBound = true
        if (DEBUG) Log.e(TAG, "Bind Service!!")
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (DEBUG) Log.e(TAG, "Bind Service ==========>>> onServiceConnected")
        (service as? HiCarBinder)?.let { binder ->
            hiCarService = binder.hiCarService()?.apply {
                // Registers this activity so the device callbacks below start arriving; onDestroy
                // removes it again. A binder that is not a HiCarBinder leaves hiCarService null.
                this.addHiCarDeviceListener(this@SettingsAct)
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (DEBUG) Log.e(TAG, "Bind Service ==========>>> onServiceDisconnected")
        // Reconnects after an unexpected disconnect, but only while the activity has not been
        // destroyed.
        if (this.isUsing) bindService()
    }

    override fun onHistoryDevices(devices: List<TrustPhoneInfo>) {
        if (DEBUG) Log.e(TAG, "onHistoryDevices == Start")
        devices.forEach {
            if (DEBUG) Log.e(TAG, "Dev name: " + it.phoneName + "  id: " + it.phoneId)
            // saveOrUpdate matches rows on deviceId: it updates the row with this phoneId or
            // inserts a new one, always writing connState as 0.
            DeviceInfo(it.phoneId, it.phoneName, 0, it.phoneBrMac, it.lastConnectTime).saveOrUpdate("deviceId = ?", it.phoneId)
        }

        // Reloads the whole table, so the list shows every stored device, including ones not in
        // this callback.
        deviceList = LitePal.findAll<DeviceInfo>()
        adapter.notifyDataSetChanged(deviceList)
        if (DEBUG) Log.e(TAG, "onHistoryDevices == END")
    }

    // 某设备已连上
    override fun onConnectedDevices(deviceId: String) {
        if (DEBUG) Log.e(TAG, "onConnectedDevices == deviceId: $deviceId")
        // Connection state 1 means connected; onDisconnectedDevices passes 0.
        deviceChange(deviceId, 1)
    }

    // 某设备断开连接
    override fun onDisconnectedDevices(deviceId: String) {
        deviceChange(deviceId, 0)
        if (DEBUG) Log.e(TAG, "onDisconnectedDevices == deviceId: $deviceId")
    }

    // 删除历史连接设备结果
    override fun onDeleteDevice(deviceId: String) {
        if (DEBUG) Log.e(TAG, "onDeleteDevice == deviceId: $deviceId")
    }


    private fun deviceChange(deviceId: String, connState: Int) {
        // Changes only the in-memory entries whose deviceId matches, without writing to the
        // database. An unknown id changes nothing, but the adapter is still refreshed.
        deviceList.forEach {
            if (it.deviceId == deviceId) {
                it.connState = connState
            }
        }
        adapter.notifyDataSetChanged(deviceList)
    }

    /**
     * The !! throws if this is called before onServiceConnected has set the service.
     */
    fun getHiCarService() = hiCarService!!
}
