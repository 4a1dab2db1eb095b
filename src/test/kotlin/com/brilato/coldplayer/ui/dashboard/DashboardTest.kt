/*
 * Starts MainActivity as the launcher would and checks the dashboard's jobs. These are the
 * first-run language choice, the no-playlist and activation dialogs, the tiles, refreshing, stuck
 * and due imports, the buttons, and sending a content screen back to the dashboard. Before each
 * test, standIns starts a local server for licence, update, diag, playlist backend, Xtream panel
 * and static files, and points each API client at it. close shuts them all, then closes and clears
 * the AppDatabase instance through reflection. Playlists are set up through the app's repository
 * before start, and the tests wait with waitUntil or by idling the main looper for set times.
 */
package com.brilato.coldplayer.ui.dashboard

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brilato.coldplayer.MainActivity
import com.brilato.coldplayer.R
import com.brilato.coldplayer.app
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.dao.ChannelDao
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.playlist.PlaylistApiClient
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateRequest
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.data.prefs.LocaleHelper
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.data.update.UpdateApiClient
import com.brilato.coldplayer.textView
import com.brilato.coldplayer.ui.info.InfoActivity
import com.brilato.coldplayer.ui.livetv.LiveTvActivity
import com.brilato.coldplayer.ui.placeholder.PlaceholderActivity
import com.brilato.coldplayer.ui.playlist.PlaylistSettingsActivity
import com.brilato.coldplayer.ui.settings.SettingsActivity
import com.brilato.coldplayer.ui.vod.VodActivity
import com.brilato.coldplayer.waitUntil
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.DiagServerStub
import stubs.LicenseServerStub
import stubs.PlaylistBackendStub
import stubs.StaticFileServer
import stubs.UpdateServerStub
import stubs.XtreamPanelStub

