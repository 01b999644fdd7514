/*
 * Runs a command session with a device: outgoing commands are encoded by FrameCodec and written to
 * the DataSink, and incoming bytes go through process into the codec, which reports decoded
 * commands back through onCommand. Each multi-step exchange follows the same pattern. A step is
 * sent and a delayed handler message is armed as its timeout; the matching acknowledgement cancels
 * that message and triggers the next step; if the timeout fires first, the same step is resent.
 * The exchanges are a 128-byte chunk upload, a queue of acknowledged frames with a retry limit,
 * waypoint and segment lists, and chunked track and relay downloads. Handler callbacks run on the
 * main looper and share every field with onCommand.
 */
package app.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.bluetooth.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class DeviceSession implements Channel.Filter, CommandFactory.Listener {
    /**
     * Upload blocks from loadChunks, each exactly 128 bytes; list index n is sent on the wire as n
     * + 1, and stop clears the list.
     */
    private final ArrayList<byte[]> chunks = new ArrayList<>(8192);
    /**
     * Timer messages used as timeouts: 100 ping, 101 waypoint, 102 length request, 103 chunk, 104
     * end request, 105 queued frame, 106 track status, 110 level, 111 segment header, 1000 idle.
     */
    private final SafeHandler handler;
    /**
     * May be null; send then drops every command without reporting it.
     */
    private final Channel.DataSink transport;
    private final FrameCodec codec;
    /**
     * FIFO of frames that need an acknowledgement; only the head is on the wire, and later frames
     * wait until it is acknowledged or the queue is dropped.
     */
    private final ArrayList<PendingFrame> pendingFrames;
    protected final Callback callback;

    /**
     * Timeouts counted for the current head frame; reset whenever a new head is sent.
     */
    private int retryCount = 0;

    /**
     * Set by stop and cleared by loadChunks; upload and segment acknowledgements and their timers
     * do nothing while it is set.
     */
    private boolean closed = false;
    private boolean suspended = false;
    protected boolean busy = false;

    private byte protocolVersion = 1;
    private boolean sessionId = false;
    /**
     * Next chunk address expected from the relay download; it is also reported in each ping.
     */
    private int frameIndex = 0;
    /**
     * Command type of the current upload, taken from loadChunks and reused for every upload
     * command.
     */
    private byte commandType = 0;
    /**
     * Time of the last ping, used to allow at most one ping per 800 ms.
     */
    private long lastSendTime = 0;

    /**
     * Counts uptime reports and selects which command answers each one; it cycles from 1 to 8.
     */
    private int attempts = 0;

    /**
     * Highest chunk count the device has confirmed; it is also the index a 103 timeout resends.
     */
    private int lastRequested = 0;
    /**
     * Stays empty until version info arrives; track headers are ignored until then.
     */
    private String deviceName = "";
    /**
     * Track download state: the header being filled, its decoder, the next chunk index expected (0
     * when idle) and the throttle time for status messages.
     */
    private TrackHeader currentTrack = null;
    private PacketParser trackDecoder = null;
    private int trackIndex = 0;
    private long lastTrackSendTime = 0;

    private Relay listener;
    private List<FrameCodec.Waypoint> points;
    private int pointIndex;
    private List<TrackSegment> segments;
    private int sentCount;
    private int segmentIndex;
    private int segmentOffset;

    /**
     * codecMode is passed only to the FrameCodec; the idle watchdog starts running as soon as the
     * session is built.
     */
    public DeviceSession(int codecMode, Callback callback, Channel.DataSink transport) {
        this.handler = new SafeHandler(this);
        this.pendingFrames = new ArrayList<>(64);
        this.callback = callback;
        this.transport = transport;
        this.codec = new FrameCodec(codecMode);
        // Idle watchdog: message 1000 fires after 5 s with no onCommand. onCommand pushes it back,
        // and the handler re-arms it, so onIdle repeats every 5 s while the link is silent.
        this.handler.sendEmptyMessageDelayed(1000, 5000L);
    }

    public void requestDeviceInfo() {
        this.send(this.codec.buildSettingCommand((byte) 31, 0));
    }

    public void requestSettings() {
        this.send(CommandFactory.initSequence());
    }

    public void startRecording() {
        this.send(this.codec.buildSettingCommand((byte) 35, 0));
    }

    public void stopRecording() {
        this.send(this.codec.buildSettingCommand((byte) 48, 0));
    }

    /**
     * Commands go out immediately with no queuing; any retry is the caller's job through a handler
     * timeout.
     */
    protected void send(byte[] data) {
        if(this.transport != null) {
            this.transport.send(data);
        }

    }

    public void setVolume(int volume) {
        this.send(this.codec.buildIntCommand((byte) 60, volume));
    }

    /**
     * Maps rates 1 to 4 onto setting codes 7, 8, 9 and 15; any other value sends code 3, so
     * setRate(0) sends code 3.
     */
    public void setRate(int rate) {
        int code = 3;
        switch(rate) {
            case 1:
                code = 7;
                break;
            case 2:
                code = 8;
                break;
            case 3:
                code = 9;
                break;
            case 4:
                code = 15;
                break;
            default:
        }
        this.send(this.codec.buildSettingCommand((byte) code, 0));
    }

    /**
     * An out-of-range index sends nothing and arms no timeout. Otherwise the block goes out as
     * index + 1, so chunk 0 is numbered 1, and message 103 resends chunks[lastRequested] after 1 s
     * unless an ack arrives first.
     */
    protected void sendChunk(int index) {
        if(this.chunks.size() > index) {
            this.send(this.codec.buildDataCommand(this.commandType, (short)(index + 1), this.chunks.get(index)));
            Log.d("VKProtocol", "send msg: " + index);
            this.handler.sendEmptyMessageDelayed(103, 1000L);
        }

    }

    public void requestStart() {
        this.send(this.codec.buildSettingCommand((byte) 33, 0));
    }

    public void requestStop() {
        this.send(this.codec.buildSettingCommand((byte) 30, 0));
    }

    /**
     * Throttled: after a ping at t=500, a call at t=1000 is skipped because 1000 is not greater
     * than 1300. Each ping that is sent replaces the pending 100 timer with a new one 2 s later.
     */
    private void sendPing() {
        long now = System.currentTimeMillis();
        if(now > this.lastSendTime + 800L) {
            this.lastSendTime = now;
            this.handler.removeMessages(100);
            this.send(this.codec.buildToggleCommand((byte) 150, this.sessionId, this.frameIndex));
            this.handler.sendEmptyMessageDelayed(100, 2000L);
        }

    }

    /**
     * Only a frame added to an empty queue is sent at once; a frame added behind others waits for
     * message 4 to promote it.
     */
    private void enqueueFrame(int opcode, byte[] payload) {
        PendingFrame frame = new PendingFrame(opcode, payload);
        boolean wasEmpty = this.pendingFrames.isEmpty();
        this.pendingFrames.add(frame);
        if(wasEmpty) {
            this.retryCount = 0;
            this.sendNextFrame();
        }

    }

    /**
     * Each acknowledged block moves 128 cells forward. A segment of 300 cells is sent at offsets
     * 0, 128 and 256; at 384 the next segment starts at offset 0. sentCount keeps counting across
     * segments. After the last segment, onDone(true) is called and no further header is sent.
     */
    private void advanceSegment() {
        this.segmentOffset += 128;
        ++this.sentCount;
        TrackSegment segment = this.segments.get(this.segmentIndex);
        boolean finished;
        if(this.segmentOffset >= segment.cells.length) {
            ++this.segmentIndex;
            if(this.segmentIndex >= this.segments.size()) {
                this.callback.onDone(true);
                finished = true;
            } else {
                this.segmentOffset = 0;
                finished = false;
            }
        } else {
            finished = false;
        }

        if(!finished) {
            this.sendSegmentHeader();
        }

    }

    /**
     * Splits the stream into 128-byte blocks and counts only the real bytes. A 300-byte stream
     * gives 3 blocks and idx 300, and the last block holds 44 data bytes followed by 84 bytes of
     * 0xFF. An empty stream sends nothing and calls no callback. An IOException reports
     * onDone(false) and leaves the blocks read so far in the list.
     */
    public void loadChunks(int cmd, InputStream stream) {
        this.closed = false;

        try {
            this.chunks.clear();
            int idx = 0;

            while(true) {
                // A fresh array is needed on each pass because the list keeps a reference to every
                // block.
                byte[] block = new byte[128];
                int read = stream.read(block);
                if(read <= 0) {
                    break;
                }
                // A stream may return fewer bytes before its end: fill the block up first.
                int more;
                while(read < 128 && (more = stream.read(block, read, 128 - read)) > 0) {
                    read += more;
                }

                idx += read;

                // pad the last, short block with 0xFF
                for(int i = read; i < 128; ++i) {
                    block[i] = -1;
                }

                this.chunks.add(block);
            }

            // The upload starts by announcing the total byte length, not the block count.
            if(idx > 0) {
                commandType = (byte) cmd;
                requestChunk(idx);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onDone(false);
        }
    }

    private void handlePointRecord(FrameCodec.Request record) {
        byte[] payload = this.codec.buildRequest(record);
        // The queue key puts messageType in the upper 16 bits and the low 16 bits of sequence
        // below it, so type 0x1E with sequence 5 gives 0x1E0005. This matches the key that
        // onCommand builds from a setting's code and value.
        int high = record.messageType << 16;
        int low = record.sequence;
        this.enqueueFrame(high | (low & 0xFFFF), payload);
    }

    /**
     * Uses the same 800 ms throttle as sendPing and reports the next chunk wanted. With trackIndex
     * 0 the track is finished, so no 106 retry is armed.
     */
    private void sendTrackStatus() {
        long now = System.currentTimeMillis();
        if (now > lastTrackSendTime + 800) {
            lastTrackSendTime = now;
            handler.removeMessages(106);
            send(codec.buildOptionCommand((byte) -101, trackIndex));
            if (trackIndex > 0) {
                handler.sendEmptyMessageDelayed(106, 2000);
            }
        }
    }

    /**
     * An address equal to trackIndex is consumed. An address below it is a repeat and is ignored.
     * An address above it is a gap: with trackIndex 3 and address 5, the status is resent to ask
     * for chunk 3 again. The final chunk, where address is not below length, delivers the track
     * and sends one status with index 0.
     */
    private void handleTrackChunk(FrameCodec.DataBlock ack) {
        int idx = ack.address;
        if (trackIndex == idx) {
            handler.removeMessages(106);
            // Only the expected chunk's items are decoded and appended, so a resent chunk adds none.
            List<Packet> items = trackDecoder.feed(ack.payload, 0, ack.payload.length);
            currentTrack.packets.addAll(items);
            if (idx < currentTrack.length) {
                trackIndex = idx + 1;
                handler.sendEmptyMessageDelayed(106, 2000);
                return;
            } else {
                Log.d("jdoe", "mcu track done. " + currentTrack.packets.size());
                callback.onData(currentTrack);
                trackIndex = 0;
            }
        } else if (trackIndex >= idx) {
            return;
        }
        sendTrackStatus();
    }

    /**
     * Runs only while a relay listener exists. The expected address is stored and advances
     * frameIndex to address + 1; an address at or beyond length ends the transfer with flush
     * instead. A higher address triggers a ping asking for frameIndex, and a lower address is
     * ignored.
     */
    private void handleChunkAck(FrameCodec.DataBlock ack) {
        if (listener != null) {
            if (frameIndex == ack.address) {
                handler.removeMessages(100);
                listener.chunks.chunks.add(ack.payload);
                int index = ack.address;
                if (index >= ack.length) {
                    listener.flush();
                } else {
                    callback.onData(new Coordinate(index, ack.length));
                    index = ack.address;
                    if (index < ack.length && ack.length != 0) {
                        frameIndex = index + 1;
                        handler.sendEmptyMessageDelayed(100, 2000L);
                    }
                }
            } else if (frameIndex < ack.address) {
                sendPing();
            }
        }
    }

    public void sendMode(int mode) {
        send(codec.buildTimeCommand(mode));
    }

    /**
     * limit is the total cell count of all segments, and runs takes cols from the last segment, or
     * 5 if there are none. Segments of 300 and 200 cells give a limit of 500. The command repeats
     * every 2 s until setting 42 arrives.
     */
    private void sendLevel() {
        int limit  = 0;
        int runs = 5;
        for (TrackSegment s : segments) {
            limit += s.cells.length;
            runs = s.cols;
        }
        send(codec.buildLevelCommand(runs, 1.0f, limit));
        handler.sendEmptyMessageDelayed(110, 2000);
    }

    /**
     * Sends the block at segmentOffset of the current segment; the 111 timer resends the same
     * block because only advanceSegment moves the offset.
     */
    private void sendSegmentHeader() {
        TrackSegment segment = this.segments.get(this.segmentIndex);
        this.send(this.codec.buildArrayCommand(segment.rows + 1, this.sentCount, segment.cells, this.segmentOffset));
        this.handler.sendEmptyMessageDelayed(111, 2000L);
    }

    /**
     * Writes a 1-based position and the list size into the waypoint before encoding it, so the
     * third of five points goes out as 3 of 5.
     */
    private void sendPoint() {
        FrameCodec.Waypoint frame = points.get(pointIndex);
        frame.index = (short) (pointIndex + 1);
        frame.count = (short) points.size();
        send(codec.buildWaypointCommand(frame));
        handler.sendEmptyMessageDelayed(101, 2000L);
    }

    /**
     * Caller must make sure the queue is not empty; the head stays queued until message 4 or the
     * retry limit removes it.
     */
    private void sendNextFrame() {
        this.send(this.pendingFrames.get(0).payload);
        this.handler.sendEmptyMessageDelayed(105, 1000L);
    }

    /**
     * Sent once every chunk is confirmed; it repeats every 1 s until setting -54 arrives.
     */
    private void requestResend() {
        this.send(this.codec.buildEmptyCommand(this.commandType));
        this.handler.sendEmptyMessageDelayed(104, 1000L);
    }

    /**
     * The length travels in arg1 so that a 102 timeout can resend the same value; setting -56
     * answers it.
     */
    private void requestChunk(int length) {
        send(codec.buildValueCommand(commandType, length));
        handler.sendMessageDelayed(handler.obtainMessage(102, length, 0), 1000L);
    }

    /**
     * Decoded commands come back through onCommand and onPayload; nothing is passed on down the
     * channel because null is returned.
     */
    @Override
    public byte[] process(byte[] data) {
        this.codec.feed(data, this);
        return null;
    }

    /**
     * Every decoded command, of any kind, pushes the idle watchdog back by 5 s.
     */
    @Override
    public void onCommand(byte opcode, Object arg) {
        handler.removeMessages(1000);
        handler.sendEmptyMessageDelayed(1000, 5000);
        switch (opcode) {
            case (byte) 0x96:
                if (suspended) {
                    handler.removeMessages(100);
                } else {
                    handleChunkAck((FrameCodec.DataBlock) arg);
                }
                break;
            // Settings carry both the acknowledgements for queued frames and the replies that
            // drive the upload, waypoint and segment flows.
            case 0x15:
                FrameCodec.Setting e = (FrameCodec.Setting) arg;
                if (e.code == 0x0D || e.code == 0x17 ||
                        e.code == 0x21 || e.code == 0x1E || e.code == 0x1F || e.code == 0x29) {
                    // match the ack against the frame waiting at the head of the queue
                    if (!pendingFrames.isEmpty()) {
                        // A reply that does not match the head frame is dropped, and the head is
                        // left waiting for its 105 retry.
                        PendingFrame f = pendingFrames.get(0);
                        int key = e.code;
                        if (e.code == 0x1E || e.code == 0x1F || e.code == 0x17) {
                            // For codes 0x1E, 0x1F and 0x17 the value supplies the low 16 bits of
                            // the key. Codes 0x0D, 0x21 and 0x29 match on the code alone; for
                            // example, sendJoystick queues key 0x21.
                            key = key << 0x10 | (e.value & 0xFFFF);
                        }
                        if (key == f.opcode) {
                            handler.removeMessages(105);
                            // Removal of the head is deferred to message 4 on the handler instead
                            // of being done inline.
                            handler.sendEmptyMessage(4);
                        }
                    }
                    break;
                }
                switch (e.code) {
                    // The device has accepted the length, so the upload starts again from chunk 0.
                    case -56:
                        handler.removeMessages(102);
                        if (closed) {
                            return;
                        }
                        lastRequested = 0;
                        sendChunk(0);
                        return;
                    // The value is the number of chunks the device holds. Only a larger value
                    // counts: for 3 chunks, value 1 reports progress (0, 3) and sends chunk 1,
                    // while value 3 reports (2, 3) and requests the end. A repeated value leaves
                    // the 103 timer to resend chunk lastRequested.
                    case -55:
                        if (closed) {
                            handler.removeMessages(103);
                            return;
                        } else if (e.value > lastRequested) {
                            lastRequested = e.value;
                            callback.onData(new Coordinate(lastRequested - 1, chunks.size()));
                            handler.removeMessages(103);
                            if (lastRequested < chunks.size()) {
                                sendChunk(lastRequested);
                                break;
                            } else {
                                requestResend();
                            }
                        }
                        break;
                    case -54:
                        handler.removeMessages(104);
                        if (closed) {
                            return;
                        }
                        // Progress is reported as complete, with the chunk count as both position
                        // and total.
                        callback.onData(new Coordinate(chunks.size(), chunks.size()));
                        return;
                    // A waypoint acknowledgement: its value is reported against the list size and
                    // the next point is sent. After the last point nothing more is sent.
                    case 40:
                        handler.removeMessages(101);
                        if (busy) {
                            break;
                        }
                        if (this.points != null) {
                            callback.onData(new Coordinate(e.value, this.points.size()));
                            if (++this.pointIndex < this.points.size()) {
                                this.sendPoint();
                            }
                        }
                        break;
                    case 42:
                        handler.removeMessages(110);
                        if (closed) {
                            return;
                        }
                        sendSegmentHeader();
                        return;

                    case 43:
                        handler.removeMessages(111);
                        if (closed) {
                            return;
                        } else {
                            advanceSegment();
                        }
                }
                break;
            // Replies cycle over 8 reports. Reports 1 to 5 answer with a status command, report 6
            // with setting 10, report 7 with setting 11 value 1, and report 8 with setting 11
            // value 2, which also resets the counter.
            case 0x01:
                FrameCodec.Uptime m = (FrameCodec.Uptime) arg;
                callback.onData(new StatusUpdate(m.seconds));
                if (++attempts < 6) {
                    send(codec.buildStatusCommand(protocolVersion));
                } else switch (attempts) {
                    case 6:
                        send(codec.buildSettingCommand((byte) 10, 0));
                        break;
                    case 7:
                        send(codec.buildSettingCommand((byte) 11, 1));
                        break;
                    case 8:
                        send(codec.buildSettingCommand((byte) 11, 2));
                        attempts = 0;
                        break;
                }
                break;
            // A header with a new id restarts the download at chunk 1 with a fresh decoder; the
            // same id again only repeats the status.
            case -0x66:
                if (deviceName.equals("")) {
                    break;
                }
                TrackHeader th = (TrackHeader) arg;
                if (currentTrack == null || th.id != currentTrack.id) {
                    currentTrack = th;
                    trackDecoder = new PacketParser(th.type);
                    trackIndex = 1;
                }
                sendTrackStatus();
                break;
            case -0x65:
                if (currentTrack == null) {
                    break;
                }
                handleTrackChunk((FrameCodec.DataBlock) arg);
                break;
            // No break: after storing the build string, version info falls through to default and
            // is also passed to the callback.
            case 0x23:
                VersionInfo di = (VersionInfo) arg;
                deviceName = di.build;
            default:
                callback.onData(arg);
                break;
            // Each beacon is both forwarded to the callback and answered with its own id.
            case 0x0c:
                Beacon b = (Beacon) arg;
                callback.onData(b);
                send(codec.buildFlagCommand((byte) 12, b.id));
        }
    }

    @Override
    public void onPayload(byte code, Object payload) {
        // Only the payload is forwarded; the code is dropped.
        callback.onPayload(payload);
    }

    public void sendJoystick(float x, float y) {
        enqueueFrame(0x21, codec.buildPositionCommand(x, y));
    }

    /**
     * Sent directly, with no acknowledgement or retry.
     */
    public void sendWifi(String ssid, String password) {
        send(codec.buildNameCommand(ssid, password));
    }

    /**
     * Queued, so it is resent on timeout until a setting with the matching key arrives.
     */
    public void sendSetting(int param1, int param2) {
        this.handlePointRecord(new FrameCodec.Msg30Request((short)param1, param2));
    }

    public void sendPair(int param1, int param2) {
        this.handlePointRecord(new FrameCodec.Msg31Request((short)param1, param2));
    }

    /**
     * Cancels only the upload timers. Pending 110 and 111 timers stay queued, but their handlers
     * check closed and do nothing.
     */
    public void stop() {
        closed = true;
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(104);
        chunks.clear();
    }

    /**
     * The weak reference means queued delayed messages do not keep the session alive; once it is
     * collected, they are ignored.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<DeviceSession> sessionRef;

        SafeHandler(DeviceSession s) {
            super(Looper.getMainLooper());
            sessionRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceSession s = sessionRef.get();
            if (s == null) return;
            switch (msg.what) {
                case 1:
                    s.send(s.codec.buildIntCommand((byte) 2, 0));
                    break;
                case 3:
                    // arg1 carries the frame index that is sent in the toggle command.
                    s.send(s.codec.buildToggleCommand((byte) 150, s.sessionId, msg.arg1));
                    break;
                case 4:
                    // Pops the acknowledged head. An empty queue reports success; otherwise the
                    // next frame starts with a fresh retry count.
                    if (s.pendingFrames.isEmpty()) break;
                    s.pendingFrames.remove(0);
                    if (s.pendingFrames.isEmpty()) {
                        s.callback.onDone(true);
                        break;
                    }
                    s.retryCount = 0;
                    s.sendNextFrame();
                    break;
                case 105:
                    // The queue is dropped with onDone(false) on the fifth timeout, so the first
                    // send plus four resends go out before it gives up.
                    if (++s.retryCount >= 5) {
                        s.pendingFrames.clear();
                        s.callback.onDone(false);
                        break;
                    }
                    s.sendNextFrame();
                    break;
                case 100:
                    if (!s.suspended) {
                        // Clearing lastSendTime makes the retry ping skip the 800 ms throttle;
                        // while suspended, the relay is released instead.
                        s.lastSendTime = 0L;
                        s.sendPing();
                        break;
                    } else {
                        s.listener = null;
                        break;
                    }
                case 101:
                    if (s.busy) break;
                    s.sendPoint();
                    break;
                case 102:
                    if (s.closed) break;
                    s.requestChunk(msg.arg1);
                    break;
                case 103:
                    if (s.closed) break;
                    s.sendChunk(s.lastRequested);
                    break;
                case 104:
                    if (s.closed) break;
                    s.requestResend();
                    break;
                case 110:
                    if (s.closed) break;
                    s.sendLevel();
                    break;
                case 111:
                    if (s.closed) break;
                    s.sendSegmentHeader();
                    break;
                case 106:
                    s.sendTrackStatus();
                    break;
                case 1000:
                    s.callback.onIdle();
                    // Re-arms itself, so onIdle repeats every 5 s until a command arrives.
                    sendEmptyMessageDelayed(1000, 5000L);
                    break;
            }
        }
    }

    /**
     * Gathers downloaded payloads in chunks; handleChunkAck calls flush once the final address
     * arrives.
     */
    private static class Relay {
        ByteChunks chunks;
        void flush() {
            throw null;
        }
    }

    /**
     * The opcode is the key that an acknowledgement must match; the payload is the exact bytes
     * that are resent on each retry.
     */
    private static class PendingFrame {
        byte[] payload;
        int opcode;

        PendingFrame(int opcode, byte[] payload) {
            this.opcode = opcode;
            this.payload = payload;
        }
    }
}
