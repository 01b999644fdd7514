/*
 * Horizontal row of RadioButtons that acts as a single-choice control. setButtons inflates one
 * button per id, gives the two ends their own backgrounds and records the initial choice. Clicks
 * reach onClick, which checks only the clicked button and notifies the listener when the id
 * differs from the stored choice. setChoice changes the checked button without notifying.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import com.ixdenix.fmtool.R

class ButtonGroup(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), View.OnClickListener {

    private var listener: OnSelectListener? = null

    /**
     * Holds a button id, not an index; stays -1 until setButtons or setChoice sets it.
     */
    private var choice = -1

    init {
        setHorizontal()
    }

    private fun setHorizontal() {
        orientation = HORIZONTAL
    }

    fun setButtons(
        choice: Int,
        ids: Array<Int>,
        titles: Array<String>
    ) {
        val inflater = LayoutInflater.from(context)
        removeAllViews()
        // ids and titles are parallel, and a titles array shorter than ids throws. Every child
        // added here is a RadioButton, which the casts in onClick and setChoice depend on.
        for (i in ids.indices) {
            val choiceI = ids[i]
            val btn = inflater.inflate(R.layout.item_btn_group, this, false) as RadioButton
            btn.text = titles[i]
            btn.id = choiceI
            btn.setOnClickListener(this)
            // With a single id, index 0 matches first, so that button gets the left background.
            when (i) {
                0 -> {
                    btn.setBackgroundResource(R.drawable.bg_btn_group_left)
                }
                ids.lastIndex -> {
                    btn.setBackgroundResource(R.drawable.bg_btn_group_right)
                }
                else -> {
                    btn.setBackgroundResource(R.drawable.bg_btn_group)
                }
            }
            // Buttons after the first get zero width with weight 1 and a 2px left margin; the
            // first keeps the layout params from its inflated XML.
            if (i > 0) {
                val lp = LayoutParams(0, LayoutParams.MATCH_PARENT)
                lp.setMargins(2, 0, 0, 0)
                lp.weight = 1f
                btn.layoutParams = lp
            }
            btn.isChecked = (choice == choiceI)
            addView(btn)
            // Runs only inside the loop, so an empty ids array keeps the previous choice.
            this.choice = choice
        }
    }

    override fun onClick(view: View?) {
        if (view != null) {
            for (i in 0 until childCount) {
                val button = getChildAt(i) as RadioButton
                button.isChecked = (button == view)
            }
            // Clicking the current choice again rechecks it but does not notify.
            if (choice != view.id) {
                listener?.onChoiceSelected(this, view.id)
                choice = view.id
            }
        }
    }

    fun setChoice(choice: Int) {
        for (i in 0 until childCount) {
            val button = getChildAt(i) as RadioButton
            button.isChecked = (button.id == choice)
        }
        this.choice = choice
    }

    fun setOnSelectListener(l: OnSelectListener) {
        listener = l

    }

    interface OnSelectListener {
        fun onChoiceSelected(group: ButtonGroup, choice: Int)
    }
}
