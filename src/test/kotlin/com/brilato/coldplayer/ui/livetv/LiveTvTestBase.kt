/*
 * Builds a shared fixture for live-TV tests. Before each test it writes an XMLTV guide and an M3U
 * playlist into a temporary folder, serves that folder through StaticFileServer, imports the
 * playlist, refreshes the guide and fills the channel cache. After each test it closes the server,
 * clears the licence and update URL overrides, and closes and nulls the database singleton by
 * reflection, so every test starts on a new database. Subclasses use channel() to find imported
 * channels by name, waitFor() to pump the main looper, allowPlayback() to pass the licence gate
 * and key() to send remote-control presses. allowPlayback() waits for the licence manager's
 * answers, so it runs inside a test, after setup.
 */
package com.brilato.coldplayer.ui.livetv

import android.view.KeyEvent
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ImportResult
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.update.UpdateApiClient
import com.brilato.coldplayer.domain.license.LicenseManager
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.StaticFileServer

/**
 * A playlist of four groups (News, Sports, Kids, Music) with a guide, imported through the file
 * server stand-in into a fresh database before every test.
 */
abstract class LiveTvTestBase {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards. It is the root the file
     * server serves, so guide.xml and list.m3u are written here.
     */
    @get:Rule val tmp = TemporaryFolder()

    protected val app: ColdPlayerApp get() = RuntimeEnvironment.getApplication() as ColdPlayerApp
    protected lateinit var files: StaticFileServer
    protected lateinit var playlistUrl: String
    /**
     * JUnit builds a new instance for each test, so this is read once per test. Every guide time
     * is relative to it, which keeps the current programmes current while the test runs.
     */
    protected val now = System.currentTimeMillis()

