/*
 * Tests DeviceSession, DroneSession, ParamTool and DroneManager without a radio. Whatever a
 * session writes goes to sink, which keeps the raw chunks in raw and decodes each frame through a
 * CommandFactory reader into sent as command, channel and payload. Replies come from the
 * FrameCodec named drone and are fed back into the session. Retries, polling, pacing and watchdogs
 * run on the Robolectric main looper clock, moved on through idle.
 */
package app.protocol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.bluetooth.R;
import app.bluetooth.channel.Channel;
import app.bluetooth2.MessageViewModel;
import app.bluetooth3.Transport;
import app.drone.DroneManager;
import app.drone.DroneSession;
import app.io.HexUtils;
import app.link.StandIn;
import app.param.ParamTool;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DeviceSession, DroneSession and ParamTool against frames built and read by the codec itself. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<byte[]> raw = new ArrayList<>();
   /** Frames sent with a good CRC, as {command, channel byte, payload}. */
   private final List<Object[]> sent = new ArrayList<>();
   /**
    * handleCommand gets the reader after the command byte, so readRemaining is the payload alone.
    */
   private final CommandFactory reader = new CommandFactory(0) {
      @Override
      Object handleCommand(HexUtils.ByteReader r, int channel, byte cmd) {
         // A null from readRemaining is stored as an empty array.
         byte[] p = r.readRemaining();
         return new Object[] {cmd, channel, p == null ? new byte[0] : p};
      }
   };
   private final Channel.DataSink sink = data -> {
      // A copy, so raw keeps the bytes as they were at the time of sending.
      raw.add(data.clone());
      reader.feed(data, new CommandFactory.Listener() {
         public void onPayload(byte id, Object p) {}
         public void onCommand(byte id, Object p) { sent.add((Object[]) p); }
      });
   };
   private final FrameCodec drone = new FrameCodec(1);
   private final List<Object> received = new ArrayList<>();
   /**
    * Only onData records anything; the other callbacks are left empty.
    */
   private final DeviceSession session = new DeviceSession(0, new Callback() {
      public void onIdle() {}
      public void onDone(boolean ok) {}
      public void onPayload(Object rsp) {}
      public void onData(Object rsp) { received.add(rsp); }
   }, sink);

   private void assertSent(int i, int cmd, int channel, byte... payload) {
      assertEquals((byte) cmd, sent.get(i)[0]);
      assertEquals(channel, sent.get(i)[1]);
      assertArrayEquals(payload, (byte[]) sent.get(i)[2]);
   }

   /**
    * Writes each value little-endian by its boxed type, Short as 2 bytes, Byte as 1, Float and
    * every other type as 4, into a zeroed array of the given size; le(3, (byte) 21, (short) 7)
    * gives 15 07 00.
    */
   private static byte[] le(int size, Number... values) {
      byte[] b = new byte[size];
      int at = 0;
      for (Number v : values) {
         if (v instanceof Short) HexUtils.ByteCodec.writeShort(b, at, v.shortValue());
         else if (v instanceof Float) HexUtils.ByteCodec.writeFloat(b, at, v.floatValue());
         else if (v instanceof Byte) b[at] = v.byteValue();
         else HexUtils.ByteCodec.writeInt(b, at, v.intValue());
         at += v instanceof Short ? 2 : v instanceof Byte ? 1 : 4;
      }
      return b;
   }

   /** A reply as the drone sends it. */
   private byte[] reply(int cmd, byte[] payload) {
      CommandFactory.PacketWriter w = drone.newWriter(payload.length);
      w.writeBytes(payload);
      return w.finishWith((byte) cmd);
   }

   private byte[] ack(int code, int value) {
      // An ack is command 21 with three payload bytes, a code byte and a 16-bit value.
      return reply(21, le(3, (byte) code, (short) value));
   }

   private static void idle(long ms) {
      // Moves the main looper clock on by ms and runs what comes due; idle(0) runs only what is
      // already due.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   @Test
   public void publicCommandsGoOutAsFrames() {
      session.requestSettings();
      session.startRecording();
      session.stopRecording();
      session.setRate(2);
      session.setRate(0);
      session.setVolume(5);
      session.sendMode(7);
      session.sendWifi("net", "1234");
      session.loadChunks(9, new ByteArrayInputStream(new byte[300]));
      session.stop();
      // Three seconds let anything delayed go out before the checks.
      idle(3000);

      // The init sequence goes out raw ahead of any frame.
      assertArrayEquals(CommandFactory.initSequence(), raw.get(0));
      // The init sequence plus eight frames: setRate(0) sends no frame, which is why the volume
      // frame sits at index 4.
      assertEquals(9, raw.size());
      assertSent(0, 20, 0, (byte) 35, (byte) 0, (byte) 0);
      assertSent(1, 20, 0, (byte) 48, (byte) 0, (byte) 0);
      assertSent(2, 20, 0, (byte) 8, (byte) 0, (byte) 0);
      assertSent(3, 20, 0, (byte) 3, (byte) 0, (byte) 0);
      assertSent(4, 22, 0, (byte) 60, (byte) 5, (byte) 0);
      assertSent(5, 36, 0, le(18, (short) 7));
      // The password text "1234" goes out as the int 1234 at offset 10, the name's bytes at offset
      // 0, every other byte zero.
      byte[] wifi = le(57, 0, 0, (short) 0, 1234);
      System.arraycopy("net".getBytes(), 0, wifi, 0, 3);
      assertSent(6, 35, 0, wifi);
      // the length goes out on the caller's channel; after stop it is not sent again
      assertSent(7, -56, 9, le(4, 300));
   }

   @Test
   public void onlyFramesWithAGoodCrcAreTaken() {
      byte[] good = reply(12, le(10, (short) 7, 1_234_567_890, -100_000_000));
      byte[] bad = good.clone();
      // Flips the low bit of byte 8, so the frame's CRC no longer matches.
      bad[8] ^= 1;
      session.process(bad);
      assertTrue(received.isEmpty());
      // A rejected frame is not answered either.
      assertTrue(raw.isEmpty());

      session.process(good);
      Beacon b = (Beacon) received.get(0);
      // Id 7, then the two ints divided by ten million with seven decimals, the second int first:
      // -100000000 gives -10.0000000 and 1234567890 gives 123.4567890.
      assertEquals("AB:7,-10.0000000,123.4567890", b.toString());
      // each beacon is answered with its own id
      assertSent(0, 21, 0, (byte) 12, (byte) 7, (byte) 0);
   }

   @Test
   public void firmwareGoesOutInBlocksDrivenByAcks() {
      DroneSession device = new DroneSession(sink);
      // The transfer's frames go out on channel 9, as each assertion below shows.
      Transport transfer = device.newTransfer(9);
      List<Integer> progress = new ArrayList<>();
      // like UpgradeTask, the listener stops the progress from inside its own call at 100
      transfer.setOnProgress(p -> {
         progress.add(p);
         if (p == 100) transfer.removeOnProgress(null);
         return Unit.INSTANCE;
      });
      byte[] file = new byte[300];
      for (int i = 0; i < file.length; i++) file[i] = (byte) i;
      // a stream that hands out at most 100 bytes a read still fills whole blocks
      transfer.readFrom(new ByteArrayInputStream(file) {
         @Override
         public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 100));
         }
      });
      // The first frame announces the total size, 300, before any block.
      assertSent(0, -56, 9, le(4, 300));

      // The ack for -56 starts block 1: its number in the first byte, a zero second byte, then the
      // first 128 bytes of the file.
      device.writeBytes(ack(-56, 0));
      byte[] block = new byte[130];
      block[0] = 1;
      System.arraycopy(file, 0, block, 2, 128);
      assertSent(1, -55, 9, block);
      // No ack within 1 s of looper time, so the same block goes out again.
      idle(1000);
      assertSent(2, -55, 9, block);

      // The ack for block 1 sends block 2 once; the repeated ack adds nothing, and the ack for 2
      // sends block 3.
      device.writeBytes(ack(-55, 1));
      device.writeBytes(ack(-55, 1));
      device.writeBytes(ack(-55, 2));
      // 300 bytes are 128 plus 128 plus 44, so block 3 holds the last 44 bytes and the other 84
      // bytes of it are 0xFF.
      block[0] = 3;
      Arrays.fill(block, 2, 130, (byte) -1);
      System.arraycopy(file, 256, block, 2, 44);
      assertSent(4, -55, 9, block);
      device.writeBytes(ack(-55, 3));
      // Once block 3 is acked, -54 goes out with an empty payload.
      assertSent(5, -54, 9);
      device.writeBytes(ack(-54, 0));
      device.writeBytes(ack(-54, 0));
      // 33 and 66 are one and two of three blocks, rounded down; 100 appears once though -54 was
      // acked twice, as the listener removed itself at 100.
      assertEquals(Arrays.asList(0, 33, 66, 100), progress);
      // The size frame, block 1 twice, blocks 2 and 3, and -54.
      assertEquals(6, sent.size());
   }

   @Test
   public void parametersAreReadInTurnAndSaved() throws Exception {
      DroneSession device = new DroneSession(sink);
      File file = new File(app.getFilesDir(), "a.param");
      MessageViewModel vm = new MessageViewModel(app);
      vm.attach(new ParamTool.DownloadParamTask(device, file));
      // The task asks for record 30 first and each reply triggers the next request.
      assertSent(0, 20, 0, (byte) 30, (byte) 0, (byte) 0);
      device.writeBytes(reply(30, le(8, 5, 7)));
      assertSent(1, 20, 0, (byte) 31, (byte) 0, (byte) 0);
      device.writeBytes(reply(31, le(4, 3)));
      assertSent(2, 20, 0, (byte) 33, (byte) 0, (byte) 0);
      device.writeBytes(reply(33, le(8, 1.0f, 2.5f)));
      idle(0);
      // One line per reply: the two ints of 30 as pairs numbered from 1, one pair for 31, and the
      // two floats of 33 in reverse, 2.5 before 1.0.
      assertEquals(Arrays.asList("1:5,2:7", "1:3", "2.5,1.0"), Files.readAllLines(file.toPath()));
      assertEquals(app.getString(R.string.ver_param_saved), vm.getMessages().getValue().getText());
   }

   private MessageViewModel upload(DroneSession device) throws Exception {
      File file = new File(app.getFilesDir(), "b.param");
      Files.write(file.toPath(), Arrays.asList("1:5,2:7", "1:3", "2.5,1.0"));
      MessageViewModel vm = new MessageViewModel(app);
      vm.attach(new ParamTool.UploadParamTask(device, file));
      return vm;
   }

   @Test
   public void parametersAreWrittenOneByOneAsAcknowledged() throws Exception {
      DroneSession device = new DroneSession(sink);
      MessageViewModel vm = upload(device);
      // only the head of the queue is on the wire
      assertEquals(1, sent.size());
      // The float line goes first, as command 33 with 1.0 before 2.5, the reverse of its text.
      assertSent(0, 33, 0, le(8, 1.0f, 2.5f));
      // 0x21 is 33, the command just sent.
      device.writeBytes(ack(0x21, 0));
      idle(0);
      assertSent(1, 30, 0, le(6, (short) 1, 5));
      // an ack for another record does not advance the queue
      device.writeBytes(ack(0x1E, 2));
      idle(0);
      assertEquals(2, sent.size());
      device.writeBytes(ack(0x1E, 1));
      idle(0);
      assertSent(2, 30, 0, le(6, (short) 2, 7));
      device.writeBytes(ack(0x1E, 2));
      idle(0);
      assertSent(3, 31, 0, le(6, (short) 1, 3));
      device.writeBytes(ack(0x1F, 1));
      idle(0);
      assertEquals(4, sent.size());
      assertTrue(vm.getMessages().getValue().isSuccess());
      assertEquals(app.getString(R.string.ver_param_upload_done), vm.getMessages().getValue().getText());
   }

   @Test
   public void uploadFailsAfterFiveTimeouts() throws Exception {
      MessageViewModel vm = upload(new DroneSession(sink));
      // With no acks the head record goes out at 0 s and once a second after, five times by 4 s,
      // with no result yet.
      idle(4000);
      assertEquals(5, sent.size());
      assertNull(vm.getMessages().getValue());
      // The fifth timeout ends the task as failed, with no sixth send.
      idle(1000);
      assertEquals(5, sent.size());
      assertFalse(vm.getMessages().getValue().isSuccess());
      assertEquals(app.getString(R.string.ver_param_upload_failed), vm.getMessages().getValue().getText());
   }
   @Test
   public void downloadFailsWhenTheDroneDoesNotAnswer() throws Exception {
      MessageViewModel vm = new MessageViewModel(app);
      vm.attach(new ParamTool.DownloadParamTask(new DroneSession(sink), new File(app.getFilesDir(), "c.param")));
      // Wall time with real sleeps, so the task's own give-up has to come within 15 s.
      long end = System.currentTimeMillis() + 15_000;
      while (vm.getMessages().getValue() == null && System.currentTimeMillis() < end) {
         Thread.sleep(100);
         idle(0);
      }
      assertFalse(vm.getMessages().getValue().isSuccess());
      assertEquals(app.getString(R.string.ver_param_download_failed), vm.getMessages().getValue().getText());
      // A failed download leaves no file behind.
      assertFalse(new File(app.getFilesDir(), "c.param").exists());
   }

   /** Chunk n of a track: its number, then one 0x5A 0x5A packet. */
   private static byte[] trackChunk(int n) {
      // 30 bytes: the chunk number as a short at 0, then 0x5A 0x5A at bytes 2 and 3, the rest
      // zero.
      byte[] chunk = le(30, (short) n);
      chunk[2] = chunk[3] = 0x5A;
      return chunk;
   }

   /** Each drone gets its session; the selected one feeds the shared holders. */
   @Test
   public void theSelectedDroneFeedsTheSharedDataEvenWhenItsSessionComesLater() {
      // Resets DroneManager's static state so earlier tests cannot leak in.
      StandIn.fresh();
      DroneManager manager = DroneManager.instance;
      // Drone 1's first packet gives it a session, and it becomes the selected drone.
      manager.onPacket(1, reply(3, new byte[61]));
      assertNotNull(manager.getSelectedDrone());
      // drone 2 is chosen before it has sent anything
      manager.onEvent("drone", 2);
      // Null while drone 2 has no session yet.
      assertNull(manager.getSelectedDrone());
      manager.onPacket(2, reply(35, new byte[121]));
      idle(0);
      // Drone 2's first packet makes its session, which is then taken as selected, and its version
      // reaches verData.
      assertNotNull(manager.getSelectedDrone());
      assertNotNull(manager.getVerData().getValue());
      // drone 1 falls silent while drone 2 streams on: the link stays enabled
      for (int second = 0; second < 6; second++) {
         idle(1000);
         manager.onPacket(2, reply(3, new byte[61]));
      }
      idle(0);
      assertEquals(Boolean.TRUE, manager.getEnabledState().getValue());
   }

   /** What the link does by itself as frames come in. */
   @Test
   @Config(instrumentedPackages = "app.protocol")
   public void droneSessionAnswersOnItsOwn() {
      DroneSession device = new DroneSession(sink);
      List<Object> data = new ArrayList<>();
      device.addDataListener(o -> {
         data.add(o);
         return Unit.INSTANCE;
      });
      // an IMU sample asks for the setup, until a version has come
      device.writeBytes(reply(3, new byte[61]));
      // The first IMU sample sends the init sequence, then setup requests including 35 and 48.
      assertArrayEquals(CommandFactory.initSequence(), raw.get(0));
      assertSent(0, 20, 0, (byte) 35, (byte) 0, (byte) 0);
      assertSent(2, 20, 0, (byte) 48, (byte) 0, (byte) 0);
      device.writeBytes(reply(35, new byte[121]));
      device.writeBytes(reply(3, new byte[61]));
      // After a version, the next IMU sample sends nothing, so the count stays at 3.
      assertEquals(3, sent.size());
      // Index 0 is the first IMU sample and index 1 the version.
      assertTrue(data.get(1) instanceof VersionInfo);

      // status replies: five status commands, then three settings, then over again
      for (int i = 0; i < 9; i++) device.writeBytes(reply(1, le(2, (short) 4)));
      // The first five status replies are each answered with a status command, at indices 3 to 7.
      for (int i = 3; i < 8; i++) assertSent(i, 1, 0, (byte) 1, (byte) 0);
      // The sixth to eighth replies bring three settings requests, and the ninth a status command
      // again at 11.
      assertSent(8, 20, 0, (byte) 10, (byte) 0, (byte) 0);
      assertSent(9, 20, 0, (byte) 11, (byte) 1, (byte) 0);
      assertSent(10, 20, 0, (byte) 11, (byte) 2, (byte) 0);
      assertSent(11, 1, 0, (byte) 1, (byte) 0);
      // Index 3 is the first status update; its count 4 is the short in the reply.
      assertEquals(4, ((StatusUpdate) data.get(3)).count);

      // a link volume other than the app's is pushed back
      device.writeBytes(reply(32, new byte[] {3}));
      // Pushed back as volume 0, the new session's own value.
      assertSent(12, 22, 0, (byte) 60, (byte) 0, (byte) 0);

      // a track: header, then its chunks as the status requests ask for them (at most one a 800 ms);
      // each chunk holds one packet, and chunk 1 sent again adds none
      idle(1000);
      // The header's last short, 2, becomes track.length, and chunk 1 is requested right away.
      device.writeBytes(reply(-102, le(17, 0, (short) 9, (short) 0, (short) 0, (short) 2)));
      assertSent(13, 20, 0, (byte) -101, (byte) 1, (byte) 0);
      device.writeBytes(reply(-101, trackChunk(1)));
      // The repeated chunk 1 adds no packet.
      device.writeBytes(reply(-101, trackChunk(1)));
      // Two seconds let the next status request ask for chunk 2.
      idle(2000);
      assertSent(14, 20, 0, (byte) -101, (byte) 2, (byte) 0);
      device.writeBytes(reply(-101, trackChunk(2)));
      // The last data object is the TrackHeader, with one packet per chunk.
      TrackHeader track = (TrackHeader) data.get(data.size() - 1);
      assertEquals(2, track.length);
      assertEquals(2, track.packets.size());

      // five silent seconds: the watchdog of the recording session reports the link idle
      device.setRecording(true);
      DroneManager.instance.getEnabledState().setValue(true);
      idle(5000);
      assertEquals(Boolean.FALSE, DroneManager.instance.getEnabledState().getValue());
   }
}
