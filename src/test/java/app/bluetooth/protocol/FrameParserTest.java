/*
 * Tests FrameParser by feeding it one byte stream split at a point inside a frame, then checking
 * which frames become listener events, which bytes pass on raw through onPacket, and what a
 * property change writes. frame builds a frame in the layout the parser reads, and sent collects
 * what the parser writes through its sink.
 */
package app.bluetooth.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.HexUtils;
import app.protocol.Crc16;
import app.update.model.Placement;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class FrameParserTest {
   private final List<byte[]> sent = new ArrayList<>();
   private final List<Object> events = new ArrayList<>();
   private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
   private final FrameParser parser = new FrameParser(sent::add, new Protocol.Listener() {
      public void onPacket(int type, byte[] data) { raw.write(data, 0, data.length); }
      // Events are stored as name then value, so each event takes two list entries.
      public void onEvent(String name, Object value) { events.add(name); events.add(value); }
   });

   /** 0x55 0x66, version 1, length, sequence 0, type, payload, CRC. */
   private static byte[] frame(int type, int... payload) {
      // Ten framing bytes: eight of header up to and including the type at index 7, and a two-byte
      // CRC at the end; frame(23, 1) is 11 bytes.
      byte[] f = new byte[payload.length + 10];
      f[0] = 0x55;
      f[1] = 0x66;
      f[2] = 1;
      HexUtils.ByteCodec.writeShort(f, 3, (short) payload.length);
      f[7] = (byte) type;
      for (int i = 0; i < payload.length; i++) f[8 + i] = (byte) payload[i];
      // The CRC covers every byte before it, header included.
      HexUtils.ByteCodec.writeShort(f, f.length - 2, (short) Crc16.compute(f, 0, f.length - 2));
      return f;
   }

   private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] p : parts) out.write(p, 0, p.length);
      return out.toByteArray();
   }

   @Test
   public void stateTypeAndLocationFramesAreEventsAndOtherBytesPassOn() {
      // bad keeps the CRC computed for payload 1 while its payload byte becomes 0, so the CRC no
      // longer matches.
      byte[] bad = frame(23, 1);
      bad[8] = 0;
      // Stream layout: bytes 0 to 1 loose, 2 to 12 the first frame, 13 to 14 a 0x55 3 pair that
      // opens no valid frame, 15 to 27 frame 22.
      byte[] stream = concat(new byte[] {1, 2}, frame(23, 1), new byte[] {0x55, 3}, frame(22, 0, 5, 1),
            bad, frame(23, 0), frame(31, 0, 0, 0, 0), new byte[] {4});
      // Byte 20 lies inside frame 22, so the parser has to carry a partial frame from one process
      // call into the next.
      parser.process(Arrays.copyOf(stream, 20));
      parser.process(Arrays.copyOfRange(stream, 20, stream.length));

      assertEquals(Arrays.asList("state", "ok", "type", "us", "state", "error", "location"), events.subList(0, 7));
      assertTrue(events.get(7) instanceof Placement);
      // Raw output is every byte outside a valid frame, in order: the two leading bytes, the 0x55
      // 3 pair, all 11 bytes of bad, and the trailing 4.
      assertArrayEquals(concat(new byte[] {1, 2, 0x55, 3}, bad, new byte[] {4}), raw.toByteArray());

      // the stick mode goes out as frame 23 with the mode byte the link reported
      parser.onProperty("type", "jp");
      assertArrayEquals(frame(23, 0, 5, 0, 0), sent.get(0));
   }
}
