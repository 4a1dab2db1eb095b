package com.brilato.coldplayer.ui.common

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.brilato.coldplayer.R

/** One row of [showColdPlayerDialogWithIcons]: a preview image and its label. */
data class IconDialogOption(@DrawableRes val drawableRes: Int, val label: String)

/**
 * The app's list dialog (dialog_context_menu): a title and one focusable row per action. A click
 * closes the dialog and reports the row's index. Short menus use item_dialog_option, longer lists
 * item_dialog_list_option.
 */
fun showColdPlayerDialog(
    context: Context,
    title: String,
    actions: List<String>,
    cancelable: Boolean = true,
    onItemClick: (Int) -> Unit,
): Dialog {
    val rowLayout = if (actions.size > 3) R.layout.item_dialog_list_option else R.layout.item_dialog_option
    return showOptionsDialog(context, title, actions.size, cancelable, onItemClick) { parent, i ->
        LayoutInflater.from(context).inflate(rowLayout, parent, false).also {
            it.findViewById<TextView>(R.id.option_text).text = actions[i]
        }
    }
}

/** Like [showColdPlayerDialog], each row with an image (item_dialog_option_icon). */
fun showColdPlayerDialogWithIcons(
    context: Context,
    title: String,
    options: List<IconDialogOption>,
    onItemClick: (Int) -> Unit,
): Dialog = showOptionsDialog(context, title, options.size, true, onItemClick) { parent, i ->
    LayoutInflater.from(context).inflate(R.layout.item_dialog_option_icon, parent, false).also {
        it.findViewById<ImageView>(R.id.option_icon).setImageResource(options[i].drawableRes)
        it.findViewById<TextView>(R.id.option_text).text = options[i].label
    }
}

private fun showOptionsDialog(
    context: Context,
    title: String,
    count: Int,
    cancelable: Boolean,
    onItemClick: (Int) -> Unit,
    makeRow: (ViewGroup, Int) -> View,
): Dialog {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_context_menu)
    dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(cancelable)
    dialog.findViewById<TextView>(R.id.dialog_title).text = title
    val container = dialog.findViewById<LinearLayout>(R.id.dialog_options_container)
    for (i in 0 until count) {
        val row = makeRow(container, i)
        row.setBackgroundResource(R.drawable.bg_dialog_item)
        row.setOnClickListener {
            dialog.dismiss()
            onItemClick(i)
        }
        container.addView(row)
    }
    dialog.show()
    container.getChildAt(0)?.requestFocus()
    return dialog
}
