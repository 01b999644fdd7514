/*
 * Settings screen that waits until all requested permissions are granted, then shows the enabled
 * setting items as tiles, pageSize per page, in a ViewPager2. A SimpleIndicator follows the
 * pager's scroll position. Tapping a tile makes its item id the selection, swaps the matching
 * fragment into the container and rebinds every page so the highlight moves. selectedId is the
 * state shared by tile binding, click handling and page positioning. findCachedView remembers
 * found views by id.
 */
package com.ixdenix.ags.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ixdenix.ags.view.fragment.settings.ControllerFragment;
import com.ixdenix.ags.view.fragment.settings.SortieFragment;
import com.ixdenix.ags.view.fragment.settings.VersionFragment;
import com.ixdenix.api.widget.SimpleIndicator;
import com.ixdenix.fmtool.R;

import app.ViewIds;
import app.ui.base.BaseFragment;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class SettingActivity extends ToolbarActivity {
   /**
    * Number of tiles per page; it sets both how many tiles each panel holds and the page
    * arithmetic.
    */
   private int pageSize;
   /**
    * All items, including disabled ones; filterEnabled picks those that are shown.
    */
   private final List<SettingActivity.SettingItem> items;
   /**
    * Id of the highlighted tile and of the fragment shown; tile views carry item ids, so clicks
    * are compared against it.
    */
   private int selectedId;
   /**
    * Created only after permissions are granted; applySelection and updatePager use it, so they
    * can run only after that.
    */
   private SettingAdapter adapter;
   private HashMap<Integer, View> viewCache;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ((TextView)this.findCachedView(ViewIds.title)).setText(R.string.setting);
      // If any of these seven is denied, ensurePermissions finishes the activity and the pager is
      // never set up.
      this.ensurePermissions(new String[]{"android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new Function0<Unit>() {
         @Override
         public Unit invoke() {
            SettingActivity.this.adapter = SettingActivity.this.new SettingAdapter(SettingActivity.this);
            ViewPager2 pager = (ViewPager2)SettingActivity.this.findCachedView(ViewIds.pager);
            pager.setAdapter(SettingActivity.this.adapter);
            ((ViewPager2)SettingActivity.this.findCachedView(ViewIds.pager)).registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
               @Override
               public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                  ((SimpleIndicator)SettingActivity.this.findCachedView(ViewIds.indicator)).setProgress(position + positionOffset);
               }

               @Override
               public void onPageSelected(int position) {
                  ((SimpleIndicator)SettingActivity.this.findCachedView(ViewIds.indicator)).setProgress(position);
               }
            });
            // Shows the normal title and selects item 0, replacing the fragment.
            SettingActivity.this.setupItems(false, false);
            return Unit.INSTANCE;
         }
      });
   }

   // falls back to the first item's id when the id is not in the list
   private final int indexOfId(int id, List<SettingActivity.SettingItem> items) {
      Iterator<SettingActivity.SettingItem> iterator = items.iterator();
      int position = 0;

      int found;
      while(true) {
         if (iterator.hasNext()) {
            SettingActivity.SettingItem it = iterator.next();
            if (id != it.getId()) {
               ++position;
               continue;
            }

            found = position;
            break;
         }

         found = -1;
         break;
      }

      int index;
      if (found == -1) {
         this.selectedId = items.get(0).getId();
         index = 0;
      } else {
         index = found;
      }

      return index;
   }

   /**
    * Copies at most num items starting at start, e.g. 3 items, start 0, num 4 gives all 3; a start
    * past the end gives an empty list.
    */
   private final List<SettingActivity.SettingItem> pageItems(List<SettingActivity.SettingItem> allItems, int start, int num) {
      List<SettingActivity.SettingItem> sites = new ArrayList<>();
      int i = start;

      for(; i < allItems.size() && sites.size() < num; ++i) {
         sites.add(allItems.get(i));
      }

      return sites;
   }

   private final List<SettingActivity.SettingItem> filterEnabled(List<SettingActivity.SettingItem> allItems) {
      List<SettingActivity.SettingItem> enabled = new ArrayList<>();
      Iterator<SettingActivity.SettingItem> iterator = allItems.iterator();

      while(iterator.hasNext()) {
         SettingActivity.SettingItem it = iterator.next();
         if (it.isEnabled()) {
            enabled.add(it);
         }
      }

      return enabled;
   }

   /**
    * Ceiling division with num above zero: 3 items at 4 per page gives (3+3)/4 = 1 page, 5 items
    * gives 2, none gives 0.
    */
   private final int pageCount(List<SettingActivity.SettingItem> allItems, int num) {
      return (allItems.size() + num - 1) / num;
   }

   /**
    * The full rebind is needed because the old and the new selected tile may sit on different
    * pages.
    */
   private final void applySelection(int id) {
      this.selectedId = id;
      this.showFragment(id);
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Id 0 maps to ControllerFragment, id 2 to SortieFragment, and any other id to VersionFragment;
    * each call creates a new fragment.
    */
   private final void showFragment(int id) {
      BaseFragment fragment;
      switch(id) {
      case 0:
         fragment = new ControllerFragment();
         break;

      case 2:
         fragment = new SortieFragment();
         break;

      default:
         fragment = new VersionFragment();
      }

      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.container, fragment);
      transaction.commit();
   }

   /**
    * Resets the selection to id 0 every time; advanced only picks the title, and forced skips the
    * fragment swap.
    */
   private final void setupItems(boolean advanced, boolean forced) {
      List<SettingActivity.SettingItem> allItems = this.filterEnabled(this.items);
      this.selectedId = 0;
      this.updatePager(allItems);
      ((TextView)this.findCachedView(ViewIds.title)).setText(advanced ? R.string.advanced_setting : R.string.setting);
      if (!forced) {
         this.showFragment(this.selectedId);
      }

   }

   private final void updatePager(List<SettingActivity.SettingItem> allItems) {
      // Page holding the selection, e.g. list position 5 at 4 per page is page 1.
      final int page = this.indexOfId(this.selectedId, allItems) / this.pageSize;
      SimpleIndicator indicator = (SimpleIndicator)this.findCachedView(ViewIds.indicator);
      indicator.setCount(this.pageCount(allItems, this.pageSize));
      indicator.setProgress(page);
      this.adapter.setItems(allItems);
      this.adapter.notifyDataSetChanged();
      // Posted to the current thread's looper, so the smooth scroll starts 200 ms after the data
      // change above.
      new Handler().postDelayed(new Runnable() {
         @Override
         public final void run() {
            ((ViewPager2)SettingActivity.this.findCachedView(ViewIds.pager)).setCurrentItem(page, true);
         }
      }, 200L);
   }

   /**
    * Looks up each id once and reuses the view; a null result is stored but still missed by get,
    * so the lookup is repeated next time.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      View view = this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   public SettingActivity() {
      super(R.layout.activity_setting);
      // Three enabled items with ids 0, 1 and 2, which fit on a single page of four.
      SettingActivity.SettingItem[] settingItems = new SettingActivity.SettingItem[]{new SettingActivity.SettingItem(R.drawable.setting_controller, R.string.setting_controller, 0, true), new SettingActivity.SettingItem(R.drawable.setting_version, R.string.setting_version, 1, true), new SettingActivity.SettingItem(R.drawable.setting_version, R.string.setting_version, 2, true)};
      this.items = CollectionsKt.mutableListOf(settingItems);
      this.pageSize = 4;
   }

   private static final class SettingItem {
      private final int icon;
      private final int title;
      private final int id;
      private boolean enabled;

      public SettingItem(int icon, int title, int id, boolean enabled) {
         this.icon = icon;
         this.title = title;
         this.id = id;
         this.enabled = enabled;
      }

      public final int getId() {
         return this.id;
      }

      public final int getIcon() {
         return this.icon;
      }

      public final boolean isEnabled() {
         return this.enabled;
      }

      public final int getTitle() {
         return this.title;
      }
   }

   /**
    * One page of tiles; every child tile gets this listener, and clicking the already selected id
    * is ignored.
    */
   private final class SettingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final LinearLayout panel;

      @Override
      public void onClick(View view) {
         if (view != null && view.getId() != SettingActivity.this.selectedId) {
            SettingActivity.this.applySelection(view.getId());
         }

      }

      public final LinearLayout getPanel() {
         return this.panel;
      }

      public SettingHolder(LinearLayout panel) {
         super(panel);
         this.panel = panel;
         int i = 0;

         for(int count = this.panel.getChildCount(); i < count; ++i) {
            this.panel.getChildAt(i).setOnClickListener(this);
         }

      }
   }

   /**
    * Each adapter position is a page of tiles, not a single item.
    */
   private final class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
      private List<SettingActivity.SettingItem> items;
      private final Context context;

      @Override
      public SettingActivity.SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         // Every panel gets exactly pageSize tiles, which bindPanel relies on when it indexes
         // children.
         LinearLayout panel = this.createPanel(SettingActivity.this.pageSize);
         return SettingActivity.this.new SettingHolder(panel);
      }

      @Override
      public void onBindViewHolder(SettingActivity.SettingHolder holder, int position) {
         // The page's first item is position times pageSize, e.g. page 1 starts at item 4.
         this.bindPanel(holder.getPanel(), this.items, position * SettingActivity.this.pageSize, SettingActivity.this.pageSize);
      }

      @Override
      public int getItemCount() {
         return SettingActivity.this.pageCount(this.items, SettingActivity.this.pageSize);
      }

      public final void setItems(List<SettingActivity.SettingItem> items) {
         this.items = items;
      }

      public SettingAdapter(Context context) {
         super();
         this.context = context;
         // Starts empty, so the pager has zero pages until setItems is called.
         this.items = CollectionsKt.emptyList();
      }

      private final LinearLayout createPanel(int num) {
         LinearLayout panel = new LinearLayout(this.context);
         // ViewPager2 requires each page to fill it, so the panel must be MATCH_PARENT in both
         // directions.
         panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
         panel.setOrientation(LinearLayout.HORIZONTAL);
         int i = 0;

         for(int count = num; i < count; ++i) {
            // Inflated against the panel without attaching, so the tile's layout params are
            // resolved for a LinearLayout before addView.
            panel.addView(SettingActivity.this.getLayoutInflater().inflate(R.layout.item_setting, panel, false));
         }

         return panel;
      }

      private final View bindPanel(LinearLayout panel, List<SettingActivity.SettingItem> allItems, int start, int num) {
         int i = 0;
         List<SettingActivity.SettingItem> items = SettingActivity.this.pageItems(allItems, start, num);

         for(int count = num; i < count; ++i) {
            View item = panel.getChildAt(i);
            int index = i;
            int size = items.size();
            if (index >= size) {
               // Unused tiles on a short last page stay invisible but hold their space, so the
               // remaining tiles keep their width.
               item.setVisibility(View.INVISIBLE);
            } else {
               item.setVisibility(View.VISIBLE);
               ImageView image = (ImageView)item.findViewById(R.id.image);
               TextView title = (TextView)item.findViewById(R.id.title);
               image.setImageResource(items.get(i).getIcon());
               title.setText(items.get(i).getTitle());
               // The view id becomes the item id, which is what SettingHolder.onClick reads to
               // pick the selection.
               item.setId(items.get(i).getId());
               item.setSelected(SettingActivity.this.selectedId == items.get(i).getId());
            }
         }

         return panel;
      }
   }
}
