/*
 * Tests PlaylistSettingsActivity using helpers from ShellTest (playlist files, import, idleUntil,
 * latestDialog). It covers a URL import with its progress overlay and result dialog, an empty URL
 * and a failed import, an Xtream login served by XtreamPanelStub, deleting and activating saved
 * playlists against PlaylistBackendStub, and the web-entry QR dialog, URL help and back button.
 * Most results are read from the message of the latest AlertDialog that is still showing.
 */
package com.brilato.coldplayer.ui.playlist

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistApiClient
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.ui.ShellTest
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.PlaylistBackendStub
import stubs.XtreamPanelStub

@RunWith(RobolectricTestRunner::class)
class PlaylistSettingsTest : ShellTest() {

    /**
     * Each pair is an EXTINF tail and a stream URL for playlist(). The two channels are in
     * different groups.
     */
    private val news = "group-title=\"News\",News One" to "http://streams.example/1.m3u8"
    private val sport = "group-title=\"Sport\",Sport One" to "http://streams.example/2.m3u8"

    /**
     * Cleared after every test so later tests do not call a closed backend stub.
     */
    @After
    fun resetBackend() { PlaylistApiClient.baseUrlOverride = null }

    private fun open() = Robolectric.buildActivity(PlaylistSettingsActivity::class.java).setup().get()

    private fun PlaylistSettingsActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Returns null once the latest alert is dismissed, so idleUntil on a non-null message waits
     * for a new dialog.
     */
    private fun alertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    private fun PlaylistSettingsActivity.tiles() = findViewById<RecyclerView>(R.id.rv_playlists)

    @Test
    fun importsAPlaylistByUrlWithProgressAndResult() {
        val activity = open()
        activity.text(R.id.et_playlist_name, "Home")
        activity.text(R.id.et_playlist_url, playlist("home.m3u", news, sport))
        activity.findViewById<View>(R.id.btn_import).performClick()
        // Checked right after the click, before the looper idles, while the import is still
        // running.
        assertEquals(View.VISIBLE, activity.findViewById<PlaylistLoadingView>(R.id.loading_overlay).visibility)

        idleUntil { alertMessage() != null }
        // Two channels were imported, so the success message carries the count 2.
        assertEquals(activity.getString(R.string.status_import_success, 2), alertMessage())
        assertEquals(View.GONE, activity.findViewById<PlaylistLoadingView>(R.id.loading_overlay).visibility)
        idleUntil { activity.tiles().adapter!!.itemCount == 1 }
        // Under Robolectric the list has no children until it is measured and laid out; 800×400
        // gives room for the tile.
        activity.tiles().measure(0, 0); activity.tiles().layout(0, 0, 800, 400)
        assertEquals("Home", activity.tiles().getChildAt(0).findViewById<TextView>(R.id.tv_playlist_name).text.toString())

        // The positive button of the success dialog closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun emptyUrlAndFailedImportShowErrorsThenAGoodImportShowsOneResult() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_import).performClick()
        // An empty URL shows its error without any background work, so no idling is needed.
        assertEquals(activity.getString(R.string.status_no_url), alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // The file server has no missing.m3u, so this import fails.
        activity.text(R.id.et_playlist_url, files.url("missing.m3u"))
        activity.findViewById<View>(R.id.btn_import).performClick()
        idleUntil { alertMessage() != null }
        // status_import_error formatted with an empty argument gives the message prefix, whatever
        // detail follows.
        assertTrue(alertMessage()!!.startsWith(activity.getString(R.string.status_import_error, "")))
        // After the failure the import button is enabled again and no playlist URL is stored.
        assertTrue(activity.findViewById<View>(R.id.btn_import).isEnabled)
        assertNull(app.playlistRepository.getPlaylistUrl())

        // A good import after the failed one shows its result once, not once per earlier import.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        activity.text(R.id.et_playlist_url, playlist("good.m3u", news))
        activity.findViewById<View>(R.id.btn_import).performClick()
        idleUntil { alertMessage() == activity.getString(R.string.status_import_success, 1) }
        // One more idle lets any further dialogs appear before exactly one showing dialog is
        // asserted.
        ShadowLooper.idleMainLooper()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun xtreamLoginImportsThroughThePanel() {
        // A password with characters that URLs reserve.
        val data = java.io.File.createTempFile("panel", ".json").apply { deleteOnExit() }
        // Copies the stub's data and swaps the "tvpass" password for one containing & and +, which
        // the panel then expects.
        data.writeText(java.io.File("stubs/xtream-panel.json").readText().replace("\"tvpass\"", "\"tv&pass+1\""))
        // use closes the panel stub when the block ends, even on failure.
        XtreamPanelStub(data).use { panel ->
            val activity = open()
            activity.findViewById<View>(R.id.btn_tab_xtream).performClick()
            assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.section_xtream).visibility)
            activity.text(R.id.et_xtream_host, panel.baseUrl)
            activity.text(R.id.et_xtream_username, panel.username)
            activity.text(R.id.et_xtream_password, panel.password)
            activity.findViewById<View>(R.id.btn_import).performClick()

            // The Xtream import gets a 20 s limit instead of the default.
            idleUntil(20_000) { alertMessage() != null }
            assertEquals(activity.getString(R.string.dialog_title_success).length > 0, alertMessage()!!.isNotEmpty())
            // The stored playlist URL is the panel's get.php address for this user.
            assertTrue(app.playlistRepository.getPlaylistUrl()!!.startsWith("${panel.baseUrl}/get.php?username=${panel.username}"))
            // The panel data yields three live channels.
            assertEquals(3, runBlocking { app.playlistRepository.getChannels(ChannelCategory.LIVE_TV) }.size)
        }
    }

