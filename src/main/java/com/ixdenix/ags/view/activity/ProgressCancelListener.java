package com.ixdenix.ags.view.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Cancel handler for a newly built progress dialog. It closes the dialog, then runs the callback.
 */
final class ProgressCancelListener implements View.OnClickListener {
    final AlertDialog dlg;
    final d.r.b.a callback;

    @Override
    public final void onClick(View it) {
        this.dlg.dismiss();
        this.callback.b();
    }

    ProgressCancelListener(AlertDialog dlg, d.r.b.a callback) {
        this.dlg = dlg;
        this.callback = callback;
    }
}
