/*
 * Click listener for the cancel button on a newly built progress dialog: it dismisses that dialog,
 * then runs the callback it was given.
 */
package com.ixdenix.ags.view.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

final class ProgressCancelListener implements View.OnClickListener {
    final AlertDialog dlg;
    final Function0 callback;

    @Override
    public final void onClick(View it) {
        this.dlg.dismiss();
        this.callback.invoke();
    }

    ProgressCancelListener(AlertDialog dlg, Function0 callback) {
        this.dlg = dlg;
        this.callback = callback;
    }
}
