/*
 * Turns cached license data into a banner summary. loadSummary reads the device id and the cached
 * status, activation type and timestamps, then passes them to computeSummary. computeSummary
 * parses the names, counts whole days until expiry, formats the dates and picks one BannerKind.
 * titleForKind and subtitleForSummary map that kind to localized text, and activationUrl builds
 * the activation link from the summary's device id. Timestamps of zero or less mean "unknown"
 * throughout.
 */
package com.brilato.coldplayer.domain.license

import android.content.Context
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Computes the in-app licensing warning/info banner row from cached license data only:
 * deviceId, status, type, expiry / trial expiry (by default 14 days before expiry = warning).
 */
object LicenseInfoFormatter {

    /**
     * Number of milliseconds in one day, used to turn a time difference into a count of days.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

    data class LicenseSummary(
        val deviceId: String,
        val status: LicenseStatus?,
        val activationType: ActivationType?,
        val expiresAtMillis: Long,
        val trialExpiresAtMillis: Long,
        val activatedAtMillis: Long,
        val daysRemaining: Int,
        val trialDaysRemaining: Int,
        val expiresAtFormatted: String,
        val activatedAtFormatted: String,
        val bannerKind: BannerKind
    )

    enum class BannerKind {
        NONE,
        NOT_ACTIVATED,
        TRIAL,
        EXPIRING_SOON,
        EXPIRED,
        FOREVER
    }

    fun loadSummary(
        context: Context,
        licenseManager: LicenseManager,
        deviceIdFallback: () -> String?
    ): LicenseSummary {
        val appContext = context.applicationContext
        // The fallback is called only when licenseManager returns null. If the fallback also
        // returns null, the device id becomes the empty string.
        val deviceId = licenseManager.getDeviceId() ?: deviceIdFallback().orEmpty()
        val status = LicenseSecurePrefs.getCachedStatus(appContext)
        val activationType = LicenseSecurePrefs.getCachedActivationType(appContext)
        val expiresAt = LicenseSecurePrefs.getCachedExpiresAt(appContext)
        val trialExpiresAt = LicenseSecurePrefs.getCachedTrialExpiresAt(appContext)
        val activatedAt = LicenseSecurePrefs.getActivatedAt(appContext)
        return computeSummary(
            deviceId = deviceId,
            statusName = status,
            activationTypeName = activationType,
            expiresAtMillis = expiresAt,
            trialExpiresAtMillis = trialExpiresAt,
            activatedAtMillis = activatedAt
        )
    }

    /**
     * warnDays and now have defaults, so callers can fix the clock and the warning window to get
     * repeatable results.
     */
    internal fun computeSummary(
        deviceId: String,
        statusName: String?,
        activationTypeName: String?,
        expiresAtMillis: Long,
        trialExpiresAtMillis: Long,
        activatedAtMillis: Long = 0L,
        warnDays: Int = 14,
        now: Long = System.currentTimeMillis()
    ): LicenseSummary {
        val status = statusName?.let { LicenseStatus.fromString(it) }
        val activationType = activationTypeName?.let { ActivationType.fromString(it) }
        val daysRemaining = computeDaysRemaining(expiresAtMillis, now)
        val trialDaysRemaining = computeDaysRemaining(trialExpiresAtMillis, now)
        val expiresAtFormatted = formatDate(expiresAtMillis)
        val activatedAtFormatted = formatDate(activatedAtMillis)

        // The first matching branch wins. A FOREVER activation type hides the banner even when the
        // status is EXPIRED. A null status with any known expiry falls through to else, which
        // gives NOT_ACTIVATED.
        val bannerKind = when {
            activationType == ActivationType.FOREVER -> BannerKind.NONE
            status == null &&
                expiresAtMillis <= 0L &&
                trialExpiresAtMillis <= 0L -> BannerKind.NOT_ACTIVATED
            status == LicenseStatus.TRIAL -> BannerKind.TRIAL
            status == LicenseStatus.EXPIRED -> BannerKind.EXPIRED
            // An active license with no known expiry never warns, even though daysRemaining would
            // be Int.MAX_VALUE here.
            status == LicenseStatus.ACTIVE && expiresAtMillis <= 0L -> BannerKind.NONE
            status == LicenseStatus.ACTIVE && daysRemaining < 0 -> BannerKind.EXPIRED
            // Example: expiry 3.5 days ahead gives ceil(3.5) = 4, which lies in 0..14, so the
            // result is EXPIRING_SOON. Expiry 15 days ahead gives NONE.
            status == LicenseStatus.ACTIVE && daysRemaining in 0..warnDays ->
                BannerKind.EXPIRING_SOON
            status == LicenseStatus.ACTIVE -> BannerKind.NONE
            else -> BannerKind.NOT_ACTIVATED
        }

        return LicenseSummary(
            deviceId = deviceId,
            status = status,
            activationType = activationType,
            expiresAtMillis = expiresAtMillis,
            trialExpiresAtMillis = trialExpiresAtMillis,
            activatedAtMillis = activatedAtMillis,
            daysRemaining = daysRemaining,
            trialDaysRemaining = trialDaysRemaining,
            expiresAtFormatted = expiresAtFormatted,
            activatedAtFormatted = activatedAtFormatted,
            bannerKind = bannerKind
        )
    }

