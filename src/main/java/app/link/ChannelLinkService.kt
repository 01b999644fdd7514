/*
 * connect closes any current channel, builds the new channel with a StateReporter, wraps the
 * channel's write in a DataSink for the protocol, and opens it. setParam and onFrame go to
 * whichever protocol the latest connect made. The channel's state reaches the listener only
 * through StateReporter, which ignores channels that are no longer current.
 */
package app.link

import android.content.Context
import app.bluetooth.channel.BluetoothChannel
import app.bluetooth.channel.Channel
import app.bluetooth.channel.UsbSerialConnection
import app.bluetooth.protocol.FrameParser
import app.bluetooth.protocol.PacketForwarder
import app.bluetooth.protocol.Protocol

/**
 * Joins a channel to its frame protocol: Bluetooth with FrameParser, USB serial with
 * PacketForwarder. The channel's state goes to the listener as "connection": 1 while opening,
 * 2 once open, 0 when closed.
 */
class ChannelLinkService(private val listener: Protocol.Listener) : LinkService {
    /**
     * Volatile, so a state callback on another thread reads the channel and protocol that the
     * latest connect stored.
     */
    @Volatile
    private var channel: Channel? = null
    @Volatile
    private var protocol: Protocol? = null

    override fun connect(context: Context, type: String, device: String) {
        // The old channel is closed before the new one is built.
        channel?.close()
        val state = StateReporter()
        val ch: Channel
        val p: Protocol
        if (type == "usb") {
            ch = UsbSerialConnection(context, state)
            p = PacketForwarder(Channel.DataSink(ch::write), listener)
        } else {
            ch = BluetoothChannel(device, state)
            p = FrameParser(Channel.DataSink(ch::write), listener)
        }
        // The reporter learns its channel before open, so the identity check in
        // onConnectionChanged matches from the first report.
        state.channel = ch
        ch.addFilter(p)
        // Both fields are stored before open, so a report raised during open already counts as
        // current, and setParam reaches the new protocol.
        channel = ch
        protocol = p
        // 1 goes out before open, so the listener sees the opening state before any 2 or 0 the
        // channel reports.
        listener.onEvent("connection", 1)
        ch.open()
    }

    override fun setParam(key: String, value: String) {
        // Before any connect protocol is null and the call does nothing; onFrame behaves the same.
        protocol?.onProperty(key, value)
    }

    override fun onFrame(drone: Int, data: ByteArray) {
        protocol?.onFrame(drone, data)
    }

    /**
     * An inner class, so it compares against the outer channel field and reaches the outer
     * protocol.
     */
    private inner class StateReporter : Channel.StateListener {
        var channel: Channel? = null

        override fun onConnectionChanged(isOpen: Boolean) {
            // A channel that a later connect replaced reports nothing.
            if (channel !== this@ChannelLinkService.channel) return
            listener.onEvent("connection", if (isOpen) 2 else 0)
            // The base station answers with its stick mode (frame 22).
            if (isOpen) (protocol as? FrameParser)?.requestInfo()
        }
    }
}
