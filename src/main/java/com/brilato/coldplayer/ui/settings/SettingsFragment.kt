/*
 * Builds a settings screen whose option rows are created in code, and each row's click runs the
 * action paired with its label. The options are changing the PIN, choosing the VOD view mode and
 * checking for updates. An update check runs in a coroutine tied to the view lifecycle, and
 * handleUpdateResult turns its result into a toast or a dialog. Accepting an update opens a
 * progress dialog that shares the download job with its cancel listener, so cancelling the dialog
 * cancels the download.
 */
package com.brilato.coldplayer.ui.settings

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.data.update.ApkDownloader
import com.brilato.coldplayer.data.update.UpdateCheckResult
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = view.findViewById<LinearLayout>(R.id.settings_options)
        val density = resources.displayMetrics.density

        // The order of this list sets the order of the rows on screen and decides which row takes
        // the first focus.
        val options = listOf(
            getString(R.string.settings_change_pin) to { openPinDialog() },
            getString(R.string.settings_vod_view_mode_title) to { openVodViewModeDialog() },
            getString(R.string.settings_check_updates) to { checkUpdates() }
        )

        options.forEach { (label, action) ->
            val tv = TextView(requireContext())
            tv.text = label
            tv.textSize = 16f
            tv.setTextColor(android.graphics.Color.WHITE)
            tv.typeface = Typeface.DEFAULT_BOLD
            tv.gravity = Gravity.CENTER
            // The rows must be focusable, or the initial requestFocus and focus-based navigation
            // would skip them.
            tv.isClickable = true
            tv.isFocusable = true

            // Converts dp to pixels and truncates. At density 2.0 this gives 48 px of horizontal
            // padding and 28 px of vertical padding.
            val pH = (24 * density).toInt()
            val pV = (14 * density).toInt()
            tv.setPadding(pH, pV, pH, pV)
            tv.setBackgroundResource(R.drawable.bg_dialog_item)

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = (8 * density).toInt()
            lp.bottomMargin = (8 * density).toInt()
            tv.layoutParams = lp

            tv.setOnClickListener { action() }
            container.addView(tv)
        }

        // Back finishes the whole host activity rather than popping this fragment.
        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            requireActivity().finish()
        }

        // Posting defers the focus request until the new rows are attached. The safe call does
        // nothing if no row was added.
        container.post {
            container.getChildAt(0)?.requestFocus()
        }
    }

    private fun openPinDialog() {
        // The callback reports whether a new PIN was committed, and the toast appears only on
        // success.
        PinDialog.show(requireContext()) { committed ->
            if (committed) {
                Toast.makeText(requireContext(), getString(R.string.pin_success), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openVodViewModeDialog() {
        val ctx = requireContext()
        val current = SettingsPrefs.getVodViewMode(ctx)
        val items = arrayOf(
            getString(R.string.settings_vod_view_mode_grid),
            getString(R.string.settings_vod_view_mode_horizontal)
        )
        val modes = arrayOf(SettingsPrefs.VodViewMode.GRID, SettingsPrefs.VodViewMode.HORIZONTAL)
        // indexOf returns -1 when the stored mode is not in the array, and the coercion turns that
        // into 0, which preselects grid.
        val checked = modes.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.settings_vod_view_mode_title)
            .setSingleChoiceItems(items, checked) { dialog, which ->
                val selected = modes.getOrNull(which) ?: SettingsPrefs.VodViewMode.GRID
                // The choice is stored as soon as it is tapped, so the Cancel button only closes
                // the dialog without undoing anything.
                SettingsPrefs.setVodViewMode(ctx, selected)
                dialog.dismiss()
                Toast.makeText(ctx, R.string.vod_view_mode_restart_hint, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun checkUpdates() {
        // The cast throws ClassCastException if the application is not a ColdPlayerApp.
        val app = (requireActivity().application as ColdPlayerApp)
        Toast.makeText(requireContext(), getString(R.string.update_checking), Toast.LENGTH_SHORT).show()
        // The view lifecycle scope cancels this check when the view is destroyed, so a late result
        // never reaches a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = app.updateManager.checkForUpdate()
            // Fragment may be gone by the time the result arrives.
            if (view == null || !isAdded) return@launch
            handleUpdateResult(result)
        }
    }

    /**
     * Every failure kind except InvalidSignature produces the same generic toast. InvalidSignature
     * gets a dialog that must be closed.
     */
    fun handleUpdateResult(result: UpdateCheckResult) {
        val ctx = requireContext()
        when (result) {
            is UpdateCheckResult.UpToDate -> Toast.makeText(ctx, getString(R.string.update_up_to_date), Toast.LENGTH_SHORT).show()
            is UpdateCheckResult.UpdateAvailable ->
                showOptionalUpdateDialog(result.info.versionName, result.info.releaseNotes, result.info.downloadUrl)
            is UpdateCheckResult.ForceUpdate ->
                showOptionalUpdateDialog(result.info.versionName, result.info.releaseNotes, result.info.downloadUrl)
            is UpdateCheckResult.NetworkError,
            is UpdateCheckResult.Error -> Toast.makeText(ctx, getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            is UpdateCheckResult.InvalidSignature -> {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.update_security_warning_title)
                    .setMessage(R.string.update_invalid_signature)
                    .setPositiveButton(R.string.update_close, null)
                    .show()
            }
            is UpdateCheckResult.InvalidSecret -> Toast.makeText(ctx, getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showOptionalUpdateDialog(versionName: String?, releaseNotes: String, downloadUrl: String?) {
        val ctx = requireContext()
        // With blank notes the shorter string is used, so the message carries only the version
        // name.
        val message = if (!releaseNotes.isBlank()) {
            getString(R.string.update_available_message, versionName, releaseNotes)
        } else {
            getString(R.string.update_available_no_notes, versionName)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_now) { _, _ ->
                if (!downloadUrl.isNullOrBlank()) {
                    startInAppDownload(downloadUrl)
                } else {
                    Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun startInAppDownload(downloadUrl: String) {
        val ctx = requireContext()
        val density = resources.displayMetrics.density
        val padding = (24 * density).toInt()
        // With max set to 100, a reported percent maps directly onto the bar. The bar stays
        // indeterminate until the first non-negative percent arrives.
        val progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isIndeterminate = true
            setPadding(padding, 0, padding, 0)
        }

        // Because the dialog is not cancelable, back presses and outside touches are ignored. Only
        // the Cancel button can cancel it, and that fires the cancel listener that stops the job.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.update_downloading)
            .setView(progressBar)
            .setNegativeButton(R.string.update_download_cancel) { di, _ ->
                di.cancel()
            }
            .setCancelable(false)
            .create()

        dialog.show()

        // Bound to the view lifecycle, so the download stops when the view is destroyed.
        val downloadJob = viewLifecycleOwner.lifecycleScope.launch {
            // A negative percent means progress is unknown, so the bar switches back to
            // indeterminate. A value such as 42 fills 42 of 100.
            val state = ApkDownloader.downloadAndInstall(ctx, downloadUrl) { percent ->
                if (percent < 0) {
                    progressBar.isIndeterminate = true
                } else {
                    progressBar.isIndeterminate = false
                    progressBar.progress = percent
                }
            }

            // The fragment may be gone by the time the download finishes.
            if (view == null || !isAdded) return@launch

            // Calling dismiss rather than cancel closes the dialog without firing the cancel
            // listener on a job that has already finished.
            dialog.dismiss()
            // Only the Error state shows a toast. Any other returned state simply closes the
            // dialog.
            if (state is ApkDownloader.DownloadState.Error) {
                Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            }
        }

        // Cancelling the dialog stops the download.
        dialog.setOnCancelListener { downloadJob.cancel() }
    }
}
