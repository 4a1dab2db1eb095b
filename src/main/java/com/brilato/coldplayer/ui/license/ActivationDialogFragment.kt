/*
 * Shows a full-screen license activation dialog with a QR code and a tappable link, both holding
 * the same activation URL built from the device id, plus a trial or expired message and pricing
 * text. The device id and cancel flag come from the argument bundle that newInstance builds and
 * onCreate reads. While the dialog is resumed, a coroutine refreshes the license status every 30
 * seconds. When the status becomes Allowed or OfflineAllowed, it shows a toast and closes the
 * dialog. onPause cancels that coroutine, so polling only runs while the dialog is in the
 * foreground.
 */
package com.brilato.coldplayer.ui.license

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.domain.license.LicenseActivationLinks
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.ui.common.QrCodeGenerator
import com.brilato.coldplayer.util.AppLog
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationDialogFragment : DialogFragment() {

    companion object {
        private const val TAG = "ActivationDialogFragment"
        private const val ARG_DEVICE_ID = "device_id"
        private const val ARG_CANCELABLE = "cancelable"
        private const val POLL_INTERVAL_MS = 30_000L

        private val log = AppLog

        /**
         * Arguments go into a Bundle rather than fields so they survive the fragment being
         * recreated. cancelable defaults to false, so unless the caller asks otherwise, back
         * presses and outside taps cannot close the dialog; only the close button or a successful
         * poll does.
         */
        fun newInstance(deviceId: String, cancelable: Boolean = false): ActivationDialogFragment {
            return ActivationDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEVICE_ID, deviceId)
                    putBoolean(ARG_CANCELABLE, cancelable)
                }
            }
        }
    }

    private var deviceId: String = ""
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument leaves an empty id, which still flows into the URL.
        deviceId = arguments?.getString(ARG_DEVICE_ID) ?: ""
        val cancelable = arguments?.getBoolean(ARG_CANCELABLE, false) ?: false
        log.d(TAG, "onCreate: deviceId=$deviceId, cancelable=$cancelable")
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        setCancelable(cancelable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Generate QR code
        val qrUrl = LicenseActivationLinks.activationUrl(deviceId)
        // 200 dp converted to pixels, e.g. density 2.0 gives a 400 px QR bitmap.
        val sizePx = (200 * resources.displayMetrics.density).toInt()
        val bitmap = QrCodeGenerator.generate(qrUrl, sizePx)
        view.findViewById<ImageView>(R.id.iv_activation_qr).setImageBitmap(bitmap)

        val app = requireActivity().application as ColdPlayerApp
        val permission = app.licenseManager.currentPermission
        log.d(TAG, "onViewCreated: qrUrl=$qrUrl, permission=$permission")

        // Message
        val messageTv = view.findViewById<TextView>(R.id.tv_activation_message)
        val message = when (permission) {
            is PlaybackPermission.Allowed -> {
                // Turns a space-separated timestamp into ISO form for LocalDateTime.parse. toDays
                // truncates, so 36 hours left gives 1 and 20 hours gives 0. A zero, negative,
                // missing or unparsable value falls through to the expired message.
                val days = permission.trialExpiresAt?.let {
                    try {
                        val expiresAt = LocalDateTime.parse(it.replace(" ", "T"))
                        Duration.between(LocalDateTime.now(), expiresAt).toDays().toInt().coerceAtLeast(0)
                    } catch (_: Exception) { 0 }
                } ?: 0
                if (days > 0) getString(R.string.activation_message_trial, days)
                else getString(R.string.activation_message_expired)
            }
            is PlaybackPermission.Blocked -> getString(R.string.activation_message_expired)
            else -> getString(R.string.activation_message_expired)
        }
        messageTv.text = message
        log.d(TAG, "onViewCreated: message=$message")

        // Pricing
        view.findViewById<TextView>(R.id.tv_activation_price).text = String.format(
            getString(R.string.activation_price),
            getString(R.string.activation_price_year),
            getString(R.string.activation_price_lifetime)
        )

        // Link (clickable, opens activation URL in browser)
        val linkTv = view.findViewById<TextView>(R.id.tv_activation_link)
        linkTv.text = qrUrl
        linkTv.setOnClickListener {
            log.d(TAG, "activation link clicked: $qrUrl")
            // If no activity can handle the URL, the exception is caught and only logged, so the
            // tap does nothing visible.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(qrUrl))
            try {
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                log.w(TAG, "No browser available to open activation link")
            }
        }

        // Close button
        view.findViewById<MaterialButton>(R.id.btn_activation_close).setOnClickListener {
            log.d(TAG, "close button clicked")
            dismiss()
        }

        // Block screenshots and screen recording of the dialog
        dialog?.window?.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onResume() {
        super.onResume()
        log.d(TAG, "onResume")
        // Paired with stopPolling in onPause, so each resume starts exactly one fresh loop.
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        log.d(TAG, "onPause")
        stopPolling()
    }

    private fun startPolling() {
        log.d(TAG, "startPolling")
        // Tied to the view lifecycle, so the loop is also cancelled if the view is destroyed
        // without a pause.
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // The delay comes first, so the first refresh happens 30 seconds after resume, not
                // immediately.
                delay(POLL_INTERVAL_MS)
                try {
                    val app = requireActivity().application as ColdPlayerApp
                    log.d(TAG, "Polling: refreshing status")
                    app.licenseManager.refreshStatus()
                    val permission = app.licenseManager.currentPermission
                    log.d(TAG, "Polling: permission=$permission")
                    if (permission is PlaybackPermission.Allowed || permission is PlaybackPermission.OfflineAllowed) {
                        log.d(TAG, "Polling: dismiss dialog")
                        // Showing the toast and dismissing touch the UI, so they are run on the
                        // main thread.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(requireContext(), R.string.activation_success, Toast.LENGTH_LONG).show()
                            dismiss()
                        }
                    }
                } catch (e: CancellationException) {
                    log.d(TAG, "Polling: cancelled")
                    throw e
                } catch (e: Exception) {
                    // Network or other refresh errors are logged, and the loop retries after the
                    // next interval.
                    log.w(TAG, "Polling: refresh failed, continue polling", e)
                }
            }
        }
    }

    private fun stopPolling() {
        log.d(TAG, "stopPolling")
        pollJob?.cancel()
        // Clearing the reference means a later stopPolling call without a matching start does
        // nothing.
        pollJob = null
    }
}
