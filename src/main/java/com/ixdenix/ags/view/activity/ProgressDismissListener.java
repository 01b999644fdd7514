/*
 * Click listener for the cancel button on a reused progress dialog: it dismisses that dialog
 * first, then runs the stored callback.
 */
package com.ixdenix.ags.view.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

final class ProgressDismissListener implements View.OnClickListener {
    final AlertDialog dlg;
    final Function0 callback;

    @Override
    public final void onClick(View it) {
        this.dlg.dismiss();
        this.callback.invoke();
    }

    ProgressDismissListener(AlertDialog dlg, Function0 callback) {
        this.dlg = dlg;
        this.callback = callback;
    }
}
