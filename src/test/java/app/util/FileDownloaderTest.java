/*
 * Checks FileDownloader against a local UpdateServer that serves a temporary folder. A
 * 300,000-byte random file must arrive byte for byte, with progress percents that never fall and
 * that end at 100. A name the server lacks must make download return false.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.standin.UpdateServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import kotlin.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsWithPercentsAndFailsOnMissingFile() throws Exception {
        File dir = tmp.newFolder("server");
        byte[] data = new byte[300_000];
        // A fixed seed gives the same payload on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
        Files.write(new File(dir, "V7_AG_A_1_0_4_x.bin").toPath(), data);
        UpdateServer server = new UpdateServer(dir);
        try {
            List<Integer> percents = new ArrayList<>();
            File out = new File(tmp.getRoot(), "got.bin");
            // The progress callback is a Kotlin function type, so the lambda has to return
            // Unit.INSTANCE; every percent it reports is collected for the checks below.
            boolean ok = new FileDownloader().download(server.getBaseUrl() + "files/V7_AG_A_1_0_4_x.bin", out,
                    p -> { percents.add(p); return Unit.INSTANCE; });
            assertTrue(ok);
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            assertEquals(100, (int) percents.get(percents.size() - 1));
            // Each percent is compared with the one before it, so a repeated value passes but any
            // drop fails.
            for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i) >= percents.get(i - 1));

            assertFalse(new FileDownloader().download(server.getBaseUrl() + "files/none.bin",
                    new File(tmp.getRoot(), "none.bin"), p -> Unit.INSTANCE));
        } finally {
            // Stopping the server in finally frees it even when an assertion above throws.
            server.stop();
        }
    }
}
