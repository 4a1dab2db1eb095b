package com.brilato.coldplayer.ui.common

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.ui.playlist.PlaylistSettingsActivity

/**
 * Shown while no playlist exists: the web-entry QR for this device, its id, and a way to the
 * playlist settings. The caller keeps the dialog to close it once a playlist arrives.
 */
fun showNoPlaylistDialog(context: Context): Dialog {
    val app = context.applicationContext as ColdPlayerApp
    val deviceId = app.licenseManager.getDeviceId() ?: app.deviceIdRepository.getOrCreate()
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_no_playlist)
    dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    val qrPx = (160 * context.resources.displayMetrics.density).toInt()
    dialog.findViewById<ImageView>(R.id.iv_qr_code)
        .setImageBitmap(QrCodeGenerator.generate(PlaylistEntryLinks.uploadUrl(deviceId), qrPx))
    dialog.findViewById<TextView>(R.id.tv_device_id_label).text =
        context.getString(R.string.no_playlist_device_id, deviceId)
    dialog.findViewById<Button>(R.id.btn_dismiss_no_playlist).setOnClickListener { dialog.dismiss() }
    val open = dialog.findViewById<Button>(R.id.btn_open_playlist_settings)
    open.setOnClickListener {
        dialog.dismiss()
        context.startActivity(Intent(context, PlaylistSettingsActivity::class.java))
    }
    dialog.show()
    HealthCollector.recordDialogNoPlaylistShown()
    open.requestFocus()
    return dialog
}
