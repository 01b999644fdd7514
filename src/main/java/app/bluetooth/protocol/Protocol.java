/*
 * Channel filter that also takes settings and outgoing frames, reporting received packets and
 * named events to a Listener.
 */
package app.bluetooth.protocol;

import app.bluetooth.channel.Channel;

public interface Protocol extends Channel.Filter {

    void onProperty(String key, String value);

    void onFrame(int type, byte[] data);

    interface Listener {

        void onPacket(int type, byte[] data);
        void onEvent(String name, Object value);
    }
}
