/*
 * Shows a cancelable alert saying a newer version is available, whose positive button opens
 * SettingsActivity and whose negative button just dismisses it. The version name travels through
 * the fragment arguments: newInstance stores it, onCreate copies it into versionName, and
 * onCreateDialog uses it to pick between the message with a version and the message without one.
 */
package com.brilato.coldplayer.ui.update

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.update.UpdateInfo
import com.brilato.coldplayer.ui.settings.SettingsActivity
import com.brilato.coldplayer.util.AppLog

/**
 * Einfacher Dialog, der anzeigt, dass eine neuere Version verfügbar ist,
 * und auf Wunsch in die Einstellungen springt.
 */
class ForceUpdateDialogFragment : DialogFragment() {

    companion object {
        private const val TAG = "ForceUpdateDialogFragment"
        private const val ARG_VERSION_NAME = "version_name"
        private val log = AppLog

        /**
         * Use this instead of the constructor, because a fragment built without arguments always
         * falls back to the message without a version.
         */
        fun newInstance(info: UpdateInfo): ForceUpdateDialogFragment =
            ForceUpdateDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VERSION_NAME, info.versionName)
                }
            }
    }

    private var versionName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both become "", which the blank check below treats as
        // no version.
        versionName = arguments?.getString(ARG_VERSION_NAME).orEmpty()
        log.d(TAG, "onCreate: versionName=$versionName")
        // Back press or a tap outside the dialog can dismiss it.
        isCancelable = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val ctx = requireContext()
        val title = getString(R.string.update_force_title)
        // isNotBlank also rejects names made only of whitespace.
        val message = if (versionName.isNotBlank()) {
            getString(R.string.update_startup_message_with_version, versionName)
        } else {
            getString(R.string.update_startup_message)
        }
        return AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.update_open_settings) { _, _ ->
                openSettings()
            }
            .setNegativeButton(R.string.update_later, null)
            .create()
    }

    private fun openSettings() {
        val ctx = requireContext()
        // A failed start is only logged; the dialog is already closing from the button click.
        try {
            ctx.startActivity(
                Intent(ctx, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            log.w(TAG, "openSettings: SettingsActivity nicht startbar", e)
        }
    }
}
