/*
 * Checks HexUtils' little-endian writers against its hex text and its ByteReader, including reads
 * past the reader's limit and a reset to a sub-range.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilsTest {
   @Test
   public void hexTextAndLittleEndianReadsAndWrites() {
      byte[] b = new byte[16];
      HexUtils.ByteCodec.writeShort(b, 0, (short) -2);
      HexUtils.ByteCodec.writeInt(b, 2, 0x89ABCDEF);
      HexUtils.ByteCodec.writeFloat(b, 6, 1.5f);
      b[10] = 'h';
      b[11] = 'i';
      // -2 as a short writes FE FF, low byte first, and the int written at offset 2 follows as EF
      // CD AB 89.
      assertEquals("FEFFEFCDAB89", HexUtils.toHex(b, 0, 6));
      assertEquals("0A FF", HexUtils.toSpacedHex(new byte[] {10, -1}, 0, 2));

      HexUtils.ByteReader r = new HexUtils.ByteReader(b, 0, 14);
      // Unsigned reads give FE FF as 0xFFFE rather than -2.
      assertEquals(0xFFFE, r.readUnsignedShort());
      assertEquals(0x89ABCDEFL, r.readUnsignedInt());
      assertEquals(1.5f, r.readFloat(), 0f);
      // Takes bytes 10 to 12, ending the text at the zero byte, and leaves the reader at 13, whose
      // byte is the 0 read next.
      assertEquals("hi", r.readCString(3));
      assertEquals(0, r.readByte());
      // past the limit: fixed reads give 0 and keep moving, readBytes gives null
      assertEquals(0, r.readInt());
      assertNull(r.readBytes(1));
      assertEquals(-2, HexUtils.ByteCodec.readShort(b, 0));
      assertEquals(0x89ABCDEF, HexUtils.ByteCodec.readInt(b, 2));

      // Offset 2, length 4 covers only the int's bytes EF CD AB 89: readShort takes EF CD,
      // readUnsignedByte AB, and readRemaining the last byte.
      r.reset(b, 2, 4);
      assertEquals((short) 0xCDEF, r.readShort());
      assertEquals(0xAB, r.readUnsignedByte());
      assertArrayEquals(new byte[] {(byte) 0x89}, r.readRemaining());
   }
}
