/*
 * Tests that MappedLogWriter writes each message as one timestamped line, that reopening the same
 * file appends after the existing text, and that 2000 further lines all arrive in order. lines
 * reads the file only up to its first zero character, since the file can be longer than what was
 * written.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MappedLogWriterTest {
   private static String[] lines(File file) throws Exception {
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      // With no zero character the whole text is used.
      return text.substring(0, text.indexOf('\0') < 0 ? text.length() : text.indexOf('\0')).split("\n");
   }

   @Test
   public void linesAreAppendedWithTimestampAcrossWindowsAndStarts() throws Exception {
      File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app.log");
      // No open comes first here; the file checked is the one AgsApplication opens, app.log in the
      // files folder.
      MappedLogWriter.write("first");
      String[] lines = lines(log);
      assertEquals(1, lines.length);
      // A bracketed timestamp, a four-digit field then hours, minutes, seconds and milliseconds,
      // then a space and the message.
      assertTrue(lines[0], Pattern.matches("\\[\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}] first", lines[0]));

      // the next start goes on after what is there, and a long log runs past the 32 KB window
      MappedLogWriter.open(log);
      for (int i = 0; i < 2000; i++) {
         MappedLogWriter.write("line " + i);
      }
      lines = lines(log);
      // The first message plus the 2000 written after reopening, with none lost where writes cross
      // a window.
      assertEquals(2001, lines.length);
      assertTrue(lines[0].endsWith("] first"));
      for (int i = 0; i < 2000; i++) {
         assertTrue(lines[i + 1], lines[i + 1].endsWith("] line " + i));
      }
   }
}
