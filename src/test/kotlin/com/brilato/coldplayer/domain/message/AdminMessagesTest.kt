/*
 * Checks that MessageSync fetches admin messages from DiagServerStub, queues only those whose
 * signature checks out and shows them one after another as dialogs. Each message is reported as
 * read when its OK button is pressed. The device id and token in prefs are the same pair the stub
 * was built with, and resetForTest runs before the fetch.
 */
package com.brilato.coldplayer.domain.message

import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.app
import com.brilato.coldplayer.resetServerUrls
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.ui.settings.SettingsActivity
import com.brilato.coldplayer.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.DiagServerStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AdminMessagesTest {

    @After
    fun resetUrls() = resetServerUrls()

    @Test
    fun verifiedMessagesAreShownOneAfterAnotherAndMarkedRead() = DiagServerStub("dev-7", "token-7").use { diag ->
        DiagApiClient.baseUrl = diag.baseUrl
        LicenseSecurePrefs.setDeviceId(app, "dev-7")
        LicenseSecurePrefs.setDeviceToken(app, "token-7")
        MessageSync.resetForTest()
        diag.addMessage("m1", "Maintenance tonight from 2 to 3")
        // m2 carries a bad signature and is the one dropped, which leaves a queue of 2.
        diag.addMessage("m2", "Forged", signature = "not-a-signature")
        diag.addMessage("m3", "New channels in the sports group")

        runBlocking { MessageSync.fetchAndQueueFromPrefs(app) }
        assertEquals(2, MessageSync.queuedCount())

        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // showNext shows the first message, and each OK click marks that message read and brings
        // up the next.
        MessageSync.showNext(activity)
        for ((id, text) in listOf("m1" to "Maintenance tonight from 2 to 3", "m3" to "New channels in the sports group")) {
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(text, dialog.findViewById<TextView>(R.id.admin_message_text).text.toString())
            dialog.findViewById<TextView>(R.id.btn_admin_message_ok).performClick()
            // The read is reported off the main thread, so the loop waits for the stub to record
            // this id before it reads the next dialog.
            waitUntil { diag.reads.lastOrNull() == id }
        }
        assertEquals(listOf("m1", "m3"), diag.reads)
        assertEquals(0, MessageSync.queuedCount())
    }
}
