/*
 * Robolectric tests that work SettingActivity's pages through their views, then check the result
 * in DroneStandIn fields, in files under the app's external "param" folder or in the latest toast.
 * setUp grants the permissions, builds the activity and enables Bluetooth before it sends "bt"
 * with an address through DroneManager.instance. It then awaits a selected drone and version data.
 * The expected numbers are the ones DroneStandIn.reset sets, for example sortie stays -1 until a
 * count arrives.
 */
package com.ixdenix.ags.view.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.drone.DroneManager;
import app.link.StandIn;
import app.protocol.DroneStandIn;

import com.ixdenix.ags.view.activity.SettingActivity;
import com.ixdenix.fmtool.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Sortie and Version pages used as a user does, against the drone stand-in over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
   private DroneStandIn drone;
   private SettingActivity activity;

   @Before
   public void setUp() {
      drone = StandIn.fresh();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
      activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
      StandIn.enableBluetooth();
      DroneManager.instance.sendCommand(activity, "bt", "00:11:22:33:44:55");
      StandIn.await(() -> DroneManager.instance.getSelectedDrone() != null
            && DroneManager.instance.getVerData().getValue() != null);
   }

   /**
    * Clicks child number tile of the first item view in the pager's RecyclerView. The tests use 1
    * for the Version page and 2 for the Sortie page.
    */
   private void tap(int tile) {
      ViewPager2 pager = activity.findViewById(R.id.pager);
      ((ViewGroup)((RecyclerView)pager.getChildAt(0)).getChildAt(0)).getChildAt(tile).performClick();
      StandIn.await(() -> true);
   }

   private void click(int id) {
      activity.findViewById(id).performClick();
      StandIn.await(() -> true);
   }

   /**
    * Looks only in the most recent dialog, so the step before must have opened it.
    */
   private static View inDialog(int id) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog.findViewById(id);
   }

   private void awaitToast(int text) {
      // Only the latest toast is compared, so if the previous step already showed the same text,
      // the condition holds at once.
      StandIn.await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
   }

   private String label(int id) {
      return ((TextView)activity.findViewById(id)).getText().toString();
   }

   @Test
   public void sortieSendsTheTypedNumberAndNothingForAnEmptyFieldOrNoNumber() throws Exception {
      // The first submit goes with the count field still empty; the next goes with "12a", which is
      // not a number.
      tap(2);
      click(R.id.submit);
      ((EditText)activity.findViewById(R.id.count)).setText("12a");
      click(R.id.submit);
      // The pause gives any count from those two submits time to arrive before the check that
      // sortie still holds reset's -1.
      Thread.sleep(300);
      StandIn.await(() -> true);
      assertEquals(-1, drone.sortie);
      ((EditText)activity.findViewById(R.id.count)).setText("12");
      click(R.id.submit);
      StandIn.await(() -> drone.sortie == 12);
   }

   @Test
   public void versionFillsTheLabelsAndChangeIdReachesTheDrone() {
      tap(1);
      // The version reply carries name, id, major 3 and then minor 27. Yet mc_ver shows 27 and
      // imu_ver shows 3. Model goes to f_radar_ver and serial to b_radar_ver.
      assertEquals(Arrays.asList("AGRI-V7-01", "1001", "27", "3", "FR-112", "BR-108"),
            Arrays.asList(label(R.id.mc_name), label(R.id.mc_id), label(R.id.mc_ver), label(R.id.imu_ver),
                  label(R.id.f_radar_ver), label(R.id.b_radar_ver)));
      click(R.id.change_id);
      StandIn.await(() -> drone.idName != null);
      assertEquals("AGRI-V7-01", drone.idName);
      // The id that arrives is not the 1001 shown in mc_id, so the app sends a number other than
      // the label's value.
      assertEquals(19050136, drone.id);
   }

   @Test
   public void readParametersSavesTheDronesValues() throws Exception {
      tap(1);
      click(R.id.read_param);
      ((EditText)((ViewGroup)inDialog(R.id.container)).getChildAt(0)).setText("spray");
      inDialog(R.id.confirm).performClick();
      awaitToast(R.string.ver_param_saved);
      File file = new File(activity.getExternalFilesDir("param"), "spray.param");
      // Line one is aptype as number:value pairs counted from 1, so entry 1 is 1 and entry 2 is 6.
      // Line two is pid the same way. Line three is positionY before positionX, that is -0.5 then
      // 1.5.
      assertEquals(Arrays.asList("1:1,2:6,3:0,4:2,5:253,6:0,7:150,8:0,9:80",
            "1:100,2:20,3:5,4:100,5:20,6:5,7:300,8:40", "-0.5,1.5"), Files.readAllLines(file.toPath()));
   }

   @Test
   public void writeParametersSendsTheChosenFile() throws Exception {
      tap(1);
      click(R.id.write_param);
      awaitToast(R.string.ver_param_not_found);

      File dir = activity.getExternalFilesDir("param");
      Files.write(new File(dir, "a.param").toPath(), Arrays.asList("1:5,2:7", "1:3", "2.5,1.0"));
      // Differs from a.param only in the entry "2", which has no value; this file is the one
      // expected to give the read-failed toast below.
      Files.write(new File(dir, "b.param").toPath(), Arrays.asList("1:5,2", "1:3", "2.5,1.0"));
      // Radio item 0 is taken to be a.param and item 1 to be b.param, as the toast checked for
      // each shows.
      for (int item = 0; item < 2; item++) {
         click(R.id.write_param);
         ((RadioGroup)inDialog(R.id.radio)).getChildAt(item).performClick();
         inDialog(R.id.confirm).performClick();
         awaitToast(item == 0 ? R.string.ver_param_upload_done : R.string.ver_param_read_failed);
      }
      // Only entries 1 and 2 change, to 5 and 7; entries 3 to 9 keep reset's values. The line
      // "2.5,1.0" sets Y to 2.5 and X to 1.0, the same Y-first order the read test saves.
      assertArrayEquals(new int[]{5, 7, 0, 2, 253, 0, 150, 0, 80}, drone.aptype);
      assertEquals(3, drone.pid[0]);
      assertEquals(1.0f, drone.positionX, 0);
      assertEquals(2.5f, drone.positionY, 0);
   }
}