    /**
     * Each Triple is a channel id, a title and a time range, whose first and last become start and
     * stop. Channel elements are deduplicated in first-seen order, so the five programmes in setup
     * give three channels. Times are formatted in UTC, so a timestamp of 0 becomes "19700101000000
     * +0000".
     */
    private fun xmltv(vararg programmes: Triple<String, String, LongRange>): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val channels = programmes.map { it.first }.distinct()
            .joinToString("") { "<channel id=\"$it\"><display-name>$it</display-name></channel>" }
        val progs = programmes.joinToString("") { (ch, title, t) ->
            "<programme start=\"${fmt.format(Date(t.first))}\" stop=\"${fmt.format(Date(t.last))}\" channel=\"$ch\">" +
                "<title>$title</title><desc>About $title.</desc></programme>"
        }
        return "<tv>$channels$progs</tv>"
    }

    /**
     * Six fixed channels in four groups. Each extra id is added as a Music channel whose id and
     * name are both that string. The header links the served guide.xml, so files must be assigned
     * before this is called.
     */
    protected fun m3u(vararg extra: String) = buildString {
        appendLine("#EXTM3U x-tvg-url=\"${files.url("guide.xml")}\"")
        for ((id, group, name) in listOf(
            Triple("news1", "News", "News One"), Triple("news2", "News", "News Two"),
            Triple("sport1", "Sports", "Sport One"), Triple("sport2", "Sports", "Sport Two"),
            Triple("kids1", "Kids", "Kids One"), Triple("music1", "Music", "Music One"),
        ) + extra.map { Triple(it, "Music", it) }) {
            // The tvg-id values match the guide's channel ids, which is how programmes are tied to
            // channels. Kids One, Music One and all extras get no programmes.
            appendLine("#EXTINF:-1 tvg-id=\"$id\" group-title=\"$group\",$name")
            appendLine("http://127.0.0.1:9/live/$id")
        }
    }

    @Before
    fun importPlaylist() {
        // The licence and update servers are unreachable here: the licence check answers Blocked.
        LicenseApiClient.baseUrlOverride = "http://127.0.0.1:9"
        UpdateApiClient.baseUrlOverride = "http://127.0.0.1:9"
        // One hour in milliseconds; 3_600_000 / 2 is 30 minutes and 3_600_000 / 4 is 15 minutes.
        val hour = 3_600_000L
        // News One airs Morning Show from now −30 min to now +30 min, then Noon News until +1 h.
        // Sport One airs Match Day now and Late Goals from +1 h to +2 h. News Two airs Talk Time
        // from −1 h to +1 h.
        File(tmp.root, "guide.xml").writeText(xmltv(
            Triple("news1", "Morning Show", now - hour / 2..now + hour / 2),
            Triple("news1", "Noon News", now + hour / 2..now + hour),
            Triple("news2", "Talk Time", now - hour..now + hour),
            Triple("sport1", "Match Day", now - hour / 4..now + hour),
            Triple("sport1", "Late Goals", now + hour..now + 2 * hour),
        ))
        files = StaticFileServer(tmp.root)
        // Written after the server exists, because m3u() needs files.url for the guide link.
        File(tmp.root, "list.m3u").writeText(m3u())
        playlistUrl = files.url("list.m3u")
        runBlocking {
            // check throws IllegalStateException on any other result, so a failed import fails
            // setup before any test body runs.
            check(app.playlistRepository.importPlaylist(playlistUrl) is ImportResult.Success)
            app.refreshEpgIfNeeded(playlistUrl)
            // Reading the channels fills the repository's cache, as any earlier screen would.
            app.playlistRepository.getChannels()
        }
    }

    @After
    fun closeServerAndDatabase() {
        files.close()
        LicenseApiClient.baseUrlOverride = null
        UpdateApiClient.baseUrlOverride = null
        // Reads AppDatabase's private "instance" field by reflection, closes the helper it holds
        // if there is one, then sets the field to null so the next test opens a new database.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(AppDatabase) as ColdPlayerDbHelper?)?.close()
        field.set(AppDatabase, null)
    }

    /**
     * Searches only LIVE_TV channels. first throws NoSuchElementException when no name matches
     * exactly.
     */
    protected fun channel(name: String): Channel = runBlocking {
        app.playlistRepository.getChannels(ChannelCategory.LIVE_TV).first { it.name == name }
    }

    /** Runs the main looper until [condition] holds; IO work runs on real threads meanwhile. */
    protected fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        com.brilato.coldplayer.waitUntil(timeoutMs, condition)

    /**
     * Playback begins behind the licence gate: once the start-up check has answered (refused), the
     * test sets the permission itself.
     */
    protected fun allowPlayback() {
        // Waits until the refused answers have settled (no new permission for half a second).
        var last: PlaybackPermission? = null
        // Time of the last change in the permission object. It restarts the 500 ms settling
        // window.
        var since = 0L
        // Holds once the permission is not Blocked with that exact reason string and has not
        // changed for more than 500 ms. A permission that is not Blocked gives a null reason and
        // passes the first half.
        waitFor {
            val p = app.licenseManager.currentPermission
            // Compares by identity, so a new but equal permission object also restarts the timer.
            if (p !== last) { last = p; since = System.currentTimeMillis() }
            (p as? PlaybackPermission.Blocked)?.reason != "Noch nicht geprueft" && System.currentTimeMillis() - since > 500
        }
        // Writes the private currentPermission field by reflection, replacing whatever the check
        // produced. Waiting until the answers settle first keeps a late answer from overwriting
        // this one.
        LicenseManager::class.java.getDeclaredField("currentPermission").apply { isAccessible = true }
            .set(app.licenseManager, PlaybackPermission.Allowed(LicenseStatus.ACTIVE, null, null))
    }

    /**
     * Sends a down event carrying the repeat count, then an up event with repeat 0. It then idles
     * the main looper so work posted by the key handlers runs before the caller asserts.
     */
    protected fun key(activity: android.app.Activity, code: Int, repeat: Int = 0) {
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        ShadowLooper.idleMainLooper()
    }
}