    fun activationUrl(summary: LicenseSummary): String =
        LicenseActivationLinks.activationUrl(summary.deviceId)

    fun titleForKind(context: android.content.Context, kind: BannerKind): String =
        when (kind) {
            BannerKind.NOT_ACTIVATED -> context.getString(R.string.license_banner_title_not_activated)
            BannerKind.TRIAL -> context.getString(R.string.license_banner_title_trial)
            BannerKind.EXPIRING_SOON -> context.getString(R.string.license_banner_title_warning)
            BannerKind.EXPIRED -> context.getString(R.string.license_banner_title_expired)
            // NONE and FOREVER have no title of their own, so they reuse the not-activated title.
            BannerKind.FOREVER, BannerKind.NONE -> context.getString(R.string.license_banner_title_not_activated)
        }

    fun subtitleForSummary(context: android.content.Context, summary: LicenseSummary): String =
        when (summary.bannerKind) {
            BannerKind.TRIAL,
            BannerKind.NOT_ACTIVATED ->
                if (summary.expiresAtMillis > 0L) {
                    context.getString(R.string.license_banner_expires_only, summary.expiresAtFormatted)
                } else {
                    context.getString(R.string.license_banner_no_expiry_known)
                }
            // The string receives the day count first and the formatted expiry date second.
            BannerKind.EXPIRING_SOON ->
                context.getString(
                    R.string.license_banner_days_remaining,
                    summary.daysRemaining,
                    summary.expiresAtFormatted
                )
            BannerKind.EXPIRED ->
                if (summary.expiresAtMillis > 0L) {
                    context.getString(R.string.license_banner_expires_only, summary.expiresAtFormatted)
                } else {
                    context.getString(R.string.license_banner_no_expiry_known)
                }
            // Kinds that show no banner get an empty subtitle.
            BannerKind.NONE, BannerKind.FOREVER -> ""
        }

    /**
     * The result is rounded up. A gap of 1 ms counts as 1 day. A gap of -0.5 days gives ceil(-0.5)
     * = 0, so a license that expired less than a day ago still shows 0 days and counts as
     * EXPIRING_SOON, not EXPIRED. A gap of -1.5 days gives -1. An unknown expiry returns
     * Int.MAX_VALUE, which falls outside every warning range.
     */
    private fun computeDaysRemaining(expiresAtMillis: Long, nowMillis: Long): Int {
        if (expiresAtMillis <= 0L) return Int.MAX_VALUE
        val diff = expiresAtMillis - nowMillis
        return ceil(diff.toDouble() / DAY_MILLIS.toDouble()).toInt()
    }

    private fun formatDate(millis: Long): String {
        if (millis <= 0L) return ""
        // SimpleDateFormat is not thread-safe, so a new instance is made on each call. The date is
        // day.month.year in the device's default time zone.
        return SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(millis))
    }
}
