package com.brilato.coldplayer

import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DiagServerStub

@RunWith(RobolectricTestRunner::class)
class StartupHealthReportTest {

    @After
    fun resetUrls() = resetServerUrls()

    @Test
    fun startSendsTheHealthReport() = DiagServerStub("dev-3", "token-3").use { diag ->
        DiagApiClient.baseUrl = diag.baseUrl
        // The licence server cannot be reached: the status falls back to the (empty) cache.
        LicenseApiClient.baseUrlOverride = "http://127.0.0.1:1"
        LicenseSecurePrefs.setDeviceId(app, "dev-3")
        LicenseSecurePrefs.setDeviceToken(app, "token-3")

        runBlocking { app.runStartupChecks() }

        val report = diag.healthReports.single()
        assertEquals(49, report.getJSONObject("version").getInt("versionCode"))
        assertEquals("en", report.getJSONObject("language").getString("code"))
        assertEquals(0L, report.getJSONObject("license").getLong("lastSuccessfulStatusCheckAt"))
        val counters = report.getJSONObject("countersToday")
        assertTrue(counters.getLong("statusTotal") >= 1)
        assertTrue(counters.getLong("statusOfflineFallback") >= 1)
    }
}
