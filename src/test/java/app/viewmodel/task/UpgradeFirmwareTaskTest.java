/*
 * Drives UpgradeFirmwareTask through MessageViewModel: each test attaches a task, waits until the
 * view model shows a titled question or an end message, and then answers with setActive(true) or
 * stop(). Firmware files come either from an UpdateServer folder shared by the whole JVM or from
 * the public Downloads folder. The drone side is reached through DroneManager's selected drone and
 * a transfer on a given port. Order matters: the server folder must exist before a task checks it,
 * and a drone must be selected before newTransfer is called on it.
 */
package app.viewmodel.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import app.bluetooth2.MessageViewModel;
import app.drone.DroneManager;
import app.link.StandIn;
import app.protocol.DroneStandIn;
import app.standin.UpdateServer;
import com.ixdenix.fmtool.R;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Version page upgrades as VersionFragment starts them: a task on the selected drone's module port. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFirmwareTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test gets its own view model and sees
     * only its own messages.
     */
    private final MessageViewModel vm = new MessageViewModel(app);

    /**
     * One update-server stand-in per JVM, since FmNet reads fmnet.baseUrl once; tests put firmware
     * files into the folder returned.
     */
    public static File updateServerDir() throws IOException {
        // The system property also marks whether setup has run: the first call creates the folder
        // and the server, and every later call returns the same folder.
        String d = System.getProperty("updateserver.dir");
        if (d != null) return new File(d);
        File dir = Files.createTempDirectory("updates").toFile();
        // fmnet.baseUrl has to hold this server's address before the first task in the JVM makes a
        // request.
        System.setProperty("fmnet.baseUrl", new UpdateServer(dir).getBaseUrl());
        System.setProperty("updateserver.dir", dir.getPath());
        return dir;
    }

    private static byte[] firmware(File dir, String name, int length) throws IOException {
        byte[] data = new byte[length];
        // Seeding Random with the length makes the bytes reproducible for a given size.
        new Random(length).nextBytes(data);
        // mkdirs lets the call work whether or not the folder exists yet.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    private static File downloads() {
        // Online upgrades save into this folder and local upgrades scan it, so the tests create it
        // before a task needs it.
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dl.mkdirs();
        return dl;
    }

    private DroneStandIn connectedDrone() {
        // The returned DroneStandIn is the object whose firmware, firmwarePort and refuse fields
        // the tests read and set.
        DroneStandIn drone = StandIn.fresh();
        StandIn.enableBluetooth();
        // Choosing the "bt" connection with an address starts the link, and the wait below holds
        // until DroneManager has a selected drone, which newTransfer needs.
        DroneManager.instance.sendCommand(app, "bt", "00:11:22:33:44:55");
        StandIn.await(() -> DroneManager.instance.getSelectedDrone() != null);
        return drone;
    }

    private void awaitQuestion(String title) {
        // Only a TitledText whose title equals the expected string counts, so an end message or a
        // different question keeps the wait going.
        StandIn.await(() -> vm.getRawMessages().getValue() instanceof MessageViewModel.TitledText
                && title.equals(((MessageViewModel.TitledText) vm.getRawMessages().getValue()).getTitle()));
    }

    @Test
    public void aFailedCheckNoNewVersionOrAFailedDownloadEndInTheirMessage() throws Exception {
        File dir = updateServerDir();
        // a check the server fails ends as failed, not as "no new version"
        File away = new File(dir.getPath() + ".away");
        // With the served folder renamed away, the server answers the check with an error, and the
        // task is expected to end with the status code 500 as its message text.
        assertTrue(dir.renameTo(away));
        vm.attach(new UpgradeFirmwareTask(null, "radar", true));
        StandIn.await(() -> vm.getMessages().getValue() != null);
        // The folder is put back before the assertions, so a failing assertion doesn't leave later
        // tests without their server folder.
        assertTrue(away.renameTo(dir));
        assertFalse(vm.getMessages().getValue().isSuccess());
        assertEquals("500", vm.getMessages().getValue().getText());

        vm.clearMessages();
        StandIn.await(() -> vm.getMessages().getValue() == null);
        // With the folder back but holding no radar file, the same check succeeds and reports
        // ver_no_new_ver.
        vm.attach(new UpgradeFirmwareTask(null, "radar", true));
        StandIn.await(() -> vm.getMessages().getValue() != null);
        assertTrue(vm.getMessages().getValue().isSuccess());
        assertEquals(app.getString(R.string.ver_no_new_ver), vm.getMessages().getValue().getText());

        // the same check finds a version once the server has one, so the answer above was the server's
        File radar = new File(dir, "RADAR_A_B_2_x.bin");
        // Writing a file under a radar name makes the next check offer an upgrade instead of
        // reporting no new version.
        Files.write(radar.toPath(), new byte[]{1});
        vm.clearMessages();
        vm.attach(new UpgradeFirmwareTask(null, "radar", true));
        awaitQuestion(app.getString(R.string.ver_found_new_ver));

        // gone from the server before the download: the download fails and says so
        radar.delete();
        // Creating the target folder first means a failure can only come from the file being gone
        // from the server.
        downloads();
        // setActive(true) answers the found-version question with yes, which starts the download.
        vm.setActive(true);
        StandIn.await(() -> vm.getMessages().getValue() != null);
        assertFalse(vm.getMessages().getValue().isSuccess());
    }

    @Test
    public void onlineUpgradeDownloadsNewestAndTransfersItToTheDrone() throws Exception {
        DroneStandIn drone = connectedDrone();
        File dir = updateServerDir();
        // Two versions are served; 10 has to win over 9, which a character-by-character comparison
        // of the names would get wrong.
        firmware(dir, "IMU_A_B_C_9_x.bin", 100);
        byte[] newest = firmware(dir, "IMU_A_B_C_10_x.bin", 300); // 3 blocks, the last one short
        downloads();
        // The port 201 handed to newTransfer is compared with drone.firmwarePort at the end,
        // showing that the task sends on the transfer it was given.
        vm.attach(new UpgradeFirmwareTask(DroneManager.instance.getSelectedDrone().newTransfer(201), "imu", true));
        awaitQuestion(app.getString(R.string.ver_found_new_ver));
        // The first yes starts the download, and the IMU upgrade question only comes after the
        // file is saved, which the next assertion relies on.
        vm.setActive(true);
        awaitQuestion(app.getString(R.string.ver_ask_upgrade, app.getString(R.string.ver_imu_name)));
        assertArrayEquals(newest, Files.readAllBytes(new File(downloads(), "IMU_A_B_C_10_x.bin").toPath()));
        // The second yes starts the transfer of the saved file to the drone.
        vm.setActive(true);
        StandIn.await(() -> vm.getMessages().getValue() != null);
        assertTrue(vm.getMessages().getValue().isSuccess());
        assertArrayEquals(newest, drone.firmware);
        assertEquals(201, drone.firmwarePort);
    }

    @Test
    public void localUpgradeOffersAndTransfersTheNewestMatchingFile() throws Exception {
        DroneStandIn drone = connectedDrone();
        File dl = downloads();
        firmware(dl, "V7_AG_A_1_0_9_x.bin", 200);
        byte[] newest = firmware(dl, "V7_AG_A_1_0_12_x.bin", 200); // 12 > 9 as numbers
        firmware(dl, "V7_AG_A_1_0_3_x.bin", 200);
        // Files with another extension, another module prefix or a non-numeric version part have
        // to be ignored, even though their numbers are higher than 12.
        firmware(dl, "V7_AG_A_1_0_40_x.txt", 200);
        firmware(dl, "IMU_A_1_0_50_x.bin", 200);
        firmware(dl, "V7_AG_A_1_0_x_60.bin", 200);
        // Passing false skips the server: the task looks in Downloads and goes straight to the
        // ver_ask_upgrade2 question.
        vm.attach(new UpgradeFirmwareTask(DroneManager.instance.getSelectedDrone().newTransfer(200), "fcu", false));
        awaitQuestion(app.getString(R.string.ver_ask_upgrade2, app.getString(R.string.ver_mc_name)));
        vm.setActive(true);
        StandIn.await(() -> vm.getMessages().getValue() != null);
        assertTrue(vm.getMessages().getValue().isSuccess());
        assertArrayEquals(newest, drone.firmware);
    }

    @Test
    public void refusedTransferEndsInTheFailureMessageWhenCancelled() throws Exception {
        DroneStandIn drone = connectedDrone();
        // With refuse set, the drone leaves the transfer unanswered, so the transfer can only end
        // by cancellation.
        drone.refuse = true;
        firmware(downloads(), "V7_AG_A_1_0_5_x.bin", 200);
        vm.attach(new UpgradeFirmwareTask(DroneManager.instance.getSelectedDrone().newTransfer(200), "fcu", false));
        awaitQuestion(app.getString(R.string.ver_ask_upgrade2, app.getString(R.string.ver_mc_name)));
        vm.setActive(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3)); // the length goes out again, unanswered
        // Three seconds of main-looper time pass with no end message, so an unanswered transfer
        // doesn't end on its own within that span.
        assertNull(vm.getMessages().getValue());
        vm.stop(); // the progress dialog's cancel, as BaseFragment wires it
        StandIn.await(() -> vm.getMessages().getValue() != null);
        assertFalse(vm.getMessages().getValue().isSuccess());
        assertEquals(app.getString(R.string.upgrade_failed), vm.getMessages().getValue().getText());
        // Cancelling has to leave the drone with no firmware written.
        assertNull(drone.firmware);
    }
}
