/*
 * Shows a single-choice list in a dialog and reports the chosen position. Items must be added
 * before the dialog is shown, because onCreate turns each one into a RadioButton with id 100000
 * plus its index. On confirm, the checked id is read back and the offset subtracted, and that
 * index is passed to the select listener.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.ViewIds
import com.ixdenix.fmtool.R

class RadioDialog(ctx: Context, private val text: String) :
    Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    private val items = ArrayList<String>()
    private var selectListener: ((Int) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null
    private var checkedIndex = -1

    /**
     * Items added after the dialog has been created are not turned into buttons, because onCreate
     * builds the list only once.
     */
    fun addItem(item: String): RadioDialog {
        items.add(item)
        return this
    }

    /**
     * 设置单击时回调监听，点击以后box自动关闭
     * l : 选中项的下标
     */
    fun setSelectListener(l: (Int) -> Unit): RadioDialog {
        selectListener = l
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.confirm -> {
                val radioGroup = findViewById<RadioGroup>(ViewIds.radio)
                val checkedRadioButtonId = radioGroup.checkedRadioButtonId
                // When no button is checked, the group reports -1, which is below the offset. The
                // dialog then stays open and no listener runs.
                if (checkedRadioButtonId < 100000) return
                dismiss()
                selectListener?.invoke(checkedRadioButtonId - 100000)
            }
            R.id.cancel -> {
                dismiss()
                cancelListener?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_radio)
        findViewById<TextView>(ViewIds.confirm).setOnClickListener(this)
        findViewById<TextView>(ViewIds.cancel).setOnClickListener(this)
        // Back presses and touches outside do not close the dialog, so only the two buttons end
        // it.
        setCancelable(false)
        if (text.isNotBlank()) {
            findViewById<TextView>(ViewIds.title).text = text
        } else {
            findViewById<TextView>(ViewIds.title).visibility = View.GONE
        }
        val inflater = LayoutInflater.from(context)
        var index = 0
        items.forEach {
            val item = inflater.inflate(R.layout.item_dialog_radio, null) as RadioButton
            // 单选按钮的 id 为 100000 加上下标
            item.id = 100000 + index++
            item.text = it
            findViewById<RadioGroup>(ViewIds.radio).addView(item)
        }
        findViewById<RadioGroup>(ViewIds.radio).check(checkedIndex + 100000)
    }

}
