/*
 * Drives a controller settings screen with two button groups: one picks Bluetooth or USB as the
 * link to the drone, the other picks the "jp" or "us" region. refreshView reads the stored link
 * from ConfigStore, wires the views, and subscribes to BluetoothViewModel for scan state and found
 * devices, and to DroneManager.instance for connection state and region type. Those updates switch
 * panels and the region buttons. User choices flow back out: the link is saved to ConfigStore and
 * sent through DroneManager, a tapped device starts a Bluetooth connect, and a region change is
 * sent only after a confirm dialog. Views are looked up through a per-view cache that
 * onDestroyView empties.
 */
package com.ixdenix.ags.view.fragment.settings;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.bluetooth2.BluetoothViewModel;
import app.ViewIds;
import app.drone.DroneManager;
import app.repo.ConfigStore;
import app.ui.base.BaseFragment;
import app.ui.dialog.ConfirmDialog;

import com.ixdenix.ags.view.widget.BluetoothDeviceAdapter;
import com.ixdenix.ags.view.widget.ButtonGroup;
import com.ixdenix.fmtool.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class ControllerFragment extends BaseFragment implements ButtonGroup.OnSelectListener, View.OnClickListener {
   
   /**
    * Last region index accepted by the user or reported by the drone; cancelling the region dialog
    * puts the TYPE group back to it. It starts at 3, which matches neither button index 0 nor 1.
    */
   private int choice = 3;
   
   /**
    * Created in refreshView, and applyConnectionType uses it, so that method needs refreshView to
    * have run first.
    */
   private ConfigStore config;
   
   /**
    * Obtained from ViewModelProvider near the end of refreshView; the device click listener,
    * applyConnectionType and the connection-state observer all read it, so they depend on
    * refreshView having run.
    */
   private BluetoothViewModel viewModel;
   
   /**
    * Built anew in each refreshView and filled by the devices observer; the list item click reads
    * the device at the tapped position from it.
    */
   private BluetoothDeviceAdapter adapter;
   
   /**
    * Maps view ids to found views; created lazily and cleared in onCleanup.
    */
   private HashMap viewCache;
   
   public ControllerFragment() {
      super(R.layout.fragment_controller);
   }
   
   /**
    * Runs on the confirm button of the region dialog: index 0 sends "jp" and 1 sends "us". choice
    * is stored first, so any other index changes it without sending anything.
    */
   private void setType(int type) {
      this.choice = type;
      String region;
      if (type != 0) {
         if (type != 1) {
            return;
         }
         
         region = "us";
      } else {
         region = "jp";
      }
      
      this.sendRegion(region);
   }
   
   /**
    * Applies a link choice from the OPER_TYPE group or the search view, updating the panels first
    * in every case. 0 saves "bt" and starts a scan on the activity; 1 saves "usb", stops any scan
    * and tells DroneManager to switch to USB. Other values reach only updateFrameVisibility, which
    * ignores them.
    */
   private final void applyConnectionType(int type) {
      this.updateFrameVisibility(type);
      if (type != 0) {
         if (type == 1) {
            ConfigStore store = this.config;
            store.setConnection("usb");
            BluetoothViewModel model = this.viewModel;
            model.stopScan();
            DroneManager manager = DroneManager.instance;
            Context context = this.getContext();
            DroneManager.sendCommand(manager, context, "usb", null, 4, null);
         }
      } else {
         ConfigStore store = this.config;
         store.setConnection("bt");
         BluetoothViewModel model = this.viewModel;
         FragmentActivity activity = this.getActivity();
         model.startScan(activity);
      }
      
   }
   /**
    * Bluetooth (0) shows the BT frame with its device list and hides the connected frame; USB (1)
    * hides both frames. Any other value leaves the views unchanged.
    */
   private final void updateFrameVisibility(int type) {
      if (type != 0) {
         if (type == 1) {
            LinearLayout frameBt = (LinearLayout)this.findChildView(ViewIds.FRAME_BT);
            frameBt.setVisibility(View.GONE);
            LinearLayout frame = (LinearLayout)this.findChildView(ViewIds.FRAME);
            frame.setVisibility(View.GONE);
         }
      } else {
         LinearLayout frameBt = (LinearLayout)this.findChildView(ViewIds.FRAME_BT);
         frameBt.setVisibility(View.VISIBLE);
         LinearLayout frame = (LinearLayout)this.findChildView(ViewIds.FRAME);
         frame.setVisibility(View.GONE);
         ListView deviceList = (ListView)this.findChildView(ViewIds.BT_LIST);
         deviceList.setVisibility(View.VISIBLE);
      }
      
   }
   /**
    * Driven by the connection-state observer. true (state 2) swaps the device list for the
    * connected frame; false (state 0) shows the search view and hides the connected frame. The
    * device list is not shown again here; applyConnectionType(0) does that.
    */
   private final void setDeviceListVisible(boolean connected) {
      if (connected) {
         ListView deviceList = (ListView)this.findChildView(ViewIds.BT_LIST);
         deviceList.setVisibility(View.GONE);
         LinearLayout frame = (LinearLayout)this.findChildView(ViewIds.FRAME);
         frame.setVisibility(View.VISIBLE);
      } else {
         TextView search = (TextView)this.findChildView(ViewIds.SEARCH);
         search.setVisibility(View.VISIBLE);
         LinearLayout frame = (LinearLayout)this.findChildView(ViewIds.FRAME);
         frame.setVisibility(View.GONE);
      }
      
   }
   /**
    * Maps the region reported by DroneManager onto the TYPE buttons and records it in choice, so a
    * later cancelled dialog returns to it. Any other string only shows a toast and leaves choice
    * unchanged.
    */
   private final void setRegionChoice(String region) {
      switch (region) {
         case "jp":
            ((ButtonGroup)this.findChildView(ViewIds.TYPE)).setChoice(0);
            this.choice = 0;
            return;
         case "us":
            ((ButtonGroup)this.findChildView(ViewIds.TYPE)).setChoice(1);
            this.choice = 1;
            return;
      }
      
      this.showToastRes(R.string.controller_unknown);
   }
   private final void sendRegion(String region) {
      DroneManager.instance.sendParam("type", region);
   }
   
   // Looks up a view by id once and caches it until the view is destroyed.
   public View findChildView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }
      
      // A null from get means the id was either never looked up or cached as null, so both cases
      // search the hierarchy again.
      View cached = (View)this.viewCache.get(id);
      View result;
      if ((result = cached) == null) {
         View root = this.getView();
         result = cached;
         // Without a root view, such as before the view is created or after it is destroyed,
         // nothing is cached and null is returned.
         if (root != null) {
            result = root.findViewById(id);
            this.viewCache.put(id, result);
         }
      }
      
      return result;
   }
   
   @Override
   public void onChoiceSelected(ButtonGroup v, int index) {
      switch(v.getId()) {
      // Region changes wait for the user through a non-cancelable dialog. Confirm sends the region
      // through setType, and cancel puts the buttons back to the last stored choice.
      case R.id.type:
         Context context = this.getContext();
         String message = this.getString(R.string.controller_change_hand);
         ConfirmDialog dialog = new ConfirmDialog(context, message);
         dialog.setCancelable(false);
         dialog.onPositive(new Function0() {
            @Override
            public Object invoke() {
               ControllerFragment.this.setType(index);
               return Unit.INSTANCE;
            }
         });
         dialog.onNegative(new Function0() {
            @Override
            public Object invoke() {
               ((ButtonGroup)ControllerFragment.this.findChildView(ViewIds.TYPE)).setChoice(ControllerFragment.this.choice);
               return Unit.INSTANCE;
            }
         });
         dialog.show();
         break;
      // Link changes apply at once, without a dialog.
      case R.id.operType:
         this.applyConnectionType(index);
      }
      
   }
   
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Clearing the cache here keeps views of the destroyed hierarchy from being returned after
      // the view is recreated.
      this.onCleanup();
   }

   @Override
   public void onClick(View view) {
      // Only a view with the search id acts, and tapping it reruns the Bluetooth panel setup and
      // scan. Any other view id does nothing.
      if (view != null && view.getId() == R.id.search) {
         this.applyConnectionType(0);
      }
      
   }

   @Override
   public void onCleanup() {
      if(this.viewCache != null) {
         this.viewCache.clear();
      }
   }

   @Override
   public void refreshView() {
      Context context = getContext();
      // A new ConfigStore is made on each refresh; it supplies the stored link used below for the
      // initial OPER_TYPE choice and the search visibility.
      this.config = new ConfigStore(context);
      ConfigStore store = this.config;

      byte connectionChoice;
      // Anything other than exactly "bt", null included, counts as USB. For example, a stored
      // "usb" gives 1 and "bt" gives 0.
      if (!Objects.equals(store.getConnection(), "bt")) {
         connectionChoice = 1;
      } else {
         connectionChoice = 0;
      }

      ((ButtonGroup)this.findChildView(ViewIds.OPER_TYPE))
             .setButtons(connectionChoice, new Integer[]{0, 1}, new String[]{this.getString(R.string.controller_bt), this.getString(R.string.controller_usb)});
      // Shows the panels for the stored link without saving it again or starting a scan, unlike
      // applyConnectionType. The TYPE group below starts at -1, which matches neither button,
      // until DroneManager reports a region.
      this.updateFrameVisibility(connectionChoice);
      ((ButtonGroup)this.findChildView(ViewIds.OPER_TYPE)).setOnSelectListener(this);
      ((ButtonGroup)this.findChildView(ViewIds.TYPE)).setButtons(-1, new Integer[]{0, 1}, new String[]{this.getString(R.string.controller_jp), this.getString(R.string.controller_us)});
      ((ButtonGroup)this.findChildView(ViewIds.TYPE)).setOnSelectListener(this);
      TextView search = (TextView)this.findChildView(ViewIds.SEARCH);
      ConfigStore currentStore = this.config;

      int searchVisibility;
      if (!Objects.equals(currentStore.getConnection(), "bt")) {
         // Invisible, so in USB mode the search view still keeps its space in the layout.
         searchVisibility = View.INVISIBLE;
      } else {
         searchVisibility = View.VISIBLE;
      }

      search.setVisibility(searchVisibility);
      ((TextView)this.findChildView(ViewIds.SEARCH)).setOnClickListener(this);
      ((RelativeLayout)this.findChildView(ViewIds.WAIT_PANEL)).setOnClickListener(this);
      // The adapter is recreated and attached on each refresh, so devices reach it only from the
      // devices observer registered below.
      context = this.getContext();
      this.adapter = new BluetoothDeviceAdapter(context);
      ListView deviceList = (ListView)this.findChildView(ViewIds.BT_LIST);
      BluetoothDeviceAdapter deviceAdapter = this.adapter;

      deviceList.setAdapter(deviceAdapter);
      ((ListView)this.findChildView(ViewIds.BT_LIST))
             .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                   BluetoothDeviceAdapter listAdapter = ControllerFragment.this.adapter;
                   BluetoothDevice dev = listAdapter.getItem(pos);
                   // Tapping the device already being connected does nothing. Otherwise the scan
                   // stops, DroneManager is asked to connect over "bt" to that address, and the
                   // address is recorded until the next connection-state update clears it.
                   if (!Objects.equals(ControllerFragment.this.viewModel.getConnectingAddress(), dev.getAddress())) {
                      ControllerFragment.this.viewModel.stopScan();
                      DroneManager manager = DroneManager.instance;
                      Context fragContext = ControllerFragment.this.getContext();
                      String address = dev.getAddress();
                      manager.sendCommand(fragContext, "bt", address);
                      BluetoothViewModel model = ControllerFragment.this.viewModel;
                      address = dev.getAddress();
                      model.setConnectingAddress(address);
                   }

                }
             });
      // Scoped to this fragment, so the same BluetoothViewModel, with its scan and device data, is
      // returned on later refreshView calls. The listeners above read the field only when they
      // fire, after this assignment.
      ViewModel created = new ViewModelProvider(this).get(BluetoothViewModel.class);
      this.viewModel = (BluetoothViewModel)created;
      BluetoothViewModel model = this.viewModel;

      model.getScanning().observe(this, new Observer<Boolean>() {
         @Override
         public final void onChanged(Boolean b) {
            // While scanning, the progress bar replaces the search view, and when scanning stops
            // the search view comes back. A null value changes nothing.
            if (b != null) {
               boolean scanning = b.booleanValue();
               ProgressBar progress = (ProgressBar)ControllerFragment.this.findChildView(ViewIds.PROGRESS);
               int progressVisibility;
               if (scanning) {
                  progressVisibility = View.VISIBLE;
               } else {
                  progressVisibility = View.GONE;
               }

               progress.setVisibility(progressVisibility);
               TextView searchView = (TextView)ControllerFragment.this.findChildView(ViewIds.SEARCH);
               int searchViewVisibility;
               if (scanning) {
                  searchViewVisibility = View.GONE;
               } else {
                  searchViewVisibility = View.VISIBLE;
               }

               searchView.setVisibility(searchViewVisibility);
            }

         }
      });
      BluetoothViewModel deviceModel = this.viewModel;
      
      deviceModel.getDevices().observe(this, new Observer<List<? extends BluetoothDevice>>() {
         @Override
         public final void onChanged(List<? extends BluetoothDevice> list) {
            // A null list leaves the adapter's devices unchanged.
            if (list != null) {
               ControllerFragment.this.adapter.setDevices(list);
            }
         }
      });
      DroneManager manager = DroneManager.instance;
      manager.getConnectionState().observe(this, new Observer<Integer>() {
         @Override
         public final void onChanged(Integer state) {
            // The connecting address is cleared on every update, whatever its value, so any device
            // can be tapped again afterwards.
            ControllerFragment.this.viewModel.setConnectingAddress("");
            boolean b = false;
            ControllerFragment fragment = ControllerFragment.this;
            // State 1 shows the wait panel. State 2 hides it and shows the connected frame, and
            // state 0 hides it and shows the search view. Null or any other value changes no
            // views.
            if(state == null || state != 0) {
               if(state == null || state != 2) {
                  if(state == null || state != 1) {
                     return;
                  }
                  RelativeLayout waitPanel = (RelativeLayout)fragment.findChildView(ViewIds.WAIT_PANEL);
                  waitPanel.setVisibility(View.VISIBLE);
                  return;
               }
            }
            RelativeLayout waitPanel = (RelativeLayout)fragment.findChildView(ViewIds.WAIT_PANEL);
            waitPanel.setVisibility(View.GONE);
            if(state != null && state == 2) {
               b = true;
            }
   
            fragment.setDeviceListVisible(b);
         }
      });
      manager.getTypeState().observe(this, new Observer<String>() {
         @Override
         public final void onChanged(String s) {
            // Null reports are ignored, and unknown region strings end in a toast from
            // setRegionChoice.
            if (s != null) {
               ControllerFragment.this.setRegionChoice(s);
            }
         }
      });
   }
   
}
