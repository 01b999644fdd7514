/*
 * Passes every incoming chunk unchanged to the listener as packet type 0 and returns null, ending
 * the filter chain; outgoing frames go straight to the sink, and properties are ignored.
 */
package app.bluetooth.protocol;

import app.bluetooth.channel.Channel;

public class PacketForwarder implements Protocol {

    private Channel.DataSink sink;
    private Listener listener;

    public PacketForwarder(Channel.DataSink sink, Protocol.Listener listener) {
        this.sink = sink;
        this.listener = listener;
    }

    @Override
    public byte[] process(byte[] data) {
        listener.onPacket(0, data);
        return null;
    }

    @Override
    public void onProperty(String key, String value) {

    }

    @Override
    public void onFrame(int type, byte[] data) {
        sink.send(data);
    }
}
