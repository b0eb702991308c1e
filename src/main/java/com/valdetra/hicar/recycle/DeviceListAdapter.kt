/*
 * Shows a list of DeviceInfo rows for SettingsAct and routes row actions back to that activity.
 * Each bind sets the name and the state labels from connState (0 for not connected, 1 for
 * connected). It also wires the disconnect and delete taps and reads the activity's delete-button
 * mode. Delete edits the list in place. notifyDataSetChanged(data) swaps in a whole new list on
 * the UI thread.
 */
package com.valdetra.hicar.recycle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.hicar.R
import com.valdetra.hicar.act.SettingsAct
import com.valdetra.hicar.model.DeviceInfo
import com.valdetra.media.companion.utils.HiLog

class DeviceListAdapter(private val deviceListAct: SettingsAct,
                        datas: MutableList<DeviceInfo>):
    RecyclerView.Adapter<DeviceListHolder>()  {

    /**
     * Only this adapter can reassign the list. It holds the caller's list reference, so removals
     * also change the list the activity passed in.
     */
    var datas: MutableList<DeviceInfo> = datas
        private set

    val TAG = "HiCar_Settings"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListHolder {
        return DeviceListHolder(
            LayoutInflater.from(deviceListAct).inflate(R.layout.item_device_list, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    override fun onBindViewHolder(holder: DeviceListHolder, position: Int) {
        val info: DeviceInfo = datas[position]

        HiLog.d(TAG, "onBindViewHolder lastConnectTime:" + info.lastConnectTime)
        holder.deviceName.text = info.deviceName
        // Any value other than 0 or 1 leaves both labels as the recycled holder last showed them.
        when (info.connState) {
            0 -> {      //未连接状态
                holder.stateName.text = "未连接"
                holder.connStateText.text = "连接"
            }

            1 -> {      //已连接状态
                holder.stateName.text = "已连接"
                holder.connStateText.text = "断开"
            }
        }

        // When the row is connected, a tap asks the activity to disconnect this deviceId and sets
        // connState to 0 locally. When it is not connected, the tap only rewrites the labels.
        holder.connStateText.setOnClickListener {
            when (info.connState) {
                0 -> {      //未连接状态
                    holder.stateName.text = "未连接"
                    holder.connStateText.text = "连接"
                }

                1 -> {      //已连接状态
                    holder.stateName.text = "已连接"
                    holder.connStateText.text = "断开"
                    deviceListAct.disConnectDevice(info.deviceId)
                    info.connState = 0
                    HiLog.d(TAG,"adapter disConnect")
                }
            }
        }

        // The action text is hidden while the device is not connected, so only connected rows can
        // be tapped to disconnect.
        if (info.connState == 0) {
            holder.connStateText.visibility = View.INVISIBLE
        } else {
            holder.connStateText.visibility = View.VISIBLE
        }

        /**
         * 删除某个设备
         */
        holder.ivdelete.setOnClickListener {
            // The row is removed first, at the position captured during this bind. A
            // still-connected device is disconnected before the activity deletes it.
            removeItemChanged(position)
            HiLog.d(TAG, "DeviceListAdapter connState" + info.connState)

            if(info.connState == 1) {
                deviceListAct.disConnectDevice(info.deviceId)
            }
            deviceListAct.deleteDevice(info.deviceId)
        }

        // The delete mode is read from the activity on every bind, so a full refresh applies a
        // mode change to all rows.
        if (deviceListAct.getDeleteBtnState()) {
            holder.deviceItemView.showDeleteBtn()
        } else {
            holder.deviceItemView.hideDeleteBtn()
        }
    }

    /**
     * 移除某个设备项
     */
    private fun removeItemChanged(position: Int) {
        datas.removeAt(position)
        // The full refresh that follows rebinds every row, so each listener captures its shifted
        // position.
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    /**
     * The new list is adopted by reference. The swap and the refresh run together on the UI
     * thread.
     */
    fun notifyDataSetChanged(data: MutableList<DeviceInfo>) {
        deviceListAct.runOnUiThread {
            datas = data
            notifyDataSetChanged()
        }
    }
}
