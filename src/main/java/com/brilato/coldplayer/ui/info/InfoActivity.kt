/*
 * Renders an info screen with the device ID, the app version, the saved playlist's name and expiry
 * status, and the license state with an optional activation banner. onCreate fills the static rows
 * and then calls refreshPlaylistInfo and refreshLicenseSection. onResume asks the license manager
 * to refresh status and then renders the license section again. The license section is therefore
 * drawn twice on first start: once immediately from current data, and again after the refresh
 * completes. Both refresh methods only look up views by ID and toggle their text and visibility,
 * so they can run repeatedly without side effects.
 */
package com.brilato.coldplayer.ui.info

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.domain.license.LicenseActivationLinks
import com.brilato.coldplayer.domain.license.LicenseInfoFormatter
import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.QrCodeGenerator
import com.brilato.coldplayer.util.AppLog
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InfoActivity : LocaleAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val backBtn = findViewById<View>(R.id.btn_back)
        // Gives the back button initial focus.
        backBtn.requestFocus()
        backBtn.setOnClickListener { finish() }

        val appContext = application as ColdPlayerApp

        val tvDeviceId = findViewById<TextView>(R.id.tv_info_device_id)
        // Uses the license manager's ID when it returns one and falls back to the repository's
        // stored or newly created ID when it returns null.
        tvDeviceId.text = appContext.licenseManager.getDeviceId()
            ?: appContext.deviceIdRepository.getOrCreate()

        // version
        try {
            // The two-argument getPackageInfo is deprecated on newer API levels, so the warning is
            // suppressed here.
            @Suppress("DEPRECATION")
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName can be null, in which case "?" is shown inside the formatted string.
            val version = pInfo.versionName ?: "?"
            findViewById<TextView>(R.id.tv_info_version).text =
                getString(R.string.info_version_format, version)
        } catch (_: Exception) {
            // Any failure during lookup leaves a generic version label instead of a blank view.
            findViewById<TextView>(R.id.tv_info_version).text = getString(R.string.version)
        }

        refreshPlaylistInfo(appContext)
        refreshLicenseSection(appContext)
    }

    override fun onResume() {
        super.onResume()
        val appContext = application as ColdPlayerApp
        // Süresi geldiyse lisans durumunu yenile, ardından bölümü güncelle.
        lifecycleScope.launch {
            // Passes a 30-minute window (30 × 60 × 1000 = 1,800,000 ms). The section is redrawn
            // only after this call returns, inside the same coroutine.
            appContext.licenseManager.refreshStatusIfDue(
                throttleMs = 30L * 60L * 1000L,
            )
            refreshLicenseSection(appContext)
        }
    }

    /**
     * Builds a summary through LicenseInfoFormatter and shows or hides each row and the banner
     * from it. The banner's title, subtitle, link and QR code are filled only when a banner is
     * shown.
     */
    private fun refreshLicenseSection(app: ColdPlayerApp) {
        val section = findViewById<LinearLayout>(R.id.info_license_section)
        val banner = findViewById<View>(R.id.license_info_banner)
        val title = banner.findViewById<TextView>(R.id.tv_banner_title)
        val subtitle = banner.findViewById<TextView>(R.id.tv_banner_subtitle)
        val action = banner.findViewById<TextView>(R.id.tv_banner_action)
        val qrView = banner.findViewById<ImageView>(R.id.iv_banner_qr)
        val closeBtn = banner.findViewById<ImageButton>(R.id.btn_banner_close)

        val summary = LicenseInfoFormatter.loadSummary(
            context = this,
            licenseManager = app.licenseManager,
            deviceIdFallback = { app.deviceIdRepository.getOrCreate() },
        )

        // Banner dışında da görünür meta — cihaz kimliği yukarıda.
        section.visibility = View.VISIBLE
        val statusValue = findViewById<TextView>(R.id.tv_license_status_value)
        val activatedAt = findViewById<TextView>(R.id.tv_license_activated_at)
        val trialDays = findViewById<TextView>(R.id.tv_license_trial_days)
        val expiresAt = findViewById<TextView>(R.id.tv_license_expires_at)
        statusValue.text = licenseStatusText(summary)
        // Both a positive timestamp and a non-empty formatted string are required, so the label
        // never appears with an empty date.
        if (summary.activatedAtMillis > 0L && summary.activatedAtFormatted.isNotEmpty()) {
            activatedAt.text = getString(
                R.string.license_activated_at,
                summary.activatedAtFormatted,
            )
            activatedAt.visibility = View.VISIBLE
        } else {
            activatedAt.visibility = View.GONE
        }
        // The trial row appears only for TRIAL with a known expiry and at least one day left. For
        // example, 0 remaining days hides it.
        if (
            summary.status == LicenseStatus.TRIAL &&
            summary.trialExpiresAtMillis > 0L &&
            summary.trialDaysRemaining > 0
        ) {
            trialDays.text = getString(
                R.string.license_trial_days_remaining,
                summary.trialDaysRemaining,
            )
            trialDays.visibility = View.VISIBLE
        } else {
            trialDays.visibility = View.GONE
        }
        // FOREVER activations never show an expiry row, even when an expiry timestamp is present.
        if (
            summary.activationType != ActivationType.FOREVER &&
            summary.expiresAtMillis > 0L &&
            summary.expiresAtFormatted.isNotEmpty()
        ) {
            expiresAt.text = getString(
                R.string.license_expires_at,
                summary.expiresAtFormatted,
            )
            expiresAt.visibility = View.VISIBLE
        } else {
            expiresAt.visibility = View.GONE
        }

        val kind = summary.bannerKind
        // NONE and FOREVER return early, so the click handler and QR bitmap are not set up in
        // those cases.
        if (kind == LicenseInfoFormatter.BannerKind.NONE ||
            kind == LicenseInfoFormatter.BannerKind.FOREVER
        ) {
            banner.visibility = View.GONE
            return
        }
        AppLog.d(
            "InfoActivity",
            "refreshLicenseSection: kind=$kind, days=${summary.daysRemaining}, " +
                "expires=${summary.expiresAtFormatted}",
        )
        banner.visibility = View.VISIBLE
        title.text = LicenseInfoFormatter.titleForKind(this, kind)
        subtitle.text = LicenseInfoFormatter.subtitleForSummary(this, summary)

        // Etkinleştirme bağlantısı: buton tarayıcıda açar, QR aynı adresi gösterir.
        val url = LicenseActivationLinks.activationUrl(summary.deviceId)
        action.text = getString(R.string.license_banner_action_activate)
        // If no activity can handle the URL, the exception is caught and a short toast shows the
        // activate label instead.
        action.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                    this,
                    R.string.license_banner_action_activate,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        val qrDp = 96f
        // Converts 96 dp to pixels. For example, at density 2.0 this gives 192 px; toInt truncates
        // any fraction.
        val qrPx = (qrDp * resources.displayMetrics.density).toInt()
        qrView.setImageBitmap(QrCodeGenerator.generate(url, qrPx))

        // InfoActivity'de kapatma düğmesi yok.
        closeBtn.visibility = View.GONE
    }

    private fun licenseStatusText(
        summary: LicenseInfoFormatter.LicenseSummary,
    ): String {
        // FOREVER plus ACTIVE is checked before the when, so it returns the active label without
        // reaching the branches below.
        if (summary.activationType == ActivationType.FOREVER &&
            summary.status == LicenseStatus.ACTIVE
        ) {
            return getString(R.string.license_status_active)
        }
        // The when is an exhaustive expression over the nullable enum. Adding a LicenseStatus
        // constant without a branch fails to compile. null and UNKNOWN share the not-activated
        // label.
        return when (summary.status) {
            null, LicenseStatus.UNKNOWN ->
                getString(R.string.license_status_not_activated)
            LicenseStatus.ACTIVE ->
                getString(R.string.license_status_active)
            LicenseStatus.TRIAL ->
                getString(R.string.license_status_trial)
            LicenseStatus.EXPIRED ->
                getString(R.string.license_status_expired)
        }
    }

    /**
     * Loads playlist metadata in a lifecycle-bound coroutine, so the views update after the load
     * completes and the work is dropped if the activity is destroyed.
     */
    private fun refreshPlaylistInfo(app: ColdPlayerApp) {
        val tvInfo = findViewById<TextView>(R.id.tv_info_playlist)
        val statusBar = findViewById<LinearLayout>(R.id.info_status_bar)
        val tvActive = findViewById<TextView>(R.id.tv_info_status_active)
        val tvExpires = findViewById<TextView>(R.id.tv_info_status_expires)

        lifecycleScope.launch {
            val meta = app.playlistRepository.getPlaylistMeta()
            if (meta != null) {
                // Shows the playlist name if present, otherwise its URL.
                tvInfo.text = meta.name ?: meta.url

                // expDate is in seconds, as shown by the × 1000 conversion below and the
                // comparison with seconds. A null or non-positive value hides the status bar.
                if (meta.expDate != null && meta.expDate > 0) {
                    val format = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    val expDateStr = format.format(Date(meta.expDate * 1000))
                    val nowSec = System.currentTimeMillis() / 1000
                    // Counts as active only if expiry is strictly later than the current second,
                    // so an expiry equal to now counts as inactive.
                    val isActive = meta.expDate > nowSec

                    // The label text is the same in both cases; only the color set below reflects
                    // isActive.
                    tvActive.text = getString(R.string.status_active)
                    tvExpires.text = getString(R.string.status_expires, expDateStr)

                    // Uses the status_active color resource while still valid, otherwise the fixed
                    // ARGB literal.
                    tvActive.setTextColor(
                        if (isActive) ContextCompat.getColor(this@InfoActivity, R.color.status_active)
                        else 0xFFFF6B6B.toInt()
                    )

                    statusBar.visibility = View.VISIBLE
                } else {
                    statusBar.visibility = View.GONE
                }
            } else {
                // With no saved metadata, shows the no-playlist text and hides the status bar.
                tvInfo.text = getString(R.string.no_playlist)
                statusBar.visibility = View.GONE
            }
        }
    }
}
