/*
 * Counts app events per calendar day and turns them into a JSON health report. init or initForTest
 * must run first to install the HealthStore; before that, record calls do nothing and
 * buildReportJson returns "{}". Every record method goes through increment, which runs the daily
 * rollover and then bumps one store key. The report combines fixed version data, package, device,
 * network and license details with today's counters, uptime and AppLog's recent errors.
 */
package com.brilato.coldplayer.domain.health

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.brilato.coldplayer.util.AppLog
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object HealthCollector {
    /**
     * Holds the day the counters belong to; it is outside COUNTER_KEYS, so a reset overwrites it
     * rather than removing it.
     */
    private const val KEY_DATE = "counters_date"

    /**
     * Volatile so values set by init are visible to record calls on other threads.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var processStartMs: Long = 0L
    @Volatile private var store: HealthStore? = null

    /**
     * Drives both the daily reset and the report, so a counter whose key is missing here is never
     * cleared nor reported.
     */
    val COUNTER_KEYS = listOf(
        "statusTotal",
        "statusSuccess",
        "statusInvalidSignature",
        "statusAuthExpired",
        "statusNetworkError",
        "statusOfflineFallback",
        "registerAttempts",
        "playlistSyncs",
        "playlistFailures",
        "updateChecks",
        "activityRecreations",
        "dashboardFragmentCreates",
        "dialogActivationShown",
        "dialogTrialNoticeShown",
        "dialogNoPlaylistShown",
        "blockedStateShown"
    )

    /**
     * Repeated calls keep the first store and the first start time, so uptime is measured from the
     * earliest init.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (store == null) {
            store = PrefsHealthStore(context.applicationContext)
        }
        if (processStartMs == 0L) processStartMs = System.currentTimeMillis()
        ensureDailyReset()
    }

    /**
     * Replaces the store and restarts the uptime clock unconditionally. appContext is left
     * untouched, so without init the install section is empty and network reports NONE.
     */
    fun initForTest(testStore: HealthStore) {
        store = testStore
        processStartMs = System.currentTimeMillis()
        ensureDailyReset()
    }

    fun recordStatusTotal() = increment("statusTotal")
    fun recordStatusSuccess() = increment("statusSuccess")
    fun recordStatusInvalidSignature() = increment("statusInvalidSignature")
    fun recordStatusAuthExpired() = increment("statusAuthExpired")
    fun recordStatusNetworkError() = increment("statusNetworkError")
    fun recordStatusOfflineFallback() = increment("statusOfflineFallback")
    fun recordRegisterAttempt() = increment("registerAttempts")
    fun recordPlaylistSyncAttempt() = increment("playlistSyncs")
    fun recordPlaylistFailure() = increment("playlistFailures")
    fun recordUpdateCheck() = increment("updateChecks")
    fun recordActivityRecreation() = increment("activityRecreations")
    fun recordDashboardFragmentCreate() = increment("dashboardFragmentCreates")
    fun recordDialogActivationShown() = increment("dialogActivationShown")
    fun recordDialogTrialNoticeShown() = increment("dialogTrialNoticeShown")
    fun recordDialogNoPlaylistShown() = increment("dialogNoPlaylistShown")
    fun recordBlockedState() = increment("blockedStateShown")

    fun buildReportJson(
        languageCode: String,
        languageExplicit: Boolean,
        cachedStatus: String?,
        activationType: String?,
        statusCheckedAt: Long,
        hadSuccessfulStatusCheck: Boolean
    ): String {
        val s = store ?: return "{}"
        // Rolling over before reading means a report taken after midnight shows zero counts rather
        // than yesterday's.
        ensureDailyReset()
        val root = JSONObject()
        root.put(
            "version",
            JSONObject().put("versionCode", 49).put("versionName", "2026.09.08.49").put("buildHash", "75b5c4c")
        )
        // Any failure, or a missing context, yields an empty install object instead of aborting
        // the report.
        root.put("install", runCatching {
            val ctx = appContext ?: return@runCatching JSONObject()
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            JSONObject().put("firstInstallTime", pi.firstInstallTime).put("lastUpdateTime", pi.lastUpdateTime)
        }.getOrElse { JSONObject() })
        root.put("language", JSONObject().put("code", languageCode).put("isExplicitlySet", languageExplicit))
        root.put("android", runCatching {
            JSONObject()
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("release", Build.VERSION.RELEASE ?: "")
                .put("model", Build.MODEL ?: "")
                .put("manufacturer", Build.MANUFACTURER ?: "")
        }.getOrElse { JSONObject() })
        root.put("network", JSONObject().put("type", networkType()))
        // lastSuccessfulStatusCheckAt repeats statusCheckedAt only when the caller says that check
        // succeeded; otherwise it is 0.
        root.put(
            "license",
            JSONObject()
                .put("cachedStatus", cachedStatus ?: "")
                .put("activationType", activationType ?: "")
                .put("statusCheckedAt", statusCheckedAt)
                .put("lastSuccessfulStatusCheckAt", if (hadSuccessfulStatusCheck) statusCheckedAt else 0L)
        )
        val c = JSONObject()
        for (k in COUNTER_KEYS) c.put(k, s.getLong(k))
        root.put("countersToday", c)
        // Wall-clock difference, so changing the device clock shifts the reported uptime.
        root.put("processUptimeMs", System.currentTimeMillis() - processStartMs)
        root.put("logRing", JSONArray(AppLog.getRecentErrors()))
        return root.toString()
    }

    /**
     * Errors from the store or the date check are swallowed so counting can never break the
     * caller.
     */
    private fun increment(key: String) {
        try {
            val s = store ?: return
            ensureDailyReset()
            s.increment(key)
        } catch (e: Throwable) {
            // Counter failures are ignored.
        }
    }

    // Clears all counters when the calendar day changes.
    private fun ensureDailyReset() {
        val s = store ?: return
        val today = LocalDate.now().toString()
        // Any mismatch resets: a first run with no stored date, a new day, or a clock moved back.
        // The counters are removed before the new date is written.
        if (s.getString(KEY_DATE) != today) {
            s.remove(COUNTER_KEYS)
            s.putString(KEY_DATE, today)
        }
    }

    private fun networkType(): String {
        return try {
            val ctx = appContext ?: return "NONE"
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
            // Ethernet is tested before Wi-Fi and Wi-Fi before cellular, so a network with several
            // transports reports the first match; any other transport reports NONE.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                else -> "NONE"
            }
        } catch (e: Throwable) {
            "NONE"
        }
    }
}