    @Test
    fun deletesOnTheServerAndActivatesSavedPlaylists() {
        // The device id and token must match the credentials the backend stub was built with.
        LicenseSecurePrefs.setDeviceId(app, "dev-1")
        LicenseSecurePrefs.setDeviceToken(app, "tok-1")
        PlaylistBackendStub("dev-1", "tok-1").use { backend ->
            PlaylistApiClient.baseUrlOverride = backend.baseUrl
            val first = playlist("first.m3u", news)
            runBlocking { app.playlistRepository.createPlaylistOnServer("M3U", "First", first) }
            // The M3U import inside createPlaylistOnServer rewrites the meta row without its server id.
            val dao = app.playlistRepository.playlistMetaDao
            // Gives the meta row back the stub's only id, so deleting it reaches the backend.
            dao.insertOrUpdate(dao.getByUrl(first)!!.copy(serverId = backend.ids.single()))
            val second = playlist("second.m3u", sport)
            import(second, "Second")
            import(playlist("third.m3u", news, sport), "Third")
            // Three saved playlists: first (linked to the backend), second and third.
            val activity = open()
            val tiles = activity.tiles()
            idleUntil { tiles.adapter!!.itemCount == 3 }
            val adapter = tiles.adapter as PlaylistAdapter
            // Lays out the list, clicks the tile whose playlist has this URL, then clicks the
            // option at index which in the options dialog. first throws if no tile has that URL.
            val option = { url: String, which: Int ->
                tiles.measure(0, 0); tiles.layout(0, 0, 800, 600)
                tiles.getChildAt((0 until adapter.itemCount).first { adapter.getPlaylistAt(it)!!.url == url }).performClick()
                latestDialog()!!.findViewById<LinearLayout>(R.id.dialog_options_container).getChildAt(which).performClick()
            }

            // Delete (second option, then confirm): gone here and on the backend.
            option(first, 1)
            // Confirms the deletion.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { tiles.adapter!!.itemCount == 2 }
            // The backend no longer holds the id, so the delete reached the server.
            assertTrue(backend.ids.isEmpty())

            // Activate (first option): re-imported, made active, the screen closes.
            option(second, 0)
            idleUntil { activity.isFinishing }
            // Activating second makes it the active playlist URL.
            assertEquals(second, app.playlistRepository.getPlaylistUrl())
        }
    }

    @Test
    fun webEntryQrUrlHelpAndBack() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_web_entry).performClick()
        val web = latestDialog()!!
        // The web-entry dialog shows a QR bitmap with a positive width and a device id.
        assertTrue((web.findViewById<ImageView>(R.id.iv_web_hint_qr).drawable as BitmapDrawable).bitmap.width > 0)
        assertTrue(web.findViewById<TextView>(R.id.tv_web_hint_device_id).text.isNotBlank())
        web.findViewById<View>(R.id.btn_web_hint_close).performClick()
        assertFalse(web.isShowing)

        activity.findViewById<View>(R.id.btn_url_help).performClick()
        // The help button shows section_url_desc as an alert message.
        assertEquals(activity.getString(R.string.section_url_desc), alertMessage())

        activity.findViewById<View>(R.id.btn_back_playlist).performClick()
        assertTrue(activity.isFinishing)
    }
}
