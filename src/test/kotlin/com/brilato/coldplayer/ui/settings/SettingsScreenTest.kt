/*
 * Exercises the settings screen in a television-sized landscape configuration: changing the PIN,
 * picking the VOD view mode, checking for and downloading updates, the forced-update dialog raised
 * at start, a wrong PIN, and an update whose signature does not match. The update tests point
 * UpdateApiClient at a local UpdateServerStub, which use closes when the test ends, and the @After
 * hook restores the server URLs. The stub's version code, notes, force flag and signing key are
 * set per check to steer the result the app sees.
 */
package com.brilato.coldplayer.ui.settings

import android.app.Dialog
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilato.coldplayer.R
import com.brilato.coldplayer.app
import com.brilato.coldplayer.resetServerUrls
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.data.update.UpdateApiClient
import com.brilato.coldplayer.data.update.UpdateCheckResult
import com.brilato.coldplayer.textView
import com.brilato.coldplayer.ui.update.ForceUpdateDialogFragment
import com.brilato.coldplayer.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsScreenTest {

    @After
    fun resetUrls() = resetServerUrls()

    /**
     * Taps one digit key per character and then the confirm button. The same dialog takes both the
     * current and the new PIN, so the helper is called twice on it.
     */
    private fun enterPin(dialog: Dialog, pin: String) {
        val root = dialog.window!!.decorView
        pin.forEach { root.textView(it.toString()).performClick() }
        root.textView(app.getString(R.string.pin_change)).performClick()
    }

    /**
     * Idles the main looper first so that a dialog opened by a posted task is already registered.
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun changesPinChoosesViewModeChecksAndDownloadsUpdates() = UpdateServerStub(versionCode = 49).use { server ->
        UpdateApiClient.baseUrlOverride = server.baseUrl
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val options = activity.findViewById<LinearLayout>(R.id.settings_options)

        // Change PIN: the current one (default 0000) first, then the new one.
        options.getChildAt(0).performClick()
        val pinDialog = ShadowDialog.getLatestDialog()
        enterPin(pinDialog, "0000")
        enterPin(pinDialog, "4711")
        assertFalse(pinDialog.isShowing)
        assertTrue(SettingsPrefs.checkPin(app, "4711"))
        assertEquals(app.getString(R.string.pin_success), ShadowToast.getTextOfLatestToast())

        // VOD view mode.
        options.getChildAt(1).performClick()
        val list = latestAlert().listView
        // Clicks row 1 of the view-mode list, which stores HORIZONTAL.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1L)
        assertEquals(SettingsPrefs.VodViewMode.HORIZONTAL, SettingsPrefs.getVodViewMode(app))

        // Up to date, then an update available, downloaded with progress and handed to the installer.
        options.getChildAt(2).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_up_to_date) }
        // The last check the stub logged carries 49. With the stub also at 49, the app answers
        // with the up-to-date toast.
        assertEquals(listOf(49), server.checkedVersions.takeLast(1))

        server.versionCode = 50
        server.versionName = "2026.10.01.50"
        server.releaseNotes = "Faster channel switching"
        options.getChildAt(2).performClick()
        // The offer appears only after the network check returns, so this waits for a showing
        // AlertDialog that is not the PIN dialog.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() !== pinDialog }
        val offer = latestAlert()
        assertEquals(
            app.getString(R.string.update_available_message, "2026.10.01.50", "Faster channel switching"),
            offer.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // Accepting starts the download. When it ends, the app starts an ACTION_VIEW intent with
        // the APK MIME type, and the cached update.apk must have the stub's APK length.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val started = shadowOf(activity)
        var install: Intent? = null
        waitUntil { install = started.nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals(server.apk.size.toLong(), File(app.cacheDir, "update.apk").length())

        // A forced update is offered the same way.
        server.forceUpdate = true
        // With the force flag set and the stub still at version 50, the same check yields
        // ForceUpdate.
        assertTrue(runBlocking { app.updateManager.checkForUpdate() } is UpdateCheckResult.ForceUpdate)
    }

    @Test
    fun forcedUpdateShowsItsDialogOnceOnTheCurrentActivityAndOpensSettings() = UpdateServerStub(versionCode = 52, forceUpdate = true).use { server ->
        UpdateApiClient.baseUrlOverride = server.baseUrl
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The forced-update dialog is shown on the app's current activity, so that activity is set
        // before the start check.
        app.currentActivity = activity

        runBlocking { app.checkForUpdateOnStart() }
        ShadowLooper.idleMainLooper()
        // Cleared when shown, so no later screen shows it again.
        assertNull(app.pendingForceUpdate)
        // The dialog is a fragment found by its tag, and the cast fails if no such fragment was
        // added.
        val dialog = activity.supportFragmentManager.findFragmentByTag("force_update_dialog") as ForceUpdateDialogFragment
        val alert = dialog.dialog as AlertDialog
        assertEquals(
            app.getString(R.string.update_startup_message_with_version, server.versionName),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button starts SettingsActivity from the current activity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPinKeepsTheOldOne() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val dialog = PinDialog.show(activity)
        enterPin(dialog, "1234")
        // A wrong PIN keeps the dialog open, and the stored PIN still matches 0000.
        assertTrue(dialog.isShowing)
        dialog.window!!.decorView.textView(app.getString(R.string.pin_wrong))
        assertTrue(SettingsPrefs.checkPin(app, "0000"))
    }

    @Test
    fun updateWithABadSignatureIsRefused() = UpdateServerStub(versionCode = 50, signingKey = "not-the-key".toByteArray()).use { server ->
        UpdateApiClient.baseUrlOverride = server.baseUrl
        // The stub signs with other key bytes, so the check returns InvalidSignature.
        assertEquals(UpdateCheckResult.InvalidSignature, runBlocking { app.updateManager.checkForUpdate() })
    }
}