/** The dashboard's jobs through MainActivity, with every server played by its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DashboardTest {

    /**
     * Files written here are what StaticFileServer serves.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The diag and backend stubs are built with this pair, and one test stores the same pair in
     * prefs, so both sides hold it.
     */
    private val deviceId = "device-1"
    private val deviceToken = "token-1"
    private lateinit var licence: LicenseServerStub
    private lateinit var update: UpdateServerStub
    private lateinit var diag: DiagServerStub
    private lateinit var backend: PlaylistBackendStub
    private lateinit var panel: XtreamPanelStub
    private lateinit var files: StaticFileServer
    /**
     * The repository is read through app on every access, so it is the same one the activity uses.
     */
    private val repo get() = app.playlistRepository
    /**
     * The same string is the playlist URL that importXtream stores and that the backend playlist
     * later carries.
     */
    private val xtreamUrl get() = "${panel.baseUrl}/get.php?username=${panel.username}&password=${panel.password}&type=m3u_plus&output=ts"

    @Before
    fun standIns() {
        licence = LicenseServerStub()
        update = UpdateServerStub(versionCode = 49)
        diag = DiagServerStub(deviceId, deviceToken)
        backend = PlaylistBackendStub(deviceId, deviceToken)
        panel = XtreamPanelStub()
        files = StaticFileServer(tmp.root)
        LicenseApiClient.baseUrlOverride = licence.baseUrl
        UpdateApiClient.baseUrlOverride = update.baseUrl
        DiagApiClient.baseUrl = diag.baseUrl
        PlaylistApiClient.baseUrlOverride = backend.baseUrl
        // Robolectric's device has no ANDROID_ID, which the device id is made from.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun close() {
        listOf(licence, update, diag, backend, panel, files).forEach { it.close() }
        // The instance field is made accessible, its helper is closed and the field is set to
        // null, so no helper from this test stays in AppDatabase.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(AppDatabase) as ColdPlayerDbHelper?)?.close()
        field.set(AppDatabase, null)
    }

    /**
     * A null language saves nothing, which leaves the first-run language question to be asked.
     */
    private fun start(language: String? = "en"): ActivityController<MainActivity> {
        language?.let { LocaleHelper.save(app, it) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Robolectric's setup runs create, start, resume and visible, so the dashboard is fully
        // shown when it is returned.
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    }

    /** An M3U file on the file server with one live channel per name, imported as the playlist. */
    private fun importM3u(vararg names: String) {
        writeM3u(*names)
        // The playlist URL points at list.m3u on the file server, so a later writeM3u changes what
        // a refresh fetches.
        runBlocking { repo.importPlaylist(files.url("list.m3u")) }
    }

    /**
     * Each name becomes an EXTINF line in group News with a stream URL under streams.example. The
     * empty separator works because each entry ends in a newline.
     */
    private fun writeM3u(vararg names: String) = File(tmp.root, "list.m3u").writeText(
        "#EXTM3U\n" + names.joinToString("") { "#EXTINF:-1 group-title=\"News\",$it\nhttp://streams.example/$it.ts\n" })

    private fun importXtream() = runBlocking {
        repo.importPlaylist(xtreamUrl, userTriggered = true)
        // Returns only once movies and series are stored too.
        waitUntil { !repo.isVodSeriesImporting }
    }

    private fun shownDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Only the last AlertDialog still showing counts, so dialogs dismissed earlier are ignored.
     */
    private fun alert(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun firstStartAsksForTheLanguageAndShowsTheScreenInIt() {
        val controller = start(language = null)
        val first = controller.get()
        val dialog = shownDialog()
        // The language question cannot be cancelled, so a first start cannot go on without a
        // language.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.window!!.decorView.textView("Deutsch").performClick()
        ShadowLooper.idleMainLooper()

        // Choosing German saves "de" and recreates the activity, so the controller now holds a new
        // instance.
        assertEquals("de", LocaleHelper.load(app))
        val recreated = controller.get()
        assertTrue(recreated !== first)
        // The tile text is looked up in a German configuration, so the check holds whatever the
        // string resource says.
        val german = app.createConfigurationContext(Configuration().apply { setLocale(Locale("de")) })
        recreated.view(R.id.tile_movies).textView(german.getString(R.string.nav_movies))
    }

    @Test
    fun noPlaylistDialogShowsTheDeviceQrAndClosesWhenAPlaylistIsSynced() {
        val controller = start()
        // The dialog is picked from all shown dialogs by its QR view.
        val dialog = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.iv_qr_code) != null }
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<ImageView>(R.id.iv_qr_code).drawable)
        val deviceIdText = dialog.findViewById<TextView>(R.id.tv_device_id_label).text.toString()
        assertEquals(string(R.string.no_playlist_device_id, app.deviceIdRepository.getOrCreate()), deviceIdText)

        // The licence checks of the start (app, view, resume) are refused and store nothing; the
        // activation dialog is closed so that its polling stays out of the way.
        val main = controller.get()
        // Both conditions are awaited before the dismiss, so the refused checks have run and the
        // dialog exists.
        waitUntil { licence.requests.size >= 3 && main.supportFragmentManager.findFragmentByTag("activation_dialog") != null }
        (main.supportFragmentManager.findFragmentByTag("activation_dialog") as DialogFragment).dismiss()
        // Credentials as a device that passed the licence check holds them; the web portal gave it a playlist.
        LicenseSecurePrefs.setDeviceId(app, deviceId)
        LicenseSecurePrefs.setDeviceToken(app, deviceToken)
        // The backend now holds a playlist for this device, which the app's sync picks up.
        runBlocking { PlaylistApiClient.createPlaylist(deviceId, deviceToken, PlaylistCreateRequest("xtream", "Panel", xtreamUrl)) }
        // Sixty seconds of looper time lets the periodic sync run. After that the dialog closes
        // and the synced Xtream URL becomes the active playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { !dialog.isShowing }
        assertEquals(xtreamUrl, repo.playlistUrl)
        assertEquals(string(R.string.playlist_switched), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedLicenceShowsTheBannerAndTheActivationDialog() {
        importXtream()
        val main = start().get()
        // A refused licence on start shows the activation dialog.
        waitUntil { main.supportFragmentManager.findFragmentByTag("activation_dialog") != null }
        assertEquals(View.VISIBLE, main.view(R.id.license_banner_root).visibility)
        assertEquals(string(R.string.license_banner_action_activate), (main.view(R.id.tv_banner_action) as TextView).text)
        assertNotNull((main.view(R.id.iv_banner_qr) as ImageView).drawable)
    }

    @Test
    fun tilesOpenTheirScreensAndImportAnEmptyCategoryFirst() {
        importXtream()
        // Deleting the series rows leaves that category empty, so the series tile has to import
        // it.
        ChannelDao(AppDatabase.getInstance(app)).deleteByPlaylistAndCategory(xtreamUrl, ChannelCategory.SERIES.name)
        val main = start().get()

        main.view(R.id.tile_live_tv).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LiveTvActivity::class.java.name, main.started().component!!.className)
        main.view(R.id.tile_movies).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ChannelCategory.MOVIE.name, main.started().getStringExtra(VodActivity.EXTRA_CATEGORY))

        main.view(R.id.tile_series).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ChannelCategory.SERIES.name, main.started().getStringExtra(VodActivity.EXTRA_CATEGORY))
        // The toast shows that the empty category is being imported, and the wait confirms that
        // the series rows come back.
        assertEquals(string(R.string.playlist_updating), ShadowToast.getTextOfLatestToast())
        waitUntil { runBlocking { repo.getChannels(ChannelCategory.SERIES) }.isNotEmpty() }
    }

    @Test
    fun refreshImportsWithTheOverlayAndReportsTheTotal() {
        importM3u("Daily News", "World Report")
        // One playlist with two channels is imported, then the file gains a third, so the refresh
        // must report 3.
        writeM3u("Daily News", "World Report", "Sport One")
        val main = start().get()
        main.view(R.id.btn_refresh).performClick()
        // While the refresh runs, the overlay is shown and the tiles are disabled.
        assertEquals(View.VISIBLE, main.view(R.id.loading_overlay).visibility)
        assertFalse(main.view(R.id.tile_live_tv).isEnabled)

        waitUntil { main.view(R.id.loading_overlay).visibility == View.GONE }
        assertEquals(string(R.string.status_import_success, 3), ShadowToast.getTextOfLatestToast())
        assertTrue(main.view(R.id.tile_live_tv).isEnabled)
    }

    /** Instrumented, the dashboard's clock (System.currentTimeMillis) is the looper's: two minutes pass at once. */
    @Test
    @Config(instrumentedPackages = ["com.brilato.coldplayer.ui.dashboard"])
    fun stuckImportOffersCancelAndWait() {
        // A playlist server that accepts the connection and never answers.
        ServerSocket(0).use { silent ->
            repo.setPlaylistUrl("http://127.0.0.1:${silent.localPort}/playlist.m3u")
            // A fresh timestamp keeps the due-update question from appearing on start.
            repo.lastRefreshTimestamp = System.currentTimeMillis()
            val main = start().get()
            main.view(R.id.btn_refresh).performClick()
            // Waiting for isImporting makes sure the fetch has begun before time is moved forward.
            waitUntil { repo.isImporting }

            // Two minutes of looper time, which the instrumented clock follows, bring up the
            // stuck-import alert.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            val stuck = alert()!!
            assertEquals(string(R.string.playlist_import_stuck_wait), stuck.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            // The positive button cancels: the overlay goes, isImporting turns false and a
            // cancelled toast is shown.
            stuck.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()

            assertEquals(View.GONE, main.view(R.id.loading_overlay).visibility)
            assertFalse(repo.isImporting)
            assertEquals(string(R.string.playlist_import_cancelled), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun dueM3uUpdateAsksAndUpdatesOnYes() {
        importM3u("Daily News")
        writeM3u("Daily News", "World Report")
        // A timestamp 25 hours old makes the refresh due, so start asks about the update.
        repo.lastRefreshTimestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L

        start()
        waitUntil { alert() != null }
        val question = alert()!!
        assertEquals(string(R.string.playlist_update_due_no), question.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // Answering yes imports the rewritten file with its two channels and resets the refresh
        // time.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.status_import_success, 2) }
        assertFalse(repo.needsRefresh())
    }

    @Test
    fun buttonsOpenTheirScreensAndDialogs() {
        val main = start().get()
        // Clicks a view and returns the next started activity, or null if none was started.
        fun click(id: Int): Intent? {
            main.view(id).performClick()
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(PlaylistSettingsActivity::class.java.name, click(R.id.btn_playlist)!!.component!!.className)
        assertEquals(SettingsActivity::class.java.name, click(R.id.btn_settings)!!.component!!.className)
        assertEquals(InfoActivity::class.java.name, click(R.id.btn_info)!!.component!!.className)
        // The library button opens PlaceholderActivity with the LIBRARY section extra.
        assertEquals(PlaceholderActivity.Section.LIBRARY.name, click(R.id.btn_library)!!.getStringExtra("extra_section"))

        click(R.id.btn_language)
        val languages = shownDialog().window!!.decorView
        // The current language is marked with a check, and the others are prefixed with spaces.
        languages.textView("✓  English")
        languages.textView("     Türkçe")
        shownDialog().dismiss()

        click(R.id.btn_vod_view_mode)
        val modes = shownDialog().window!!.decorView
        // An unselected mode has the same space prefix, and its row holds the icon and takes the
        // click.
        val horizontal = modes.textView("     " + string(R.string.settings_vod_view_mode_horizontal))
        assertNotNull((horizontal.parent as View).findViewById<ImageView>(R.id.option_icon).drawable)
        (horizontal.parent as View).performClick()
        // Choosing the horizontal row saves it in SettingsPrefs.
        assertEquals(SettingsPrefs.VodViewMode.HORIZONTAL, SettingsPrefs.getVodViewMode(app))

        val settings = main.view(R.id.btn_settings)
        // Focus on an icon button shows that button's description in the tooltip view.
        settings.requestFocus()
        val tooltip = main.view(R.id.tv_icon_tooltip) as TextView
        assertEquals(View.VISIBLE, tooltip.visibility)
        assertEquals(string(R.string.cd_settings), tooltip.text)
        assertEquals(string(R.string.version), (main.view(R.id.tv_version) as TextView).text)

        click(R.id.btn_power)
        // The power button finishes the dashboard.
        assertTrue(main.isFinishing)
    }

    @Test
    fun contentScreenStartedBeforeTheDashboardIsSentToIt() {
        // A LiveTvActivity created before any dashboard finishes itself and starts MainActivity
        // with CLEAR_TASK.
        val live = Robolectric.buildActivity(LiveTvActivity::class.java).create().get()
        assertTrue(live.isFinishing)
        val dashboard = shadowOf(live).nextStartedActivity
        assertEquals(MainActivity::class.java.name, dashboard.component!!.className)
        assertTrue(dashboard.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        start()
        // Once the dashboard has been started, the same screen stays open.
        assertFalse(Robolectric.buildActivity(LiveTvActivity::class.java).create().get().isFinishing)
    }
}
