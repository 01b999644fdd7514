package app.viewmodel.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import app.bluetooth2.MessageViewModel;
import app.bluetooth3.Transport;
import app.standin.UpdateServer;
import com.ixdenix.fmtool.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFirmwareTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One update-server stand-in per JVM, since FmNet reads fmnet.baseUrl once; tests put firmware
     * files into the folder returned.
     */
    public static File updateServerDir() throws IOException {
        String d = System.getProperty("updateserver.dir");
        if (d != null) return new File(d);
        File dir = Files.createTempDirectory("updates").toFile();
        System.setProperty("fmnet.baseUrl", new UpdateServer(dir).getBaseUrl());
        System.setProperty("updateserver.dir", dir.getPath());
        return dir;
    }

    /** Runs main-looper work until cond holds, while IO work goes on in other threads. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void noNewVersionWhenServerHasNone() throws Exception {
        File dir = updateServerDir();
        MessageViewModel vm = new MessageViewModel(app);
        vm.attach(new UpgradeFirmwareTask(null, "radar", true));
        await(() -> vm.getMessages().getValue() != null);
        assertTrue(vm.getMessages().getValue().isSuccess());
        assertEquals(app.getString(R.string.ver_no_new_ver), vm.getMessages().getValue().getText());

        // the same check finds a version once the server has one, so the answer above was the server's
        File radar = new File(dir, "RADAR_A_B_2_x.bin");
        Files.write(radar.toPath(), new byte[]{1});
        try {
            vm.attach(new UpgradeFirmwareTask(null, "radar", true));
            await(() -> vm.getRawMessages().getValue() instanceof MessageViewModel.TitledText);
            assertEquals(app.getString(R.string.ver_found_new_ver),
                    ((MessageViewModel.TitledText) vm.getRawMessages().getValue()).getTitle());
        } finally {
            radar.delete();
        }
    }

    @Test
    public void localUpgradeOffersAndSendsNewestMatchingFile() throws Exception {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dl.mkdirs();
        String[][] files = {{"V7_AG_A_1_0_9_x.bin", "nine"}, {"V7_AG_A_1_0_12_x.bin", "twelve"},
                {"V7_AG_A_1_0_3_x.bin", "three"}, {"V7_AG_A_1_0_40_x.txt", "txt"},
                {"IMU_A_1_0_50_x.bin", "imu"}, {"V7_AG_A_1_0_x_60.bin", "bad"}};
        for (String[] f : files)
            Files.write(new File(dl, f[0]).toPath(), f[1].getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Transport dev = new Transport() {
            public void setOnStatus(Function1<? super Integer, Unit> cb) {}
            public void setOnError(Function1<? super Integer, Unit> cb) {}
            public void disconnect() {}
            public void readFrom(InputStream in) {
                try {
                    sent.write(in.readAllBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        MessageViewModel vm = new MessageViewModel(app);
        vm.attach(new UpgradeFirmwareTask(dev, "fcu", false));
        shadowOf(getMainLooper()).idle();
        MessageViewModel.TitledText ask = (MessageViewModel.TitledText) vm.getRawMessages().getValue();
        assertEquals(app.getString(R.string.ver_ask_upgrade2, app.getString(R.string.ver_mc_name)), ask.getTitle());
        vm.setActive(true);
        assertEquals("twelve", sent.toString("UTF-8"));
    }
}
