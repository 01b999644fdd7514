/*
 * Base activity for screens built from a single layout, which it sets in onCreate from the id
 * passed to its constructor. It holds a main-thread coroutine scope and cancels it in onDestroy.
 * It listens to a MessageViewModel: raw messages open, update or close one shared progress dialog,
 * or show a confirm dialog, while status messages become toasts and are then cleared. Permission
 * requests return their result through a stored callback once the system answers. Activity results
 * go to callbacks kept by request code.
 */
package com.ixdenix.ags.view.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.bluetooth2.MessageViewModel;
import app.io.MappedLogWriter;
import app.toast.ToastKt;
import app.ui.dialog.ConfirmDialog;

import com.ixdenix.fmtool.R;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseActivity extends AppCompatActivity implements CoroutineScope {
   /**
    * Made with MainScope in the constructor; getCoroutineContext delegates to it, and onDestroy
    * cancels it so coroutines launched on this activity stop with it.
    */
   private final CoroutineScope scope;
   private final int layoutRes;
   /**
    * The single loading dialog; null means none exists, so showProgressDialog builds one,
    * otherwise it reuses this one instead of stacking dialogs.
    */
   private AlertDialog progressDialog;
   /**
    * Assigned in onCreate before the observers are registered; their callbacks read it to clear
    * messages or set the active flag.
    */
   private MessageViewModel vm;
   /**
    * Stored only when the system has to ask; a later request overwrites it, and
    * onRequestPermissionsResult invokes it without clearing it.
    */
   private Function1<? super Boolean, Unit> permissionCallback;
   /**
    * Callbacks keyed by request code, consumed and removed in onActivityResult and dropped in
    * onDestroy.
    */
   private final Map<Integer, Function1<Intent, Unit>> activityResults;

   /**
    * Runs only on API 23 and later, where the light-status-bar flag exists. Both branches keep
    * LAYOUT_FULLSCREEN so content stays drawn under the status bar; false only drops the dark-icon
    * flag. The call replaces all system UI visibility flags at once.
    */
   public final void setLightStatusBar(boolean light) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         Window window = this.getWindow();
         View decorView = window.getDecorView();
         decorView.setSystemUiVisibility(light
               ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
               : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }

   }

   /**
    * Scoped to this activity through ViewModelProvider, so the same instance comes back after a
    * configuration change.
    */
   public MessageViewModel createViewModel() {
      return new ViewModelProvider(this).get(MessageViewModel.class);
   }

   /**
    * Clearing the field makes the next showProgressDialog inflate a fresh dialog; with no dialog
    * this does nothing.
    */
   public final void dismissProgressDialog() {
      AlertDialog dlg = this.progressDialog;
      if (dlg != null) {
         if (dlg.isShowing()) {
            dlg.dismiss();
         }
         this.progressDialog = null;
      }

   }

   /**
    * Null, empty or whitespace-only text shows nothing.
    */
   public void showToast(boolean success, String text) {
      if (text != null && !StringsKt.isBlank(text)) {
         ToastKt.showToastText(this, text);
      }

   }

   /**
    * If every permission is already held, the block runs at once with true; otherwise it is stored
    * and the system is asked under request code 54321, with the answer arriving in
    * onRequestPermissionsResult.
    */
   public final void requestPermissions(String[] permissions, Function1<? super Boolean, Unit> block) {
      if (EasyPermissions.hasPermissions(this, Arrays.copyOf(permissions, permissions.length))) {
         block.invoke(Boolean.TRUE);
      } else {
         this.permissionCallback = block;
         EasyPermissions.requestPermissions(this, this.getString(R.string.permission_reqired), 54321, Arrays.copyOf(permissions, permissions.length));
      }

   }

   /**
    * The block runs only if all permissions are granted; any denial finishes the activity.
    */
   public final void ensurePermissions(String[] permissions, final Function0<Unit> block) {
      this.requestPermissions(Arrays.copyOf(permissions, permissions.length), new Function1<Boolean, Unit>() {
         @Override
         public Unit invoke(Boolean success) {
            if (success) {
               block.invoke();
            } else {
               BaseActivity.this.finish();
            }

            return Unit.INSTANCE;
         }
      });
   }

   /**
    * Reuses the existing dialog when there is one, updating only its text and cancel button.
    * The cancel button appears only when a callback is given.
    */
   public final void showProgressDialog(String text, Function0<Unit> callback) {
      AlertDialog current = this.progressDialog;
      if (current != null) {
         View view = current.findViewById(R.id.loading_text);
         TextView loadingText = (TextView)view;
         loadingText.setText(text);
         view = current.findViewById(R.id.bottom);
         view.setVisibility(callback != null ? View.VISIBLE : View.GONE);
         view = current.findViewById(R.id.cancel);
         if (callback != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new ProgressDismissListener(current, callback));
         } else {
            view.setVisibility(View.GONE);
         }

         // A cancel click dismisses the dialog but leaves it in progressDialog, so show() is
         // needed to display it again.
         current.show();
      } else {
         View v = this.getLayoutInflater().inflate(R.layout.dialog_loading, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setView(v);
         // Back and outside taps cannot close it; only the cancel button or dismissProgressDialog
         // do.
         builder.setCancelable(false);
         AlertDialog dlg = builder.create();
         View view = v.findViewById(R.id.loading_text);
         ((TextView)view).setText(text);
         view = v.findViewById(R.id.bottom);
         view.setVisibility(callback != null ? View.VISIBLE : View.GONE);
         View btn = v.findViewById(R.id.cancel);
         if (callback != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new ProgressCancelListener(dlg, callback));
         } else {
            btn.setVisibility(View.GONE);
         }

         // Stored so later calls reuse it and dismissProgressDialog can close it.
         this.progressDialog = dlg;
         dlg.show();
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A callback runs only on RESULT_OK. The entry is removed either way, so each callback fires
      // at most once.
      if (resultCode == RESULT_OK) {
         Function1<Intent, Unit> it = this.activityResults.get(requestCode);
         if (it != null) {
            it.invoke(data);
         }
      }

      this.activityResults.remove(requestCode);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // No title; it has to be requested before the content view is set.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The translucent-status flag is cleared so the transparent colour set next is the one the
      // window draws.
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      Window window = this.getWindow();
      window.setStatusBarColor(Color.TRANSPARENT);
      super.onCreate(savedInstanceState);
      this.setContentView(this.layoutRes);
      // Pairs with the "leave" entry written in onDestroy, using the concrete subclass name.
      MappedLogWriter.write("enter " + this.getClass().getSimpleName());
      MessageViewModel viewModel = this.createViewModel();
      this.vm = viewModel;
      // Null closes the progress dialog. TextWithFlag shows or updates it, with a cancel button if
      // cancellable. TitledText replaces it with a confirm dialog. Any other type is ignored.
      viewModel.getRawMessages().observe(this, new Observer<Object>() {
         @Override
         public final void onChanged(Object message) {
            if (message == null) {
               BaseActivity.this.dismissProgressDialog();
            } else {
               String progressText;
               if (message instanceof MessageViewModel.TextWithFlag) {
                  MessageViewModel.TextWithFlag progress = (MessageViewModel.TextWithFlag)message;
                  progressText = progress.getText();
                  if (progress.isCancellable()) {
                     Function0<Unit> it = new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                           // Cancelling the progress dialog clears the view model's messages.
                           BaseActivity.this.vm.clearMessages();
                           return Unit.INSTANCE;
                        }
                     };
                     BaseActivity.this.showProgressDialog(progressText, it);
                  } else {
                     BaseActivity.this.showProgressDialog(progressText, null);
                  }
               } else if (message instanceof MessageViewModel.TitledText) {
                  // The progress dialog is closed first so it does not stay over the confirm
                  // dialog.
                  BaseActivity.this.dismissProgressDialog();
                  MessageViewModel.TitledText titled = (MessageViewModel.TitledText)message;
                  ConfirmDialog dialog = new ConfirmDialog(BaseActivity.this, titled.getTitle(), titled.getBody());
                  dialog.setCancelable(false);
                  dialog.onPositive(new Function0<Unit>() {
                     @Override
                     public Unit invoke() {
                        // The positive and negative answers set the view model's active flag to
                        // true and false.
                        BaseActivity.this.vm.setActive(true);
                        return Unit.INSTANCE;
                     }
                  });
                  dialog.onNegative(new Function0<Unit>() {
                     @Override
                     public Unit invoke() {
                        BaseActivity.this.vm.setActive(false);
                        return Unit.INSTANCE;
                     }
                  });
                  dialog.show();
               }
            }

         }
      });
      this.vm.getMessages().observe(this, new Observer<MessageViewModel.StatusMessage>() {
         @Override
         public final void onChanged(MessageViewModel.StatusMessage it) {
            if (it != null) {
               BaseActivity.this.showToast(it.isSuccess(), it.getText());
               // Cleared right after the toast so the same status message is handled only once.
               BaseActivity.this.vm.clearMessages();
            }

         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Closed here so no dialog window outlives the activity.
      this.dismissProgressDialog();
      // Cancels the job of this activity's own context, which is the MainScope created in the
      // constructor.
      CoroutineScopeKt.cancel(this, null);
      this.activityResults.clear();
      MappedLogWriter.write("leave " + this.getClass().getSimpleName());
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Collects the names whose result is DENIED; grantResults and permissions are read at the
      // same index.
      List<String> denied = new ArrayList<>();
      int i = 0;

      // The callback gets true only when nothing was denied, so an empty result array also yields
      // true.
      for(int length = grantResults.length; i < length; ++i) {
         if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            denied.add(permissions[i]);
         }
      }

      Function1<? super Boolean, Unit> it = this.permissionCallback;
      if (it != null) {
         it.invoke(denied.isEmpty());
      }

   }

   @Override
   public CoroutineContext getCoroutineContext() {
      return this.scope.getCoroutineContext();
   }

   /**
    * The layout id is only stored here and set as the content view in onCreate.
    */
   public BaseActivity(int layoutRes) {
      this.layoutRes = layoutRes;
      this.scope = CoroutineScopeKt.MainScope();
      this.activityResults = new LinkedHashMap<>();
   }
}
