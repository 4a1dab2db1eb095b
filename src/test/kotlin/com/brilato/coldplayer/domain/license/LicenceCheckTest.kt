/*
 * Exercises the licence flow of the application object against LicenseServerStub and against
 * stored prefs alone. The first test runs the startup checks, which register the device and are
 * refused. It then opens the activation dialog on a SettingsActivity, lets the dialog's polling
 * run, closes it and reads the banner summary. The second test points the client at port 1 and
 * walks the offline path: no cache, then a forged signature, then a correctly signed cached
 * activation. resetServerUrls is called after each test.
 */
package com.brilato.coldplayer.domain.license

import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.app
import com.brilato.coldplayer.resetServerUrls
import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.license.SignatureValidator
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.domain.license.model.StatusCheckResult
import com.brilato.coldplayer.ui.license.ActivationDialogFragment
import com.brilato.coldplayer.ui.settings.SettingsActivity
import com.brilato.coldplayer.waitUntil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.LicenseServerStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class LicenceCheckTest {

    @After
    fun resetUrls() = resetServerUrls()

    @Test
    fun startRegistersStaysBlockedAndShowsTheActivationDialog() = LicenseServerStub().use { server ->
        LicenseApiClient.baseUrlOverride = server.baseUrl
        // A fixed ANDROID_ID gives the registration a device to send.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e7b00c0ffee01")

        runBlocking { app.runStartupChecks() }
        // Registration is the first request the start makes.
        assertEquals("POST /api/devices/register", server.requests.first())
        assertEquals(
            PlaybackPermission.Blocked("Registrierung fehlgeschlagen: Ungueltiges Secret"),
            app.licenseManager.currentPermission,
        )
        // currentPermission and the state flow must agree, so observers of either see the same
        // Blocked value.
        assertEquals(app.licenseManager.currentPermission, app.licenseManager.state.value)

        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The permission is Blocked, so the refresh shows the dialog. Idling the main looper lets
        // the fragment be added before it is looked up by tag.
        runBlocking { app.licenseManager.refreshAndShowActivationDialogIfNeeded(activity) }
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("activation_dialog") as ActivationDialogFragment
        val view = dialog.requireView()
        assertNotNull((view.findViewById<ImageView>(R.id.iv_activation_qr).drawable as BitmapDrawable).bitmap)
        assertEquals(app.getString(R.string.activation_message_expired), view.findViewById<TextView>(R.id.tv_activation_message).text)
        assertEquals("Licence: 1 year or lifetime", view.findViewById<TextView>(R.id.tv_activation_price).text)
        assertEquals(LicenseActivationLinks.activationUrl(""), view.findViewById<TextView>(R.id.tv_activation_link).text)

        // Polls the licence server every 30 s while it is shown; the refusal keeps it open.
        val asked = server.requests.size
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        waitUntil { server.requests.size > asked }
        waitUntil { app.licenseManager.currentPermission is PlaybackPermission.Blocked }
        assertTrue(dialog.isAdded)

        view.findViewById<TextView>(R.id.btn_activation_close).performClick()
        ShadowLooper.idleMainLooper()
        // The close button removes the fragment, so the lookup by tag finds nothing.
        assertNull(activity.supportFragmentManager.findFragmentByTag("activation_dialog"))

        // The banner texts come from the (empty) cache.
        val summary = LicenseInfoFormatter.loadSummary(app, app.licenseManager) { null }
        assertEquals(LicenseInfoFormatter.BannerKind.NOT_ACTIVATED, summary.bannerKind)
        assertEquals("ColdPlayer is not activated", LicenseInfoFormatter.titleForKind(app, summary.bannerKind))
        assertEquals("No expiry date known", LicenseInfoFormatter.subtitleForSummary(app, summary))
    }

    @Test
    fun offlineFallbackTrustsOnlyASignedCachedActivation() {
        // The status request to port 1 is expected to fail, which sends checkStatus down the
        // offline path.
        LicenseApiClient.baseUrlOverride = "http://127.0.0.1:1"
        LicenseSecurePrefs.setDeviceId(app, "dev-1")
        LicenseSecurePrefs.setDeviceToken(app, "token-1")
        val repository = LicenseRepository(app)

        // With no cached status at all, the offline result is Blocked.
        assertEquals(
            StatusCheckResult.Offline(PlaybackPermission.Blocked("Kein lokaler Cache")),
            runBlocking { repository.checkStatus() },
        )

        LicenseSecurePrefs.setCachedStatus(app, "ACTIVE")
        LicenseSecurePrefs.setCachedActivationType(app, "FOREVER")
        LicenseSecurePrefs.setActivationPayload(app, SignatureValidator.buildActivationPayload("dev-1", "ACTIVE", "FOREVER", null))
        // The payload matches the cached fields but the signature does not, and that counts as
        // tampering.
        LicenseSecurePrefs.setActivationSignature(app, "forged")
        assertEquals(PlaybackPermission.Blocked("Manipulation erkannt (Offline)"), repository.getCachedPlaybackPermission())

        // Signing the same fields with the app's signing key makes the cached activation trusted,
        // which gives OfflineAllowed with status ACTIVE.
        LicenseSecurePrefs.setActivationSignature(
            app,
            SignatureValidator.computeActivationSignature("dev-1", "ACTIVE", "FOREVER", null, AppSecretProvider.getSigningKey()),
        )
        val permission = repository.getCachedPlaybackPermission()
        assertTrue(permission is PlaybackPermission.OfflineAllowed && permission.status == LicenseStatus.ACTIVE)
    }
}
