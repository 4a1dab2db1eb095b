/*
 * Shows a title-less modal dialog with the message text and its formatted receipt time, then
 * reports closure through onDismiss.
 */
package com.brilato.coldplayer.ui.common

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.diag.AdminMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows a modal dialog for an admin message. Single OK button — user must
 * acknowledge before continuing. Returns the shown dialog.
 */
fun showAdminMessageDialog(
    context: Context,
    message: AdminMessage,
    onDismiss: () -> Unit,
): Dialog {
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_admin_message)
    dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    // Back and outside taps do not close it, so only OK or a dismiss() call on the returned dialog
    // ends it.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    val body = dialog.findViewById<TextView>(R.id.admin_message_text)
    body.text = message.text

    val meta = dialog.findViewById<TextView>(R.id.admin_message_meta)
    // message.timestamp is read as epoch milliseconds and printed as day.month.year hours:minutes
    // in the default time zone.
    val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    meta.text = context.getString(
        R.string.admin_message_received,
        df.format(Date(message.timestamp)),
    )

    val ok = dialog.findViewById<MaterialButton>(R.id.btn_admin_message_ok)
    ok.setOnClickListener { dialog.dismiss() }
    // Hooked to dismissal rather than to the button, so onDismiss also runs when the caller
    // dismisses the returned dialog.
    dialog.setOnDismissListener { onDismiss() }
    dialog.show()
    // Requested after show() so that key navigation starts on OK.
    ok.requestFocus()
    return dialog
}
