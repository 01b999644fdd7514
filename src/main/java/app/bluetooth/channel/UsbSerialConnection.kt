package app.bluetooth.channel

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import com.ixdenix.api.usbserial.driver.UsbSerialPort
import com.ixdenix.api.usbserial.driver.UsbSerialProber
import java.io.IOException

/**
 * USB serial connection.
 */
class UsbSerialConnection(private val context: Context, listener: Channel.StateListener) : Channel(listener), Runnable {
    private var port: UsbSerialPort? = null
    private var running = false

    /**
     * openDevice() is retried both when a permission is granted and when a device is attached.
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(applicationContext: Context?, intent: Intent?) {
            when (intent?.action) {
                "app.usbserial.USB_PERMISSION" ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) openDevice()
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> openDevice()
            }
        }
    }

    private fun openDevice() {
        // A port that is open already keeps its connection and reader.
        if (port != null) return
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (drivers.isEmpty()) return
        // Only the first driver found, and below only its first port, is used.
        val driver = drivers[0]
        // Without permission this asks for it and returns; a granting permission broadcast reaches
        // the receiver, which calls openDevice() again.
        if (!manager.hasPermission(driver.device)) {
            manager.requestPermission(driver.device, PendingIntent.getBroadcast(context, 0, Intent("app.usbserial.USB_PERMISSION"), 0))
            return
        }
        try {
            val connection = manager.openDevice(driver.device)
            port = driver.ports[0]
            port?.let {
                it.open(connection)
                // 115200 baud, 8 data bits, 1 stop bit, no parity
                it.setParameters(115200, 8, 1, 0)
                // Reading runs on its own thread, with this object as the Runnable.
                Thread(this).start()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            port = null
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("app.usbserial.USB_PERMISSION")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        context.registerReceiver(receiver, filter)
    }

    override fun close() {
        // The reader thread sees this only after its current read returns, which takes at most the
        // 2000 ms read timeout.
        running = false
        context.unregisterReceiver(receiver)
        try {
            port?.close()
        } catch (e: IOException) {
            port = null
        }
    }

    override fun open() {
        registerReceiver()
        openDevice()
    }

    override fun write(data: ByteArray) {
        try {
            // The write waits at most 2000 ms; after an IOException the port is dropped, so later
            // writes do nothing.
            port?.write(data, 2000)
        } catch (e: IOException) {
            port = null
        }
    }

    override fun run() {
        try {
            running = true
            val buffer = ByteArray(1024)
            listener?.onConnectionChanged(true)
            while (running) {
                // A null port throws here, and the catch below ends the thread.
                val bytes = port?.read(buffer, 2000)!!
                if (bytes > 0) {
                    // The buffer is reused on every read, so only the bytes just read are copied;
                    // a 5-byte read gives a 5-byte array.
                    val data = ByteArray(bytes)
                    System.arraycopy(buffer, 0, data, 0, bytes)
                    applyFilters(data)
                }
            }
            port?.close()
            listener?.onConnectionChanged(false)
        } catch (e: Exception) {
            e.printStackTrace()
            // The device is gone or failed: a later attach opens it anew.
            port = null
            listener?.onConnectionChanged(false)
        }
    }
}
