/*
 * Lists saved devices in a RecyclerView with their connection state, a disconnect action and a
 * delete action. Each row is bound from the mutable list and reads the settings screen's HiCar
 * service and delete-button flag. Removals and list replacements trigger a full rebind.
 */
package com.valdetra.hicar.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.hicar.R
import com.valdetra.hicar.act.SettingsAct
import com.valdetra.hicar.bean.DeviceInfo
import com.valdetra.hicar.holder.DeviceListHolder

import org.litepal.LitePal

class DeviceListAdapter(
    private val deviceListAct: SettingsAct,
    private var datas: MutableList<DeviceInfo>
) : RecyclerView.Adapter<DeviceListHolder>() {

    val TAG = "HiCar_Settings"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListHolder {
        return DeviceListHolder(
            LayoutInflater.from(deviceListAct)
                .inflate(R.layout.item_device_list, parent, false)
        )
    }

    override fun getItemCount(): Int = datas.size

    /**
     * Label text is set only for connState 0 or 1. Any other value leaves the text that the
     * recycled holder last showed.
     */
    override fun onBindViewHolder(holder: DeviceListHolder, position: Int) {
        val device = datas[position]
        holder.deviceName.text = device.deviceName
        when (device.connState) {
            0 -> {
                holder.stateName.text = "未连接"
                holder.connStateText.text = "连接"
            }
            1 -> {
                holder.stateName.text = "已连接"
                holder.connStateText.text ="断开"
            }
        }
        holder.connStateText.setOnClickListener{
               when (device.connState) {
                0 -> {
                        holder.stateName.text = "未连接"
                        holder.connStateText.text = "连接"

                }
                1 -> {
                        holder.stateName.text = "已连接"
                        holder.connStateText.text = "断开"
                        // Only a connected row (state 1) calls the service. A result code of 0
                        // moves the device to state 0, and any other code keeps it at 1. The
                        // labels reflect the new state on the row's next bind.
                        val code =
                            deviceListAct.getHiCarService().disConnectDevice(device.deviceId)
                        device.connState = if (code == 0) 0 else 1
                        Log.d(TAG, "disConnect code:$code")

                }
            }
        }
        holder.connStateText.visibility = if (device.connState == 0) View.INVISIBLE else View.VISIBLE  //操纵未连接时，"断开" 应是不可见状态
        holder.ivdelete.setOnClickListener {
            // The row is removed at its bind-time position. Then the service and LitePal delete
            // every record whose deviceId matches. A device that was still connected is
            // disconnected afterwards.
            removeItemChanged(position)
            deviceListAct.getHiCarService().deleteDevice(device.deviceId)
            LitePal.deleteAll(DeviceInfo::class.java, *arrayOf("deviceId = ?", device.deviceId))
            if (device.connState == 1) {
                deviceListAct.getHiCarService().disConnectDevice(device.deviceId)
            }
        }

        if (deviceListAct.DeleteBtnState) {
            holder.deviceItemView.showDeleteBtn()
        } else {
            holder.deviceItemView.hideDeleteBtn()
        }
    }

    private fun removeItemChanged(position: Int) {
        datas.removeAt(position)
        notifyItemRemoved(position)
        // The full refresh rebinds the remaining rows so their listeners capture shifted
        // positions. For example, after removing row 1 of 3, the old row 2 rebinds as position 1.
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, so edits made through it change the rows without notifying the
     * adapter.
     */
    fun getDatas(): MutableList<DeviceInfo> = datas

    /**
     * The swap and the refresh run together on the UI thread. The given list is held directly from
     * then on.
     */
    fun notifyDataSetChanged(data: MutableList<DeviceInfo>) {
        deviceListAct.runOnUiThread {
            this.datas = data
            notifyDataSetChanged()
        }
    }

}
