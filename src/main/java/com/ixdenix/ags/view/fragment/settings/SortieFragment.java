/*
 * Lets the user type a number and, on submit, passes it to setMode of the drone currently selected
 * in DroneManager. Views are looked up through a per-view cache that is emptied when the view is
 * destroyed.
 */
package com.ixdenix.ags.view.fragment.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ViewIds;
import app.drone.DroneManager;
import app.drone.DroneSession;
import app.ui.base.BaseFragment;

import com.ixdenix.fmtool.R;

import java.util.HashMap;

public final class SortieFragment extends BaseFragment {
   private HashMap viewCache;
   
   public SortieFragment() {
      super(R.layout.fragment_sortie);
   }
   
   // Looks up a view by id once and caches it until the view is destroyed.
   public View findChildView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }
      
      // A null entry means the id was not yet looked up or was found as null, and both lead to a
      // fresh search. Without a root view, null is returned and nothing is cached.
      View cached = (View)this.viewCache.get(id);
      View result;
      if ((result = cached) == null) {
         result = this.getView();
         cached = result;
         if (result != null) {
            cached = result.findViewById(id);
            this.viewCache.put(id, cached);
         }
         
         result = cached;
      }
      
      return result;
   }
   
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Emptying the cache keeps views from a destroyed hierarchy from being returned after
      // recreation.
      this.onCleanup();
   }
	
   @Override
   public void onCleanup() {
      if(this.viewCache != null) {
         this.viewCache.clear();
      }
   }
	
   @Override
   public void refreshView() {
      TextView submit = (TextView)this.findChildView(ViewIds.SUBMIT);
      submit.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            EditText countInput = (EditText)SortieFragment.this.findChildView(ViewIds.COUNT);
            String text = countInput.getText().toString();
            // Blank input, such as an empty field or only spaces, is ignored.
            if (!kotlin.text.StringsKt.isBlank(text)) {
               // Text that is not a whole number in int range, for example "12a" or "3000000000",
               // gives null and sends nothing.
               Integer count = kotlin.text.StringsKt.toIntOrNull(text);
               DroneSession session = DroneManager.instance.getSelectedDrone();
               // Nothing is sent when no drone is selected or the text did not parse.
               if (session != null && count != null) {
                  session.setMode(count);
               }
            }
            
         }
      });
   }
   
}
