/*
 * Collects several lines of text in a dialog and returns them as a list. Fields are queued with
 * addField before the dialog is shown. onCreate then inflates one EditText per field, in order,
 * and keeps each in editTexts. The confirm callback therefore gets the trimmed texts in the same
 * order the fields were added. Either button closes the dialog after its callback has run.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ViewIds
import com.ixdenix.fmtool.R

class TextEditDialog(ctx: Context, private val title: String) :
    Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    /**
     * Must be set before confirm is tapped, since it has no default.
     */
    private lateinit var confirmListener: (items: List<String>) -> Unit
    private var cancelListener: (() -> Unit)? = null
    private val items = ArrayList<EditItem>()
    private val editTexts = ArrayList<EditText>()

    fun addField(hint: String): TextEditDialog {
        items.add(EditItem("", hint, EditorInfo.TYPE_CLASS_TEXT))
        return this
    }

    fun setConfirmListener(l: (items: List<String>) -> Unit): TextEditDialog {
        confirmListener = l
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel -> {
                cancelListener?.invoke()
            }
            R.id.confirm -> {
                // Blank fields arrive as empty strings, so the list has one entry per field.
                confirmListener(editTexts.map { it.text.toString().trim() })
            }
            else -> return
        }
        // Clicks from any other view have already returned, so only the two buttons reach this
        // line.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_textedit)
        findViewById<TextView>(ViewIds.tvTitle).text = title
        findViewById<TextView>(ViewIds.confirm).setOnClickListener(this)
        findViewById<TextView>(ViewIds.cancel).setOnClickListener(this)
        findViewById<View>(ViewIds.blueline).visibility = View.INVISIBLE
        val inflater = LayoutInflater.from(context)
        items.forEach {
            // Passing the container as parent without attaching it gives the EditText the
            // container's layout params before addView.
            val item = inflater.inflate(
                R.layout.item_dialog_textedit,
                findViewById<LinearLayout>(ViewIds.container),
                false
            ) as EditText
            item.setText(it.text)
            item.hint = it.hint
            item.inputType = it.inputType
            findViewById<LinearLayout>(ViewIds.container).addView(item)
            editTexts.add(item)
        }
    }

    private class EditItem(
        val text: String,
        val hint: String,
        val inputType: Int
    )
}
