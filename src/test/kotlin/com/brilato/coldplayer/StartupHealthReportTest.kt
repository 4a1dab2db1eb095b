/*
 * Runs the app's startup checks against a local diagnostics stub and checks the one health report
 * it receives. A second test checks that MainActivity counts its no-playlist dialog and an
 * activity recreation into the "health_counters" preferences. Both tests point the licence client
 * at a loopback port with nothing listening, so every licence status check fails. The URLs set
 * here are reset after each test.
 */
package com.brilato.coldplayer

import android.content.Context
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.data.prefs.LocaleHelper
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.domain.health.PrefsHealthStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

        // single() fails on zero or on several reports, so startup must send exactly one.
        val report = diag.healthReports.single()
        assertEquals(49, report.getJSONObject("version").getInt("versionCode"))
        assertEquals("en", report.getJSONObject("language").getString("code"))
        // 0 means no status check has ever succeeded: the server is unreachable and the cache was
        // empty.
        assertEquals(0L, report.getJSONObject("license").getLong("lastSuccessfulStatusCheckAt"))
        val counters = report.getJSONObject("countersToday")
        // The counters are only bounded from below; the test does not pin how many status checks
        // startup makes.
        assertTrue(counters.getLong("statusTotal") >= 1)
        assertTrue(counters.getLong("statusOfflineFallback") >= 1)
    }

    @Test
    fun noPlaylistDialogAndRecreationAreCounted() {
        LicenseApiClient.baseUrlOverride = "http://127.0.0.1:1"
        LocaleHelper.save(app, "en")
        LicenseSecurePrefs.setDeviceId(app, "dev-3")
        // The collector outlives an app in this JVM: it counts into this app's store from now on.
        HealthCollector.initForTest(PrefsHealthStore(app))
        // The assertions read this preferences file directly, where the store set up above is
        // expected to count.
        val counters = app.getSharedPreferences("health_counters", Context.MODE_PRIVATE)
        // setup() drives the activity through create, start and resume; after that the dialog must
        // have been counted exactly once.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1L, counters.getLong("dialogNoPlaylistShown", 0))
        // Recreation destroys and rebuilds the activity; the recreation counter must then read
        // exactly 1.
        main.recreate()
        assertEquals(1L, counters.getLong("activityRecreations", 0))
    }
}
