/*
 * Appends timestamped log lines to a file through a 32 KiB memory-mapped window kept in static
 * state. open must run first; until then write does nothing. Each line goes into the current
 * window, and when that window fills, the next window of the file is mapped and writing continues
 * there, so the file grows one window at a time.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("unused")
public class MappedLogWriter
{
	private static final int MAPPED_WINDOW = 32 * 1024;

	/**
	 * Maps the file's last window and goes on after the text it holds: a mapped window is padded
	 * with zeros to its full size, so the text ends after the last non-zero byte.
	 */
	public static void open (File file) throws IOException
	{
		synchronized ("")
		{
			channel = new RandomAccessFile (file, "rw").getChannel ();
			long size = channel.size ();
			// Rounds down to the window holding the last byte: a size of 70000 gives 69999 / 32768
			// * 32768 = 65536.
			mappedOffset = size > 0 ? (int) ((size - 1) / MAPPED_WINDOW * MAPPED_WINDOW) : 0;
			buffer = channel.map (FileChannel.MapMode.READ_WRITE, mappedOffset, MAPPED_WINDOW);
			bufferOffset = (int) Math.min (size - mappedOffset, MAPPED_WINDOW);
			while (bufferOffset > 0 && buffer.get (bufferOffset - 1) == 0)
				bufferOffset--;
			buffer.position (bufferOffset);
		}
	}

	public static void write (String msg)
	{
		if (channel == null)
			return;

		synchronized ("")
		{
			Calendar calendar = Calendar.getInstance ();

			String text = String.format (Locale.US, "[%02d%02d %02d:%02d:%02d.%03d] %s\n",
				calendar.get (Calendar.MONTH) + 1, calendar.get (Calendar.DAY_OF_MONTH),
				calendar.get (Calendar.HOUR_OF_DAY), calendar.get (Calendar.MINUTE),
				calendar.get (Calendar.SECOND), calendar.get (Calendar.MILLISECOND),
				msg);

			byte[] bytes = text.getBytes ();
			int len = bytes.length;
			int pos = 0;
			while (len > 0)
			{
				// A line that crosses the window end is split: with 100 bytes left in the window
				// and a 150-byte line, 100 bytes go here and 50 into the next window.
				int part = bufferOffset + len <= MAPPED_WINDOW ? len : (MAPPED_WINDOW - bufferOffset);
				buffer.put (bytes, pos, part);
				bufferOffset += part;
				len -= part;
				pos += part;
				if (bufferOffset >= MAPPED_WINDOW)
				{
					try
					{
						buffer = channel.map (FileChannel.MapMode.READ_WRITE, mappedOffset + MAPPED_WINDOW, MAPPED_WINDOW);
						mappedOffset += MAPPED_WINDOW;
						bufferOffset = 0;
					}
					catch (IOException ex)
					{
						ex.printStackTrace ();
						break;
					}
				}
			}
		}
	}

	private static int mappedOffset = 0;
	private static int bufferOffset = 0;
	private static MappedByteBuffer buffer = null;
	private static FileChannel channel = null;
}
