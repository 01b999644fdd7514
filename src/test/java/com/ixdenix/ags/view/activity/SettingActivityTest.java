/*
 * Exercises SettingActivity under Robolectric. The start helper grants the permissions the screen
 * uses, builds the activity and idles the main looper. Each test then clicks tiles or buttons,
 * idles again and checks the fragments, the stored settings and the DroneManager state. Clicks are
 * followed by idle() so that work posted to the main looper has run before the checks.
 * DroneManager.instance is shared across tests, so the tests that read its state call
 * StandIn.fresh first.
 */
package com.ixdenix.ags.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.drone.DroneManager;
import app.link.StandIn;
import app.repo.ConfigStore;
import app.ui.dialog.ConfirmDialog;

import com.ixdenix.ags.view.fragment.settings.ControllerFragment;
import com.ixdenix.ags.view.fragment.settings.VersionFragment;
import com.ixdenix.ags.view.widget.ButtonGroup;
import com.ixdenix.api.widget.SimpleIndicator;
import com.ixdenix.fmtool.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
   private static SettingActivity start() {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
      // setup() takes the activity through create, start and resume until it is visible, and the
      // following 300 ms idle lets the first page's work finish.
      SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
      idle();
      return activity;
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
   }

   private static ViewGroup tiles(SettingActivity activity) {
      ViewPager2 pager = activity.findViewById(R.id.pager);
      // The tiles sit in the first item view of the RecyclerView inside the ViewPager2, so this
      // lookup depends on the pager having laid out its first page.
      return (ViewGroup)((RecyclerView)pager.getChildAt(0)).getChildAt(0);
   }

   @Test
   public void startShowsControllerPageAndTilesSwapIt() {
      SettingActivity activity = start();
      TextView title = activity.findViewById(R.id.toolbar).findViewById(R.id.title);
      assertEquals(activity.getString(R.string.setting), title.getText().toString());
      // The pager has a single page, so every tile is on the page that tiles() reads.
      assertEquals(1, ((ViewPager2)activity.findViewById(R.id.pager)).getAdapter().getItemCount());
      assertTrue(activity.findViewById(R.id.indicator) instanceof SimpleIndicator);
      FragmentManager fm = activity.getSupportFragmentManager();
      assertTrue(fm.findFragmentById(R.id.container) instanceof ControllerFragment);

      // Clicking tile 1 replaces ControllerFragment in the container with VersionFragment.
      tiles(activity).getChildAt(1).performClick();
      idle();
      Fragment version = fm.findFragmentById(R.id.container);
      assertTrue(version instanceof VersionFragment);
      // the selected tile again: the page stays as it is
      tiles(activity).getChildAt(1).performClick();
      idle();
      // assertSame rather than instanceof: the same fragment object has to remain, so clicking the
      // selected tile must not create a new page.
      assertSame(version, fm.findFragmentById(R.id.container));
   }

   @Test
   public void connectionChoiceStoresItListsFoundDevicesOnceAndConnects() {
      StandIn.fresh();
      BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
      // The adapter is enabled before the activity starts, so the activity sees Bluetooth on from
      // the beginning.
      shadowOf(bt).setEnabled(true);
      SettingActivity activity = start();
      ButtonGroup operType = activity.findViewById(R.id.operType);
      // Button 0 of operType is the choice that ConfigStore stores as "bt".
      operType.getChildAt(0).performClick();
      idle();
      assertEquals("bt", new ConfigStore(activity).getConnection());

      // the same address found twice, the second time under another name
      String address = "00:11:22:33:44:55";
      // Two device objects with the same address but different names check that the list holds one
      // entry per address.
      BluetoothDevice first = ShadowBluetoothDevice.newInstance(address);
      shadowOf(first).setName("Drone");
      BluetoothDevice again = ShadowBluetoothDevice.newInstance(address);
      shadowOf(again).setName("Drone 2");
      for (BluetoothDevice device : new BluetoothDevice[]{first, again}) {
         activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
         idle();
      }
      ListView list = activity.findViewById(R.id.bt_list);
      assertEquals(1, list.getAdapter().getCount());
      // The single entry keeps the first name seen, formatted as the name followed by the address
      // in parentheses.
      assertEquals("Drone (" + address + ")", ((TextView)list.getAdapter().getView(0, null, list)).getText().toString());

      // tapping the device connects to it: the connected frame shows in place of the list
      list.performItemClick(null, 0, 0);
      // The wait polls DroneManager until its connection state reaches 2, and the panels below are
      // checked only after that.
      StandIn.await(() -> Integer.valueOf(2).equals(DroneManager.instance.getConnectionState().getValue()));
      assertEquals(View.GONE, activity.findViewById(R.id.wait_panel).getVisibility());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.frame).getVisibility());
      assertEquals(View.GONE, list.getVisibility());

      // USB: stored, and the link reopens over the USB serial adapter
      StandIn.attachUsb(activity);
      operType.getChildAt(1).performClick();
      idle();
      assertEquals("usb", new ConfigStore(activity).getConnection());
      StandIn.await(() -> Integer.valueOf(2).equals(DroneManager.instance.getConnectionState().getValue()));
   }

   @Test
   public void stickModeIsSentOnlyAfterConfirmCancelRestoresItAndTheLinksModeShows() {
      // DroneManager's state outlives a test
      StandIn.fresh();
      SettingActivity activity = start();
      ButtonGroup type = activity.findViewById(R.id.type);
      // Choosing the second stick mode only opens a ConfirmDialog; the type state stays null until
      // confirm is pressed.
      type.getChildAt(1).performClick();
      ConfirmDialog dialog = (ConfirmDialog)ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(null, DroneManager.instance.getTypeState().getValue());
      dialog.findViewById(R.id.confirm).performClick();
      idle();
      // Once confirmed, the mode is sent and DroneManager's type state holds "us".
      assertEquals("us", DroneManager.instance.getTypeState().getValue());

      type.getChildAt(0).performClick();
      ((ConfirmDialog)ShadowDialog.getLatestDialog()).findViewById(R.id.cancel).performClick();
      idle();
      // Cancel leaves the sent mode as it was and puts the radio buttons back on the previous
      // choice.
      assertEquals("us", DroneManager.instance.getTypeState().getValue());
      assertTrue(((RadioButton)type.getChildAt(1)).isChecked());
      assertFalse(((RadioButton)type.getChildAt(0)).isChecked());

      // a mode the link reports moves the buttons; one it doesn't know is told in a toast
      DroneManager.instance.onEvent("type", "jp");
      // A known mode reported by the link checks its button, here button 0 for "jp", without a
      // dialog.
      idle();
      assertTrue(((RadioButton)type.getChildAt(0)).isChecked());
      DroneManager.instance.onEvent("type", "unknown");
      // An unknown mode leaves the buttons as they were and is reported in a controller_unknown
      // toast.
      idle();
      assertTrue(((RadioButton)type.getChildAt(0)).isChecked());
      assertEquals(activity.getString(R.string.controller_unknown), ShadowToast.getTextOfLatestToast());
   }
}
