/*
 * List adapter that shows each Bluetooth device as one text row built from its name and address,
 * starting from an empty list.
 */
package com.ixdenix.ags.view.widget

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixdenix.api.widget.BaseListAdapter
import com.ixdenix.fmtool.R

class BluetoothDeviceAdapter(private val context: Context) :
    BaseListAdapter<BluetoothDevice, BluetoothDeviceAdapter.ViewHolder>(context, R.layout.item_bt_device, emptyList()) {

    override fun bindView(data: BluetoothDevice, position: Int, vh: ViewHolder) {
        // A device without a name shows the literal text "null"; the name is trimmed before being
        // formatted with the address.
        val name = data.name ?: "null"
        vh.title.text = context.getString(R.string.bt_name, name.trim(), data.address)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return ViewHolder(view)
    }

    class ViewHolder(view: View) {
        val title = view.findViewById<View>(R.id.title) as TextView
    }

}
