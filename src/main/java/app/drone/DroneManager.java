/*
 * Routes link traffic for several drones through one process-wide instance. Incoming packets are
 * keyed by drone id to a DroneSession, which is created on first data. Each session's outgoing
 * frames go back to the shared LinkService tagged with the same id. Decoded data and link events
 * end up in static LiveData holders, and only the selected drone's session records into the shared
 * data holders. A "drone" event changes the selection, and commands and parameters are forwarded
 * to the service.
 */
package app.drone;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import app.bluetooth.channel.Channel;
import app.bluetooth.protocol.Protocol;
import app.io.MappedLogWriter;
import app.link.LinkService;
import app.link.LinkServiceFactory;
import app.protocol.RegionList;
import app.protocol.StatusInfo;
import app.protocol.TrackPayload;
import app.protocol.ImuSnapshot;
import app.protocol.VersionInfo;
import app.update.model.Placement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DroneManager implements Protocol.Listener {
    /**
     * instance is declared before service because static fields initialize in order. That ordering
     * lets create receive the constructed manager rather than null.
     */
    public static final DroneManager instance = new DroneManager();
    private static LinkService service = LinkServiceFactory.Companion.create(instance);

    /**
     * LinkedHashMap keeps drones in first-seen order, which is the order published in droneIds.
     */
    private static final Map<Integer, DroneSession> drones =  new LinkedHashMap<>();
    private static final MutableLiveData<Integer> connectionState = new MutableLiveData<>();
    private static final MutableLiveData<String> typeState = new MutableLiveData<>();
    private static final MutableLiveData<Placement> locationState = new MutableLiveData<>();

    private static final MutableLiveData<String> pdtInfo = new MutableLiveData<>();
    private static final MutableLiveData<List<Integer>> droneIds = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> enabledState = new MutableLiveData<>();

    private static final MutableLiveData<ImuSnapshot> imuData = new MutableLiveData<>();
    private static final MutableLiveData<StatusInfo> pwmData = new MutableLiveData<>();
    private static final MutableLiveData<RegionList> apTypeData = new MutableLiveData<>();
    private static final MutableLiveData<TrackPayload> pidData = new MutableLiveData<>();
    private static final MutableLiveData<VersionInfo> verData = new MutableLiveData<>();
    /**
     * Starts at 0, so a drone with id 0 that sends data before any "drone" event is treated as
     * selected and records.
     */
    private static int selectedDrone;

    private DroneManager() {

    }

    /**
     * Every session writes into the manager's shared holders, but only the recording session does
     * so. The first drone ever seen becomes selected and recording, as does a drone that was
     * selected before it sent data.
     */
    private DroneSession createDrone(int drone) {
        DroneSession droneSession = new DroneSession(new DroneManager.WriterCallback(drone));
        droneSession.setImuData(imuData);
        droneSession.setPwmData(pwmData);
        droneSession.setApTypeData(apTypeData);
        droneSession.setPidData(pidData);
        droneSession.setVerData(verData);

        if (drones.isEmpty() || drone == selectedDrone) {
            droneSession.setRecording(true);
            selectedDrone = drone;
        }
        drones.put(drone, droneSession);
        publishDroneIds();
        return droneSession;
    }

    // Default-argument form: the device falls back to "" when bit 2 of the mask is set
    public static void sendCommand(DroneManager droneManager, Context context, String type, String device, int mask, Object unused) {
        // Bit value 4 decides the fallback. For example, mask 6 (binary 110) replaces device, and
        // mask 3 leaves it as passed.
        if ((mask & 4) != 0) {
            device = "";
        }
        droneManager.sendCommand(context, type, device);
    }

    /**
     * Builds a new list from the keys, so observers never hold the live key set. postValue
     * delivers it to observers later on the main thread.
     */
    private void publishDroneIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int key : drones.keySet()) {
            ids.add(key);
        }
        droneIds.postValue(ids);
    }

    @Override
    public void onPacket(int drone, byte[] data) {
        DroneSession session = drones.get(drone);
        if (session != null) {
            session.writeBytes(data);
        } else {
            createDrone(drone).writeBytes(data);
        }
    }

    @Override
    public void onEvent(String name, Object value) {
        switch (name) {
            case "connection":
                connectionState.postValue((Integer) value);
                return;
            case "location":
                locationState.postValue((Placement) value);
                return;
            case "type":
                typeState.postValue((String) value);
                return;
            // Moves recording from the old selection to the new one. The new id may have no
            // session yet; getSelectedDrone then returns null until that drone sends data, and its
            // session records from its creation.
            case "drone":
                int drone = (Integer) value;
                if (selectedDrone != drone) {
                    DroneSession current = drones.get(selectedDrone);
                    if (current != null) {
                        current.setRecording(false);
                    }
                    current = drones.get(drone);
                    if (current != null) {
                        current.setRecording(true);
                    }
                    selectedDrone = drone;
                }
                return;
            case "id":
            // "id" and "pdt" share one holder and one log line.
            case "pdt":
                pdtInfo.postValue((String) value);
                MappedLogWriter.write("pdtinfo: " + value);
                return;
        }
    }

    public final DroneSession getSelectedDrone() {
        return drones.get(selectedDrone);
    }

    public final MutableLiveData<Integer> getConnectionState() {
        return connectionState;
    }

    public final MutableLiveData<String> getTypeState() {
        return typeState;
    }

    public final MutableLiveData<Boolean> getEnabledState() {
        return enabledState;
    }

    public final MutableLiveData<VersionInfo> getVerData() {
        return verData;
    }

    public final void sendCommand(Context context, String type, String device) {
        service.connect(context, type, device);
    }

    public final void sendParam(String type, String param) {
        service.setParam(type, param);
        // Setting "type" also updates typeState locally without waiting for the service.
        if (type.equals("type")) {
            typeState.postValue(param);
        }
    }

    /**
     * Tags each outgoing frame from a session with that session's drone id before handing it to
     * the shared service.
     */
    private static final class WriterCallback implements Channel.DataSink {
        private final int droneId;

        public WriterCallback(int drone) {
            this.droneId = drone;
        }

        @Override // app.bluetooth.channel.Channel.DataSink
        public void send(byte[] data) {
            DroneManager.getService(DroneManager.instance).onFrame(this.droneId, data);
        }
    }

    public static final LinkService getService(DroneManager droneManager) {
        return service;
    }
}
