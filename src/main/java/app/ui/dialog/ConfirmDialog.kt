/*
 * Shows a titled question with confirm and cancel buttons. Callers chain onPositive and onNegative
 * before show; a click dismisses the dialog and then runs the matching callback. Either callback
 * may be left unset, and that button then only closes the dialog. Java callers also get a
 * two-argument constructor with no body through JvmOverloads.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.ViewIds
import com.ixdenix.fmtool.R

/**
 * A question with confirm and cancel; the body is left out when null or blank. It cannot be
 * dismissed by back or an outside tap, only by its two buttons.
 */
class ConfirmDialog @JvmOverloads constructor(
    ctx: Context,
    private val title: String,
    private val body: String? = null
) : Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    /**
     * Each onPositive or onNegative call replaces the earlier callback; both setters return this
     * for chaining.
     */
    private var positiveListener: (() -> Unit)? = null
    private var negativeListener: (() -> Unit)? = null

    fun onPositive(l: () -> Unit): ConfirmDialog {
        positiveListener = l
        return this
    }

    fun onNegative(l: () -> Unit): ConfirmDialog {
        negativeListener = l
        return this
    }

    override fun onClick(v: View?) {
        // A null view or any other id falls through the when and does nothing.
        when (v?.id) {
            R.id.confirm -> {
                // The dialog is dismissed before the callback runs, so the callback always finds
                // it closed.
                dismiss()
                positiveListener?.invoke()
            }
            R.id.cancel -> {
                dismiss()
                negativeListener?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        findViewById<TextView>(ViewIds.confirm).setOnClickListener(this)
        findViewById<TextView>(ViewIds.cancel).setOnClickListener(this)
        setCancelable(false)
        findViewById<TextView>(ViewIds.title).text = title
        if (!body.isNullOrBlank()) {
            findViewById<TextView>(R.id.body).text = body
        } else {
            findViewById<TextView>(R.id.body).visibility = View.GONE
        }
    }
}
