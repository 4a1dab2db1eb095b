/*
 * Checks that InfoActivity shows the device id, the app version, the playlist name, the account
 * expiry and the licence status, using local stubs for the licence server and a playlist panel.
 * The test points LicenseApiClient at the licence stub, stores a device id and token in the secure
 * prefs, and imports the panel's M3U URL. It then builds the activity and reads its views. It
 * waits for the status request made on resume, which the stub refuses, and checks the
 * not-activated banner, its QR image, and the view intent its action starts.
 */
package com.brilato.coldplayer.ui.info

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.ui.ShellTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LicenseServerStub
import stubs.XtreamPanelStub

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest : ShellTest() {

    /**
     * Clears the override after each test, so later tests do not send requests to a stub that has
     * already been closed.
     */
    @After
    fun resetServer() { LicenseApiClient.baseUrlOverride = null }

    @Test
    fun showsDeviceVersionPlaylistExpiryAndLicenceWithActivationBanner() {
        // use closes both stubs when the block ends, even if an assertion fails.
        LicenseServerStub().use { licence ->
            XtreamPanelStub().use { panel ->
                LicenseApiClient.baseUrlOverride = licence.baseUrl
                LicenseSecurePrefs.setDeviceId(app, "AB:CD:EF:01:23:45")
                LicenseSecurePrefs.setDeviceToken(app, "tok")
                runBlocking {
                    // The import runs to completion before the activity is built; the name Panel
                    // is what the info screen must later show.
                    app.playlistRepository.importPlaylist(
                        "${panel.baseUrl}/get.php?username=${panel.username}&password=${panel.password}&type=m3u_plus", true, "Panel", true)
                }

                val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
                // Reads a TextView's current text by id, so each call sees later updates.
                val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
                assertEquals("AB:CD:EF:01:23:45", text(R.id.tv_info_device_id))
                // The expected text is built from the same format resource the screen uses, so
                // only the inserted version is compared.
                assertEquals(activity.getString(R.string.info_version_format, "2026.09.08.49"), text(R.id.tv_info_version))
                // The playlist name is filled in asynchronously, so the test waits instead of
                // asserting at once.
                idleUntil { text(R.id.tv_info_playlist) == "Panel" }
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info_status_bar).visibility)
                // The status bar is visible and its expiry line uses the status_expires format
                // with the date the panel stub reports.
                assertEquals(activity.getString(R.string.status_expires, "01.01.2030"), text(R.id.tv_info_status_expires))

                // The status check was due, so resuming asked the licence server (which refuses).
                idleUntil { licence.requests.any { it.startsWith("GET") } }
                idleUntil { text(R.id.tv_license_status_value) == activity.getString(R.string.license_status_not_activated) }
                val banner = activity.findViewById<View>(R.id.license_info_banner)
                assertEquals(View.VISIBLE, banner.visibility)
                // A bitmap wider than zero shows that a QR image was actually rendered into the
                // banner.
                assertTrue((banner.findViewById<ImageView>(R.id.iv_banner_qr).drawable as BitmapDrawable).bitmap.width > 0)
                banner.findViewById<View>(R.id.tv_banner_action).performClick()
                // Robolectric records started activities instead of launching them, so the intent
                // from the banner action can be inspected here.
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertTrue(opened.dataString!!.startsWith(com.brilato.coldplayer.domain.license.LicenseActivationLinks.BASE_URL))
            }
        }
    }
}
