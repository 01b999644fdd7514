/*
 * Wraps a DeviceSession decoder for one drone. Raw bytes go in through writeBytes, and decoded
 * objects come back through the Callback methods. onData keeps per-drone state (model, serial,
 * sortie count and a two-value state flag) and logs version and sortie changes, while onIdle
 * resets part of that state. DroneManager injects the shared holders through the setters; they
 * must be set before data arrives while recording, because the recording branch posts to them
 * directly. Outgoing commands go through the same DeviceSession.
 */
package app.drone;

import androidx.lifecycle.MutableLiveData;

import app.bluetooth.channel.Channel;
import app.io.MappedLogWriter;
import app.protocol.Callback;
import app.protocol.Counter;
import app.protocol.DeviceSession;
import app.protocol.ImuSnapshot;
import app.protocol.Observable;
import app.protocol.RegionList;
import app.protocol.StatusCode;
import app.protocol.StatusInfo;
import app.protocol.StatusUpdate;
import app.protocol.TrackPayload;
import app.protocol.VersionInfo;

/**
 * Per-drone state. Decoded data arrives through onData, where it is logged and tracked, and it
 * is forwarded to the shared holders only while this session is recording.
 */
public final class DroneSession extends Observable implements Callback {
    private final DeviceSession packetWriter;

    private String model = "";
    private String serial = "";
    private int linkId;
    /**
     * False after creation and after onIdle, until the next decoded object. It drives the single
     * enabled=true post.
     */
    private boolean hasData;
    private boolean recording;
    private int mode;
    /**
     * Last logged sortie count, starting at 0. A log line is written only when the count changes.
     */
    private int sortieId;
    /**
     * 0 until the first VersionInfo after creation or onIdle, then 1. While it is 0, every IMU
     * sample repeats the settings command sequence.
     */
    private int state;
    private final MutableLiveData<ImuSnapshot> imuSamples = new MutableLiveData<>();
    private final MutableLiveData<StatusCode> statusSamples = new MutableLiveData<>();
    public MutableLiveData<ImuSnapshot> imuData;
    public MutableLiveData<StatusInfo> pwmData;
    public MutableLiveData<RegionList> apTypeData;
    public MutableLiveData<TrackPayload> pidData;
    public MutableLiveData<VersionInfo> verData;

    public DroneSession(Channel.DataSink writer) {
        // The decoder reports back to this session as its callback and sends outgoing frames
        // through writer.
        packetWriter = new DeviceSession(0, this, writer);
    }

    @Override // app.protocol.Callback
    public void onIdle() {
        hasData = false;
        // Only the recording session speaks for the shared enabled flag.
        if (recording) {
            DroneManager.instance.getEnabledState().postValue(false);
        }
        state = 0;
    }

    @Override // app.protocol.Callback
    public void onDone(boolean succeeded) {
        dispatchState(succeeded);
    }

    @Override // app.protocol.Callback
    public void onPayload(Object data) {
    }

    @Override // app.protocol.Callback
    public void onData(Object data) {
        boolean isImu = data instanceof ImuSnapshot;
        if (isImu) {
            // This runs for every IMU sample until a VersionInfo moves state to 1, not just the
            // first one.
            if (state == 0) {
                packetWriter.requestSettings();
                packetWriter.startRecording();
                packetWriter.setRate(mode);
                packetWriter.stopRecording();
            }
            imuSamples.postValue((ImuSnapshot) data);
        } else if (data instanceof StatusCode) {
            statusSamples.postValue((StatusCode) data);
        } else if (data instanceof VersionInfo) {
            VersionInfo version = (VersionInfo) data;
            String name = version.name;
            // A null name is stored as "", so model is never null when passed to sendWifi.
            if (name == null) {
                name = "";
            }
            model = name;
            serial = version.serial;
            if (state == 0) {
                state = 1;
            }

            MappedLogWriter.write("[FC-" + serial + "] " + data);
        } else if (data instanceof StatusUpdate) {
            if (sortieId != ((StatusUpdate) data).count) {
                sortieId = ((StatusUpdate) data).count;
                MappedLogWriter.write("[FC-" + serial + "] " + "sortie: " + ((StatusUpdate) data).count);
            }
        } else if (data instanceof Counter) {
            if (linkId != ((Counter) data).value) {
                packetWriter.setVolume(linkId);
            }
        }

        if (recording) {
            if (isImu) {
                imuData.postValue((ImuSnapshot) data);
            } else if (data instanceof StatusInfo) {
                pwmData.postValue((StatusInfo) data);
            } else if (data instanceof TrackPayload) {
                pidData.postValue((TrackPayload) data);
            } else if (data instanceof RegionList) {
                apTypeData.postValue((RegionList) data);
            } else if (data instanceof VersionInfo) {
                verData.postValue((VersionInfo) data);
            }
            // Enabled turns true only when the first data after onIdle arrives while recording.
            // hasData is set either way, so selecting this drone later does not raise it.
            if (!hasData) {
                DroneManager.instance.getEnabledState().postValue(true);
            }
        }

        // hasData is set after the recording check, so that check sees the value from before this
        // object.
        hasData = true;
        // Observable subscribers receive every decoded object, whether or not this session is
        // recording.
        dispatchData(data);

    }

    @Override // app.protocol.Observable
    public DeviceSession getTransport() {
        return packetWriter;
    }

    public final void sendName(String id) {
        packetWriter.sendWifi(model, id);
    }

    public final void writeBytes(byte[] data) {
        // Decoded results from these bytes come back through the Callback methods.
        packetWriter.process(data);
    }

    public final void resetWriter() {
        packetWriter.startRecording();
    }

    public final void setRecording(boolean flag) {
        // Only later data is affected; nothing already posted is sent again.
        recording = flag;
    }

    public final void setApTypeData(MutableLiveData<RegionList> data) {
        apTypeData = data;
    }

    public final void setImuData(MutableLiveData<ImuSnapshot> data) {
        imuData = data;
    }

    public final void setPidData(MutableLiveData<TrackPayload> data) {
        pidData = data;
    }

    public final void setPwmData(MutableLiveData<StatusInfo> data) {
        pwmData = data;
    }

    public final void setVerData(MutableLiveData<VersionInfo> data) {
        verData = data;
    }

    public final void setMode(int mode) {
        packetWriter.sendMode(mode);
    }
}
