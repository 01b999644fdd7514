/*
 * The single entry point for opening the drone link and passing parameters and frames to its
 * protocol.
 */
package app.link;

import android.content.Context;

/**
 * The drone link as DroneManager uses it: one channel at a time, with its frame protocol.
 */
public interface LinkService {

    /**
     * type "bt" opens a Bluetooth SPP channel to the device address; "usb" opens USB serial and
     * ignores the device.
     */
    void connect(Context context, String type, String device);

    /**
     * In ChannelLinkService, setParam and onFrame are dropped until connect has run.
     */
    void setParam(String key, String value);

    void onFrame(int drone, byte[] data);
}
