/*
 * Hex formatting and little-endian binary reading for byte arrays. toHex and toSpacedHex print two
 * uppercase digits per byte, the latter with spaces between bytes. ByteReader walks a window of an
 * array with a position and a limit; a read that would pass the limit returns zero, null or an
 * empty string. ByteCodec does the byte-order packing that the numeric reads use.
 */
package app.io;

@SuppressWarnings("unused")
public class HexUtils
{
	public static String toHex (byte[] buffer, int offset, int count)
	{
		StringBuilder sb = new StringBuilder ();

		for (int i = 0 ; i < count ; i++, offset++)
		{
			// Masking gives 0..255, so both digit indexes stay within 0..15; byte -1 becomes 255
			// and prints "FF".
			int b = 0xFF & buffer[offset];
			sb.append (HEX_DIGITS[b >> 4]);
			sb.append (HEX_DIGITS[b & 0x0F]);
		}

		return sb.toString ();
	}

	public static String toSpacedHex (byte[] buffer, int offset, int count)
	{
		StringBuilder sb = new StringBuilder ();
		boolean first = true;

		for (int i = 0 ; i < count ; i++, offset++)
		{
			// A space goes before every byte but the first, so {0x0A, 0xFF} gives "0A FF".
			if (first)
				first = false;
			else
				sb.append (' ');

			int b = 0xFF & buffer[offset];
			sb.append (HEX_DIGITS[b >> 4]);
			sb.append (HEX_DIGITS[b & 0x0F]);
		}

		return sb.toString ();
	}

	private static char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static class ByteReader
	{
		private byte[] bytes;
		private int pos;
		private int limit;

		public ByteReader (byte[] src, int offset, int size)
		{
			reset (src, offset, size);
		}

		public ByteReader ()
		{
		}

		public void reset (byte[] src, int offset, int size)
		{
			bytes = src;
			pos = offset;
			limit = offset + size;
		}

		public byte readByte ()
		{
			// Past the limit this yields 0 but still advances, so later reads keep their fixed
			// offsets and canRead can detect the overrun.
			byte res = pos >= limit ? 0 : bytes[pos];
			pos++;
			return res;
		}

		public short readUnsignedByte ()
		{
			short res = (short) (pos >= limit ? 0 : (bytes[pos] & 0xFF));
			pos++;
			return res;
		}

		public short readShort ()
		{
			short res = (short) (pos + 2 > limit ? 0 : ByteCodec.readShort (bytes, pos));
			pos += 2;
			return res;
		}

		public int readUnsignedShort ()
		{
			short tmp = pos + 2 > limit ? 0 : ByteCodec.readShort (bytes, pos);
			int res = 0xffff & tmp;
			pos += 2;
			return res;
		}

		public int readInt ()
		{
			int res = pos + 4 > limit ? 0 : ByteCodec.readInt (bytes, pos);
			pos += 4;
			return res;
		}

		public long readUnsignedInt ()
		{
			// The mask keeps all 32 bits unsigned: bytes FF FF FF FF give 4294967295 instead of
			// -1.
			long res = (pos + 4 > limit ? 0 : ByteCodec.readInt (bytes, pos)) & 0xFFFFFFFFL;
			pos += 4;
			return res;
		}

		public float readFloat ()
		{
			float res = pos + 4 > limit ? 0 : ByteCodec.readFloat (bytes, pos);
			pos += 4;
			return res;
		}

		public byte[] readBytes (int size)
		{
			// Unlike the numeric reads, a failed readBytes leaves the position unchanged.
			if (pos + size > limit)
				return null;
			byte[] res = new byte[size];
			System.arraycopy (bytes, pos, res, 0, size);
			pos += size;
			return res;
		}

		public byte[] readRemaining ()
		{
			int len = limit - pos;
			if (len <= 0)
				return null;
			byte[] res = new byte[len];
			System.arraycopy (bytes, pos, res, 0, len);
			pos += len;
			return res;
		}

		public String readCString (int size)
		{
			if (pos + size > limit)
				return "";
			int end = pos;
			int len = 0;
			// Stops at the first zero byte within size, yet the position then moves by the full
			// size, so a fixed-width field is consumed whole.
			while (len < size && bytes[end] != 0)
			{
				end++;
				len++;
			}
			// Decoded with the platform's default charset.
			String res = new String (bytes, pos, len);
			pos += size;
			return res;
		}

		public String readString (int size)
		{
			if (pos + size > limit)
				return "";
			String res = new String (bytes, pos, size);
			pos += size;
			return res;
		}

		public void skip (int size)
		{
			pos += size;
		}

		public boolean canRead (int size)
		{
			return pos + size <= limit;
		}
	}

	public static class ByteCodec
	{
		public static short readShort (byte[] buffer, int offset)
		{
			int res;
			res = buffer[offset++] & 0xFF;
			// The shift keeps the high byte's sign, so {0x34, 0x12} gives 0x1234 and {0x00, 0x80}
			// gives -32768.
			res += buffer[offset] << 8;
			return (short) res;
		}

		public static int readInt (byte[] buffer, int offset)
		{
			final int size = 4;

			int res = 0;
			for (int i = 0, shift = 0 ; i < size ; i++, shift += 8, offset++)
				res += (buffer[offset] & 0xff) << shift;
			return res;
		}

		public static float readFloat (byte[] buffer, int offset)
		{
			int tmp = readInt (buffer, offset);
			return Float.intBitsToFloat (tmp);
		}

		public static void writeShort (byte[] buffer, int offset, short value)
		{
			buffer[offset] = (byte) value;
			buffer[offset + 1] = (byte) (value >> 8);
		}

		public static void writeInt (byte[] buffer, int offset, int value)
		{
			final int size = 4;

			for (int i = 0 ; i < size ; i++, value >>= 8, offset++)
				buffer[offset] = (byte) value;
		}

		public static void writeFloat (byte[] buffer, int offset, float value)
		{
			int tmp = Float.floatToIntBits (value);
			writeInt (buffer, offset, tmp);
		}
	}
}
