/*
 * Activity base that adds a toolbar to BaseActivity. After the parent's onCreate has set the
 * content view, it switches to a light status bar and installs R.id.toolbar as the support action
 * bar, with the up arrow shown and the title hidden. Pressing up acts like the back button.
 */
package com.ixdenix.ags.view.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixdenix.fmtool.R;

public abstract class ToolbarActivity extends BaseActivity {
   private final void setupToolbar() {
      // Has to run after setContentView, which the parent's onCreate performs, so the toolbar can
      // be found.
      this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
      ActionBar bar = this.getSupportActionBar();
      if (bar != null) {
         bar.setDisplayHomeAsUpEnabled(true);
         bar.setDisplayShowHomeEnabled(true);
         // The title is hidden here; SettingActivity writes its heading into its own title view
         // instead.
         bar.setDisplayShowTitleEnabled(false);
      }
   }

   @Override
   public boolean onSupportNavigateUp() {
      this.onBackPressed();
      // Returning true marks the up press as handled after it has been passed to back handling.
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setLightStatusBar(true);
      this.setupToolbar();
   }

   public final void removeViewOnToolbar(View view) {
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      if (toolbar != null) {
         toolbar.removeView(view);
      }

   }

   public ToolbarActivity(int layoutRes) {
      super(layoutRes);
   }
}
