/*
 * Holds the views of one item_device_list row: the item view, the name, the state text, the action
 * text and the delete icon. The adapter binds into these views directly, and findViewById runs
 * only once, when the holder is created.
 */
package com.valdetra.hicar.recycle

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.hicar.R
import com.valdetra.hicar.view.DeviceItemView

class DeviceListHolder(view: View) : RecyclerView.ViewHolder(view) {

    val deviceItemView: DeviceItemView = view.findViewById(R.id.deviceItemView)
    val deviceName: TextView = view.findViewById(R.id.deviceName)
    val stateName: TextView = view.findViewById(R.id.stateName)
    val connStateText: TextView = view.findViewById(R.id.connState)
    val ivdelete: ImageView = view.findViewById(R.id.ivdelete)
}
