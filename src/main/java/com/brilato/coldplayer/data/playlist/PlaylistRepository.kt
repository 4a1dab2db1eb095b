/*
 * Keeps the active playlist URL, the Xtream login and the refresh timestamps in SharedPreferences,
 * and imports playlists into SQLite tables, either through the Xtream API or as M3U. Each DAO
 * access creates a fresh, short-lived DAO object. Both import entry points take the same atomic
 * guard and report progress and a final result on importProgress. A successful import stamps the
 * refresh times, drops the in-memory channel map and reloads it, and that reload fires
 * backgroundCacheReady. Channel reads go through the map, which counts as valid only while its
 * recorded URL equals the active playlist URL; searches, group lookups and counts query the
 * database directly. Server methods use the stored device id and token to list, create, delete and
 * activate playlists, and they save the metadata keyed by server id.
 */
package com.brilato.coldplayer.data.playlist

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.dao.ChannelDao
import com.brilato.coldplayer.data.db.dao.ChannelNumberDao
import com.brilato.coldplayer.data.db.dao.PlaylistMetaDao
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.db.entity.ChannelEntity
import com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.PlaylistActivateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateRequest
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistDeleteResult
import com.brilato.coldplayer.data.playlist.model.PlaylistListResult
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta
import com.brilato.coldplayer.data.playlist.model.PlaylistServerInfo
import com.brilato.coldplayer.data.playlist.model.PlaylistUrlResult
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.data.playlist.model.XtreamLiveStream
import com.brilato.coldplayer.data.playlist.model.XtreamSeries
import com.brilato.coldplayer.data.playlist.model.XtreamVodStream
import com.brilato.coldplayer.data.playlist.parser.M3uParser
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.player.isRejectedCertificate
import com.brilato.coldplayer.ui.vod.SeriesEpisodeAdapter
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Only the application context is stored, so the Context passed in is not kept by this object.
 */
class PlaylistRepository(context: Context) {

    /**
     * These preference keys all live in the "playlist_prefs" file. The sort keys and the PIN that
     * clearPlaylist touches live in a separate "coldplayer_settings" file.
     */
    companion object {
        private const val PREFS_NAME = "playlist_prefs"
        private const val KEY_URL = "playlist_url"
        private const val KEY_XTREAM_HOST = "xtream_host"
        private const val KEY_XTREAM_USERNAME = "xtream_username"
        private const val KEY_XTREAM_PASSWORD = "xtream_password"
        /**
         * Holds the global refresh timestamp in milliseconds. Zero, which is also the default when
         * the key is missing, means "never refreshed".
         */
        private const val KEY_LAST_REFRESH_TS = "last_refresh_ts"
        // Refresh cooldown of 24 hours
        private const val REFRESH_COOLDOWN_MS = 24 * 60 * 60 * 1000L
        // Per-category refresh timestamps
        private const val KEY_LAST_REFRESH_LIVETV_TS = "last_refresh_livetv_ts"
        /**
         * The MOVIE category is stored under the VOD key. Categories other than LIVE_TV, MOVIE and
         * SERIES have no key at all.
         */
        private const val KEY_LAST_REFRESH_VOD_TS    = "last_refresh_vod_ts"
        private const val KEY_LAST_REFRESH_SERIES_TS = "last_refresh_series_ts"
        /**
         * A 15,000 ms connect timeout, shared by openM3uConnection and downloadAndParseFromUrl.
         */
        private const val CONNECT_TIMEOUT = 15000
        /**
         * A 120,000 ms (two minute) read timeout, used only by openM3uConnection;
         * downloadAndParseFromUrl sets its own 60,000 ms.
         */
        private const val READ_TIMEOUT = 120000
        /**
         * The HTTPS probe and downloadAndParseFromUrl write the same string as a literal instead
         * of using this constant.
         */
        private const val USER_AGENT = "ColdPlayer/1.0"
    }

    private val appContext = context.applicationContext
    /**
     * Private preferences holding the active URL, the Xtream login and the timestamps. The
     * playlist tables themselves live in the database.
     */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The log tag used by the server sync logging.
     */
    internal val TAG = "ColdPlayer/PlaylistRepo"

    /**
     * Calls AppDatabase.getInstance on every access, so the helper is looked up fresh each time.
     */
    private val dbHelper: ColdPlayerDbHelper get() = AppDatabase.getInstance(appContext)

    // ── DAO accessors ───────────────────────────────────────────────────────
    internal val channelDao: ChannelDao get() = ChannelDao(dbHelper)

    /**
     * Each read of this property wraps the helper in a new ChannelNumberDao; the DAO holds no
     * state between calls.
     */
    internal val channelNumberDao: ChannelNumberDao get() = ChannelNumberDao(dbHelper)

    /**
     * Also constructed per access. Rows are keyed by playlist URL and, for server playlists, carry
     * a serverId.
     */
    internal val playlistMetaDao: PlaylistMetaDao get() = PlaylistMetaDao(dbHelper)

    /**
     * With replay 0, a collector that subscribes late misses earlier events. The single extra
     * buffer slot with DROP_OLDEST means tryEmit never fails: a slow collector only sees the
     * newest event.
     */
    internal val _importProgress = MutableSharedFlow<ImportProgress>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * A read-only view for UI collectors. Emission stays inside this module through the internal
     * mutable flow.
     */
    val importProgress: SharedFlow<ImportProgress> = _importProgress.asSharedFlow()

    /**
     * The playlist URL that channelCache was built for. The cache is used only while this equals
     * the current active URL, so switching playlists makes it stale without an explicit
     * invalidation.
     */
    @Volatile private var cachePlaylistUrl: String? = null
    /**
     * Maps each category to its channels for the active playlist. Categories with no channels are
     * left out rather than stored as empty lists. Null means the map must be rebuilt from the
     * database.
     */
    @Volatile private var channelCache: Map<ChannelCategory, List<Channel>>? = null

    /**
     * Both import methods set this from false to true before doing any work and reset it in their
     * finally block. A second import started meanwhile gets ImportResult.Error at once instead of
     * waiting.
     */
    private val importGuard = AtomicBoolean(false)
    /**
     * The Job of the running import's withContext block, kept so cancelImport can cancel it. It is
     * null between imports.
     */
    @Volatile private var importJob: Job? = null
    /**
     * Set and cleared together with importGuard, but only the guard decides whether a new import
     * may start.
     */
    @Volatile var isImporting = false
        private set

    /**
     * Copies the userTriggered argument of the running import and is reset to false when the
     * import ends.
     */
    @Volatile var isManualImport = false
        private set

    // ── Repository-owned coroutine scope ──
    // SupervisorJob keeps one failing child from cancelling the others
    internal val repoScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each import cancels this job before it starts loading, and cancelImport cancels it as well.
     */
    @Volatile internal var vodSeriesBackgroundJob: Job? = null
    /**
     * Exposed read-only outside the module; only code in this module may change it.
     */
    @Volatile var isVodSeriesImporting = false
        internal set

    // ── Background cache ready signal ──
    private val _backgroundCacheReady = MutableSharedFlow<Unit>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * With replay 1, a collector that subscribes after preloadCache has filled the map still gets
     * the last signal at once.
     */
    val backgroundCacheReady: SharedFlow<Unit> = _backgroundCacheReady.asSharedFlow()

    // ── Playlist URL / Login ────────────────────────────────────────────────
    fun getPlaylistUrl(): String? = prefs.getString(KEY_URL, null)
    val playlistUrl: String?
        @JvmName("playlistUrl") get() = getPlaylistUrl()
    /**
     * The URL is trimmed before storing, so stored URLs carry no leading or trailing spaces.
     */
    fun setPlaylistUrl(url: String) { prefs.edit { putString(KEY_URL, url.trim()) } }

    /**
     * Returns host, username and password only if all three keys exist. A login with any part
     * missing reads as no login.
     */
    fun getXtreamLogin(): Triple<String, String, String>? {
        val h = prefs.getString(KEY_XTREAM_HOST, null)
        val u = prefs.getString(KEY_XTREAM_USERNAME, null)
        val p = prefs.getString(KEY_XTREAM_PASSWORD, null)
        return if (h != null && u != null && p != null) Triple(h, u, p) else null
    }

    /**
     * A null argument removes its key instead of storing null. All three changes go into one edit
     * block and are applied together.
     */
    fun setXtreamLogin(host: String?, username: String?, password: String?) {
        prefs.edit {
            if (host != null) putString(KEY_XTREAM_HOST, host.trim()) else remove(KEY_XTREAM_HOST)
            if (username != null) putString(KEY_XTREAM_USERNAME, username.trim()) else remove(KEY_XTREAM_USERNAME)
            if (password != null) putString(KEY_XTREAM_PASSWORD, password.trim()) else remove(KEY_XTREAM_PASSWORD)
        }
    }

    // ── Metadata / Lifecycle ────────────────────────────────────────────────
    var lastRefreshTimestamp: Long
        get() = prefs.getLong(KEY_LAST_REFRESH_TS, 0L)
        @JvmName("lastRefreshTimestamp") set(value) = setLastRefreshTimestamp(value)
    fun setLastRefreshTimestamp(ts: Long) { prefs.edit { putLong(KEY_LAST_REFRESH_TS, ts) } }
    /**
     * Example: a refresh 23 hours ago gives 82,800,000 ms elapsed, which is below 86,400,000, so
     * the result is false. After 24 hours or more it is true, and a stored 0 is always true.
     */
    fun needsRefresh(): Boolean {
        val lastTs = lastRefreshTimestamp
        if (lastTs == 0L) return true
        return System.currentTimeMillis() - lastTs >= REFRESH_COOLDOWN_MS
    }

    /** Set the refresh-complete timestamp for a single category. */
    fun setCategoryRefreshTimestamp(category: ChannelCategory, ts: Long) {
        // Any category other than the three mapped ones returns without writing anything.
        val key = when (category) {
            ChannelCategory.LIVE_TV -> KEY_LAST_REFRESH_LIVETV_TS
            ChannelCategory.MOVIE  -> KEY_LAST_REFRESH_VOD_TS
            ChannelCategory.SERIES -> KEY_LAST_REFRESH_SERIES_TS
            else -> return
        }
        prefs.edit { putLong(key, ts) }
    }

    /** Returns true if neither the category's nor the global refresh happened within the last 24 hours. */
    fun needsCategoryRefresh(category: ChannelCategory): Boolean {
        // Categories without their own key never ask for a refresh.
        val key = when (category) {
            ChannelCategory.LIVE_TV -> KEY_LAST_REFRESH_LIVETV_TS
            ChannelCategory.MOVIE  -> KEY_LAST_REFRESH_VOD_TS
            ChannelCategory.SERIES -> KEY_LAST_REFRESH_SERIES_TS
            else -> return false
        }
        val categoryTs = prefs.getLong(key, 0L)
        val globalTs   = lastRefreshTimestamp
        // Taking the later of the two stamps means a full import, which writes the global stamp,
        // also counts for every category. Example: the category stamp is 30 hours old and the
        // global stamp 2 hours old, so lastTs is 2 hours ago and no refresh is needed.
        val lastTs     = maxOf(categoryTs, globalTs)
        if (lastTs == 0L) return true
        return System.currentTimeMillis() - lastTs >= REFRESH_COOLDOWN_MS
    }

    // ── Import Control ──────────────────────────────────────────────────────
    fun cancelImport() { importJob?.cancel(); isImporting = false; vodSeriesBackgroundJob?.cancel() }

    // ── Data Lifecycle ──────────────────────────────────────────────────────
    /**
     * Deletes channels, channel numbers, favorite lists, playlist meta and watch progress,
     * and resets the id sequences. Preferences are left untouched.
     */
    fun clearAllData() {
        // All deletes run in one transaction. If any of them throws, endTransaction runs without
        // setTransactionSuccessful and every delete is rolled back.
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        try {
            wdb.delete("channels", null, null)
            wdb.delete("channel_numbers", null, null)
            wdb.delete("favorite_lists", null, null)
            wdb.delete("playlist_meta", null, null)
            wdb.delete("watch_progress", null, null)
            // Removing these sqlite_sequence rows resets the AUTOINCREMENT counters, so new ids
            // start from 1 again.
            wdb.execSQL("DELETE FROM sqlite_sequence WHERE name = 'channels'")
            wdb.execSQL("DELETE FROM sqlite_sequence WHERE name = 'favorite_lists'")
            wdb.execSQL("DELETE FROM sqlite_sequence WHERE name = 'favorite_items'")
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /**
     * Deletes only the channels belonging to the given playlist URL, plus all EPG programs.
     * Channel numbers are kept.
     */
    fun clearChannelsOnly(url: String) {
        // Removes one playlist's channels but keeps its channel_numbers rows. A later import that
        // finds the same stream URL therefore reuses the old number.
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        try {
            // The channels table names its URL column playlistUrl, while the other tables in these
            // methods use playlist_url.
            wdb.delete("channels", "playlistUrl = ?", arrayOf(url))
            // The EPG table is emptied for every playlist, not only for the given URL.
            wdb.delete("epg_programs", null, null)
            // Channel numbers are not deleted
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /**
     * Removes all data associated with a specific saved playlist by its URL:
     * channels, channel numbers, favorite lists, watch progress, category settings and meta,
     * plus all EPG programs.
     */
    fun clearPlaylistData(url: String) {
        // Deletes everything tied to one URL in a single transaction, so a failure leaves all the
        // listed tables unchanged. The active URL preference is not touched here; deletePlaylist
        // handles that.
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        try {
            wdb.delete("channels", "playlistUrl = ?", arrayOf(url))
            wdb.delete("channel_numbers", "playlist_url = ?", arrayOf(url))
            wdb.delete("favorite_lists", "playlist_url = ?", arrayOf(url))
            wdb.delete("watch_progress", "playlist_url = ?", arrayOf(url))
            wdb.delete("category_settings", "playlist_url = ?", arrayOf(url))
            // Playlist metadata is matched on its url column.
            wdb.delete("playlist_meta", "url = ?", arrayOf(url))
            // As in clearChannelsOnly, EPG programs of all playlists are deleted.
            wdb.delete("epg_programs", null, null)
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    // ── Saved playlists ─────────────────────────────────────────────────────
    suspend fun getAllPlaylistMetas(): List<PlaylistMeta> = withContext(Dispatchers.IO) {
        playlistMetaDao.getAll().map { it.toDomain(
            channelDao.countByPlaylist(it.url),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.LIVE_TV.name),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.MOVIE.name),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.SERIES.name))
        }
    }

    /**
     * Only switches the stored URL; it neither imports nor clears the cache. getChannels then
     * rebuilds the map, because cachePlaylistUrl no longer matches.
     */
    fun setActivePlaylist(url: String) { setPlaylistUrl(url) }

    fun deletePlaylist(url: String) {
        clearPlaylistData(url)
        // The active URL is cleared only when the deleted playlist was the active one. Otherwise
        // the current selection stays.
        if (getPlaylistUrl() == url) prefs.edit { remove(KEY_URL) }
    }

    // ── Clear entire playlist ───────────────────────────────────────────────
    /**
     * Deletes all data: channels, channel numbers, favorite lists, watch progress,
     * category settings, playlist meta, EPG programs, playlist URL, Xtream login,
     * refresh timestamp, category sort preferences and last played data.
     * The PIN is reset to "0000".
     */
    fun clearPlaylist() {
        // 1. Wipe user data tables
        clearAllData()

        // 2. Wipe additional app-scoped tables
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        // clearAllData does not cover these two tables, so they are emptied here for all
        // playlists, after its transaction has ended.
        wdb.delete("category_settings", null, null)
        wdb.delete("epg_programs", null, null)

        // 3. Wipe repository metadata
        prefs.edit {
            remove(KEY_URL)
            remove(KEY_XTREAM_HOST)
            remove(KEY_XTREAM_USERNAME)
            remove(KEY_XTREAM_PASSWORD)
            // Writes 0 instead of removing the key. needsRefresh reads 0 as "never refreshed", the
            // same as a missing key. The per-category stamps are not reset here.
            putLong(KEY_LAST_REFRESH_TS, 0L)
        }

        // 4. Wipe category sort preferences
        val settingsPrefs = appContext.getSharedPreferences(
            "coldplayer_settings",
            Context.MODE_PRIVATE
        )
        // Keys are gathered before editing, and only those starting with "sort_" are removed. All
        // other entries in coldplayer_settings are kept except the PIN, which is overwritten
        // below.
        val sortKeys = settingsPrefs.all.keys.filter { it.startsWith("sort_") }
        settingsPrefs.edit { sortKeys.forEach { remove(it) } }
        // The last played data has its own store and is cleared through LastPlayedPrefs.
        LastPlayedPrefs.clear(appContext)

        // 5. Reset PIN to default "0000"
        settingsPrefs.edit { putString("pin", "0000") }
    }

    /**
     * Importiert eine M3U-Playlist von einer URL oder erkennt automatisch Xtream Codes API.
     *
     * Erkennung:
     * - Xtream-Zugangsdaten aus der URL oder per URL-Probe erkannt? → Xtream API
     * - Sonst → M3U-Import
     *
     * @param url M3U-URL
     * @param forceReset Wenn true, werden vorhandene Kanaele geloescht
     * @param name Anzeigename der Playlist
     * @param userTriggered Wenn true, wurde der Import manuell gestartet
     * @return ImportResult mit Ergebnis-Daten
     */
    suspend fun importPlaylist(
        url: String,
        forceReset: Boolean = false,
        name: String? = "My Playlist",
        userTriggered: Boolean = false
    ): ImportResult = withContext(Dispatchers.IO) {
        // Verhindere parallele Imports
        if (!importGuard.compareAndSet(false, true)) {
            // This return comes before the try block, so the finally below neither clears the
            // running import's flags nor releases its guard.
            return@withContext ImportResult.Error("Import bereits aktiv")
        }

        // These three fields are set before any network call, so cancelImport can already reach
        // this block while detection is still running.
        isImporting = true
        isManualImport = userTriggered
        // Stores the Job of this withContext block. Cancelling it from cancelImport cancels the
        // import at its next suspension point.
        importJob = coroutineContext[Job]

        // VOD/Serien-Hintergrundparsen stoppen waehrend Import laeuft
        vodSeriesBackgroundJob?.cancel()
        // Credentials parsed from the URL text win; the URL probe runs only when parsing finds
        // nothing, because of the elvis operator.
        try {
            // Auto-Detect: Xtream API direkt verwenden
            // Zuerst reine URL-Parsen versuchen, dann URL-Probe
            val xtreamCreds = XtreamApi.detectXtreamCredentials(url)
                ?: XtreamApi.probeXtreamFromM3uUrl(url)?.let { (creds, _) -> creds }
            // The log shows the base URL, the username and the output format, but not the
            // password.
            Log.d("ColdPlayer/Import", "URL: $url → Xtream: ${xtreamCreds != null}${if (xtreamCreds != null) ", baseUrl=${xtreamCreds.baseUrl}, user=${xtreamCreds.username}, fmt=${xtreamCreds.outputFormat}" else ""}")
            // Any Xtream credentials route to the API import, which receives the original URL as
            // the playlist key. Otherwise the M3U path runs.
            val result = if (xtreamCreds != null) {
                importPlaylistViaXtreamApi(xtreamCreds, forceReset, url, name)
            } else {
                importPlaylistViaM3u(url, forceReset, name)
            }
            // Bei Erfolg: Sync-Timestamps setzen (global + pro Kategorie)
            // Erkennt auch OfflineFallback (Netzwerkfehler aber gecachte Daten vorhanden)
            if (result is ImportResult.Success || result is ImportResult.OfflineFallback) {
                // One `now` value is shared by the global stamp and all three category stamps, so
                // they match exactly.
                val now = System.currentTimeMillis()
                lastRefreshTimestamp = now
                setCategoryRefreshTimestamp(ChannelCategory.LIVE_TV, now)
                setCategoryRefreshTimestamp(ChannelCategory.MOVIE, now)
                setCategoryRefreshTimestamp(ChannelCategory.SERIES, now)
                // A successful or offline-fallback import makes this URL the active playlist.
                setPlaylistUrl(url)
                // The cache is invalidated first because preloadCache does nothing when the map is
                // already keyed to the active URL. Without this step the old channel lists would
                // stay in memory.
                invalidateCache()
                preloadCache()
            }
            // A result returned as ImportResult.Error by either path skips the stamps and the
            // cache reload, but the finally still runs.
            result
        } catch (e: Exception) {
            // If the import threw, the database is checked for channels still stored under this
            // URL. Example: a network failure with 1,200 channels from an earlier import gives
            // OfflineFallback(1200, message); with 0 channels it gives Error.
            val existingCount = channelDao.countByPlaylist(url)
            val fallbackResult = if (existingCount > 0) {
                ImportResult.OfflineFallback(existingCount, e.message ?: "Unbekannter Fehler")
            } else {
                ImportResult.Error(e.message ?: "Unbekannter Fehler")
            }
            // Auch bei OfflineFallback den Refresh-Timestamp setzen
            if (fallbackResult is ImportResult.OfflineFallback) {
                // On this fallback path only the global stamp is written. The category stamps, the
                // active URL and the cache are left as they were.
                lastRefreshTimestamp = System.currentTimeMillis()
            }
            // tryEmit never suspends; a full buffer drops its oldest value.
            _importProgress.tryEmit(ImportProgress.Finished(fallbackResult))
            // On this path the Finished event is emitted here. On the normal path it is up to the
            // called import function.
            fallbackResult
        } finally {
            // The flags are reset before the guard is released. A new import can only start after
            // this finally has finished, so its own flags are never overwritten here.
            isImporting = false
            isManualImport = false
            importJob = null
            importGuard.set(false)
        }
    }

    /**
     * Lädt nur eine einzelne Xtream-Kategorie (LIVE_TV, MOVIE oder SERIES) neu.
     * Andere Kategorien bleiben untouched.
     * Nutzt den importGuard-AtomicBoolean, um parallele Imports zu verhindern.
     */
    suspend fun importXtreamCategoryOnly(
        url: String,
        category: ChannelCategory,
        userTriggered: Boolean
    ): ImportResult = withContext(Dispatchers.IO) {
        // Same guard as importPlaylist, so a single-category import and a full import never run at
        // once.
        if (!importGuard.compareAndSet(false, true)) {
            return@withContext ImportResult.Error("Import bereits aktiv")
        }
        // The flag assignments are written with the outer class qualifier inside the coroutine
        // block.
        this@PlaylistRepository.isImporting = true
        this@PlaylistRepository.isManualImport = userTriggered
        importJob = coroutineContext[Job]
        // Laufenden VOD/Serien-Hintergrund-Job abbrechen.
        vodSeriesBackgroundJob?.cancel()
        // The outer try only guarantees the finally. The inner try turns any exception into
        // ImportResult.Error, so Finished is emitted for both success and caught failures.
        val result = try {
            val importResult: ImportResult = try {
                // Schritt 1: Credentials ermitteln – erst aus der URL, dann per Playlist-Meta als Fallback
                var detectedXtreamCredentials = XtreamApi.detectXtreamCredentials(url)
                if (detectedXtreamCredentials == null) {
                    val meta = playlistMetaDao.getByUrl(url)
                    val metaHost     = meta?.xtreamHost
                    val metaUsername  = meta?.xtreamUsername
                    val metaPassword  = meta?.xtreamPassword
                    // The metadata fallback needs a meta row with host, username and password all
                    // present. Otherwise the credentials stay null.
                    if (meta != null && metaHost != null && metaUsername != null && metaPassword != null) {
                        // Without a stored base URL, plain http on the stored host is assumed.
                        val metaBaseUrl = meta.xtreamBaseUrl ?: "http://$metaHost"
                        @Suppress("TooGenericExceptionCaught")
                        val parsedPort = try { URL(metaBaseUrl).port.takeIf { it > 0 } ?: 80 }
                        catch (e: Exception) { 80 }
                        // These credentials keep the stored output format, unlike
                        // getXtreamCredentials, which does not pass one.
                        detectedXtreamCredentials = XtreamCredentials(
                            host = metaHost, port = parsedPort, username = metaUsername,
                            password = metaPassword, baseUrl = metaBaseUrl, outputFormat = meta.outputFormat
                        )
                    }
                }
                // This return leaves through the outer finally, so the guard is released, but no
                // Finished event is emitted for it.
                if (detectedXtreamCredentials == null) {
                    return@withContext ImportResult.Error("Kein Xtream-Server erkannt")
                }

                // HTTPS-Probing: prüfen ob HTTPS auf dem übergebenen baseUrl erreichbar ist.
                // Timeout auf 5 s begrenzen.
                val credentials = if (detectedXtreamCredentials!!.baseUrl.startsWith("https://", ignoreCase = true)) {
                    try {
                        // The probe calls player_api.php with the credentials in the query and
                        // limits both timeouts to 5 seconds.
                        val probeUrl = URL("${detectedXtreamCredentials!!.baseUrl}/player_api.php?username=${detectedXtreamCredentials!!.username}&password=${detectedXtreamCredentials!!.password}")
                        val conn = (probeUrl.openConnection() as HttpURLConnection).apply {
                            connectTimeout = 5_000
                            readTimeout    = 5_000
                            requestMethod  = "GET"
                            setRequestProperty("User-Agent", "ColdPlayer/1.0")
                        }
                        // The probe only connects and disconnects without reading a response. Any
                        // successful connection keeps https, whatever the HTTP status would have
                        // been.
                        conn.connect()
                        conn.disconnect()
                        detectedXtreamCredentials!!
                    } catch (e: IOException) {
                        // HTTPS nicht erreichbar → HTTP verwenden; bei abgelehntem Zertifikat bleibt HTTPS
                        if (isRejectedCertificate(e)) detectedXtreamCredentials!! else detectedXtreamCredentials!!.copy(baseUrl = "http://" + detectedXtreamCredentials!!.baseUrl.drop(8))
                    } catch (e: Exception) {
                        // Failures that are not IOExceptions keep the https base URL unchanged.
                        detectedXtreamCredentials!!
                    }
                } else detectedXtreamCredentials!!

                // Schritt 2: Bestehende channel_numbers laden (URL → Nummer)
                val existingNumbers = channelNumberDao.loadAll(url)
                // New numbers continue after the highest existing one. Example: {a=1, b=7} gives 8
                // for the next new stream; an empty map starts at 1.
                var nextNumber = (existingNumbers.values.maxOrNull() ?: 0) + 1

                // Parsing(0) marks the start of the insert phase, before any data is fetched.
                _importProgress.tryEmit(ImportProgress.Parsing(0))

                // Rows are written 10,000 at a time, so at most one batch of entities is held in
                // memory.
                val batchSize = 10_000
                val batch = ArrayList<ChannelEntity>(batchSize)
                // Holds only the numbers newly assigned in the current batch. Because of getOrPut,
                // a stream URL repeated in this import reuses its number and does not advance
                // nextNumber.
                val batchNumbers = LinkedHashMap<String, Int>() // URL → Nummer

                var totalCount = 0
                when (category) {
                    ChannelCategory.LIVE_TV -> {
                        // The fetch result is destructured into category list and stream list.
                        // This happens before anything is deleted.
                        val (liveCategories, liveStreams) = coroutineScope { loadLiveCategoriesAndStreams(credentials) }
                        // Builds a lookup from category id to display name for the group titles.
                        val catMap = liveCategories.associate { it.categoryId to it.categoryName }
                        // Alte Live TV-Daten löschen
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        // Streams einfügen
                        for (s in liveStreams) {
                            // A stream whose category id is missing from the category list uses
                            // the raw id as its group title.
                            val groupTitle = catMap[s.categoryId] ?: s.categoryId
                            val streamUrl = credentials.liveStreamUrl(s.streamId)
                            // An existing number wins; otherwise a number assigned earlier in this
                            // batch, otherwise the next free one.
                            val num = existingNumbers[streamUrl]
                                ?: batchNumbers.getOrPut(streamUrl) { nextNumber++ }
                            batch.add(
                                Channel(
                                    playlistUrl = url,
                                    name = s.name,
                                    logoUrl = s.streamIcon,
                                    tvgId = s.epgChannelId,
                                    groupTitle = groupTitle,
                                    streamUrl = streamUrl,
                                    category = ChannelCategory.LIVE_TV,
                                    channelNumber = num
                                ).let { ChannelEntity.fromDomain(it) }
                            )
                            // When the batch reaches 10,000, the channels and their new numbers
                            // are written together and the running total is published. Example:
                            // 25,000 streams emit Parsing(10000) and Parsing(20000); the last
                            // 5,000 are written after the loop.
                            if (batch.size >= batchSize) {
                                channelDao.insertAll(batch)
                                channelNumberDao.insertBatch(url, batchNumbers)
                                totalCount += batch.size
                                batch.clear(); batchNumbers.clear()
                                _importProgress.tryEmit(ImportProgress.Parsing(totalCount))
                            }
                        }
                    }

                    ChannelCategory.MOVIE -> {
                        val (vodCategories, vodStreams) = coroutineScope { loadVodCategoriesAndStreams(credentials) }
                        val catMap = vodCategories.associate { it.categoryId to it.categoryName }
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        for (s in vodStreams) {
                            val groupTitle = catMap[s.categoryId] ?: s.categoryId
                            // VOD stream URLs also include the stream's container extension.
                            val streamUrl = credentials.vodStreamUrl(s.streamId, s.containerExtension)
                            val num = existingNumbers[streamUrl]
                                ?: batchNumbers.getOrPut(streamUrl) { nextNumber++ }
                            batch.add(
                                Channel(
                                    playlistUrl = url,
                                    name = s.name,
                                    logoUrl = s.streamIcon,
                                    groupTitle = groupTitle,
                                    streamUrl = streamUrl,
                                    category = ChannelCategory.MOVIE,
                                    channelNumber = num,
                                    addedTs = s.added?.toLongOrNull(),
                                    rating = s.rating?.takeIf { it.isNotBlank() && it != "0" }
                                ).let { ChannelEntity.fromDomain(it) }
                            )
                            if (batch.size >= batchSize) {
                                channelDao.insertAll(batch)
                                channelNumberDao.insertBatch(url, batchNumbers)
                                totalCount += batch.size
                                batch.clear(); batchNumbers.clear()
                                _importProgress.tryEmit(ImportProgress.Parsing(totalCount))
                            }
                        }
                    }

                    ChannelCategory.SERIES -> {
                        val (seriesCategories, seriesList) = coroutineScope { loadSeriesCategoriesAndSeries(credentials) }
                        val catMap = seriesCategories.associate { it.categoryId to it.categoryName }
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        for (series in seriesList) {
                            val groupTitle = catMap[series.categoryId] ?: series.categoryId
                            // Series rows get a URL made from base URL, credentials and series id.
                            // It serves as their stream URL and as the key for their channel
                            // number.
                            val streamUrl = "${credentials.baseUrl}/series/${credentials.username}/${credentials.password}/${series.seriesId}"
                            val num = existingNumbers[streamUrl]
                                ?: batchNumbers.getOrPut(streamUrl) { nextNumber++ }
                            batch.add(
                                Channel(
                                    playlistUrl = url,
                                    name = series.name,
                                    logoUrl = series.cover,
                                    groupTitle = groupTitle,
                                    streamUrl = streamUrl,
                                    category = ChannelCategory.SERIES,
                                    channelNumber = num,
                                    addedTs = series.lastModified?.toLongOrNull() ?: series.added?.toLongOrNull(),
                                    rating = series.rating?.takeIf { it.isNotBlank() && it != "0" }
                                ).let { ChannelEntity.fromDomain(it) }
                            )
                            if (batch.size >= batchSize) {
                                channelDao.insertAll(batch)
                                channelNumberDao.insertBatch(url, batchNumbers)
                                totalCount += batch.size
                                batch.clear(); batchNumbers.clear()
                                _importProgress.tryEmit(ImportProgress.Parsing(totalCount))
                            }
                        }
                    }

                    else -> {
                        // Other categories are rejected before any delete, so nothing is removed.
                        // Like the earlier return, this skips the Finished event but runs the
                        // finally.
                        return@withContext ImportResult.Error("Unbekannte Kategorie: $category")
                    }
                }

                // Writes the rest of the batch that never reached 10,000. No Parsing event
                // follows, but the final count goes into Success.
                if (batch.isNotEmpty()) {
                    channelDao.insertAll(batch)
                    channelNumberDao.insertBatch(url, batchNumbers)
                    totalCount += batch.size
                }

                // Schritt 3: Playlist-Meta aktualisieren (lastUpdatedAt)
                val meta = playlistMetaDao.getByUrl(url)
                if (meta != null) {
                    playlistMetaDao.insertOrUpdate(meta.copy(lastUpdated = System.currentTimeMillis()))
                }

                // Only this category's stamp is written. The global stamp and the active URL stay
                // as they were.
                ImportResult.Success(totalCount,
                    ).also {
                    // Per-Kategorie-Timestamp setzen
                    setCategoryRefreshTimestamp(category, System.currentTimeMillis())
                    invalidateCache()
                    // preloadCache reloads for the active URL, which can differ from the URL
                    // imported here.
                    preloadCache()
                }
            } catch (e: Exception) {
                // The message of a caught exception becomes the error text, with a fixed fallback
                // text when the exception has none.
                ImportResult.Error(e.message ?: "Unbekannter Fehler")
            }
            // Finished is emitted once, with whatever result the inner try produced.
            _importProgress.tryEmit(ImportProgress.Finished(importResult))
            importResult
        } finally {
            // Same reset order as in importPlaylist: the guard is released last.
            this@PlaylistRepository.isImporting = false
            this@PlaylistRepository.isManualImport = false
            importJob = null
            importGuard.set(false)
        }
        result
    }

    // ── Import ────────────────────────────────────────────────────────────────

    /** M3U-Import */
    private suspend fun importPlaylistViaM3u(
        url: String,
        forceReset: Boolean,
        name: String?
    ): ImportResult = withContext(Dispatchers.IO) {
        // Note the argument order: URL, name, then forceReset, which differs from this function's
        // parameter order.
        runM3uImport(url, name, forceReset)
    }


    // ── Read ──────────────────────────────────────────────────────────────────

    suspend fun getChannels(category: ChannelCategory? = null): List<Channel> =
        withContext(Dispatchers.IO) {
            // With no active playlist the result is empty and the cache is not touched.
            val url = getPlaylistUrl() ?: return@withContext emptyList()

            // The volatile field is read once into a local, so a concurrent invalidateCache cannot
            // null the map between the check and its use.
            val cached = channelCache
            // A map built for a different URL counts as a miss and is rebuilt below.
            if (cachePlaylistUrl == url && cached != null) {
                // Cache-Hit: direkte Map-Lookups ohne DB-Zugriff
                return@withContext if (category != null) {
                    // A category with no channels has no key in the map, hence the empty list.
                    cached[category] ?: emptyList()
                } else {
                    // buildMap keeps insertion order, so the combined list follows the
                    // ChannelCategory declaration order.
                    cached.values.flatten()
                }
            }

            // Cache-Miss (z.B. nach invalidateCache() oder bei App-Start):
            // Alle Kategorien in einem Durchgang laden + Cache befüllen.
            val freshMap = buildMap {
                // Runs one query per enum entry and caches every category, even when only one was
                // asked for.
                ChannelCategory.entries.forEach { cat ->
                    val list = channelDao.getByCategory(url, cat.name).map { it.toDomain() }
                    if (list.isNotEmpty()) put(cat, list)
                }
            }
            // Same fill as in preloadCache, but this path emits no backgroundCacheReady signal.
            channelCache = freshMap
            cachePlaylistUrl = url

            if (category != null) freshMap[category] ?: emptyList()
            else freshMap.values.flatten()
        }

    /** Hebt den Channel-Cache auf – erzwingt Neu-Laden beim nächsten Zugriff. */
    fun invalidateCache() {
        // Clears both fields, so the next getChannels or preloadCache reads from the database.
        channelCache = null
        cachePlaylistUrl = null
    }

    /**
     * Lädt alle Kanäle einmalig in den Cache, wenn noch nicht vorhanden.
     * No-op wenn der Cache bereits für die aktive URL befüllt ist.
     */
    suspend fun preloadCache(): Unit = withContext(Dispatchers.IO) {
        // Without an active URL nothing is loaded and no ready signal is sent.
        val url = getPlaylistUrl() ?: run {
            Log.d("ColdPlayer/Cache", "preloadCache: keine Playlist-URL → übersprungen")
            return@withContext
        }
        // A map that is already valid returns early, also without a signal. Callers waiting for
        // backgroundCacheReady rely on replay to see an earlier one.
        if (cachePlaylistUrl == url && channelCache != null) {
            Log.d("ColdPlayer/Cache", "preloadCache: Cache bereits gültig für ${url.take(30)}… → No-Op")
            return@withContext
        }
        val freshMap = buildMap {
            ChannelCategory.entries.forEach { cat ->
                val list = channelDao.getByCategory(url, cat.name).map { it.toDomain() }
                if (list.isNotEmpty()) put(cat, list)
            }
        }
        channelCache = freshMap
        cachePlaylistUrl = url
        // Example: 800 live channels and 3,000 movies give total 3,800 in 2 categories in the log.
        val total = freshMap.values.sumOf { it.size }
        Log.d("ColdPlayer/Cache", "preloadCache: Cache gefüllt für ${url.take(30)}… → $total Kanäle in ${freshMap.size} Kategorien")
        // Signal: Daten sind jetzt im RAM.
        _backgroundCacheReady.tryEmit(Unit)
    }

    /** true wenn der Channel-Cache für die aktive URL bereits befüllt ist. */
    fun isCacheReady(): Boolean = cachePlaylistUrl == getPlaylistUrl() && channelCache != null

    /**
     * Reads straight from the database and is fixed to the LIVE_TV category.
     */
    suspend fun getChannelsByGroupTitle(groupTitle: String): List<Channel> =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext emptyList()
            channelDao.getByGroupTitle(url, "LIVE_TV", groupTitle).map { it.toDomain() }
        }

    /**
     * Distinct live-TV group titles for the active playlist, straight from the database.
     */
    suspend fun getLiveTvGroupTitles(): List<String> =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext emptyList()
            channelDao.getDistinctGroupTitles(url, "LIVE_TV")
        }

    /**
     * Null when there is no active playlist; otherwise whatever the DAO finds first.
     */
    suspend fun getFirstLiveTvGroupTitle(): String? =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext null
            channelDao.getFirstGroupTitle(url, "LIVE_TV")
        }

    suspend fun getPlaylistMeta(): PlaylistMeta? =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext null
            val meta = playlistMetaDao.getByUrl(url) ?: return@withContext null
            val totalChannels = channelDao.countByPlaylist(url)
            val liveTvCount   = channelDao.countByPlaylistAndCategory(url, "LIVE_TV")
            val movieCount    = channelDao.countByPlaylistAndCategory(url, "MOVIE")
            val seriesCount   = channelDao.countByPlaylistAndCategory(url, "SERIES")
            meta.toDomain(totalChannels, liveTvCount, movieCount, seriesCount)
        }

    /** Search channels by name */
    suspend fun searchChannels(query: String): List<Channel> = withContext(Dispatchers.IO) {
        // Uses the playlistUrl property, which reads the same preference as getPlaylistUrl(). The
        // query text is passed to the DAO unchanged.
        val url = playlistUrl ?: return@withContext emptyList()
        channelDao.searchFts(url, query).map { it.toDomain() }
    }

    /** Search channels by name within specific categories */
    suspend fun searchChannels(query: String, categories: List<ChannelCategory>): List<Channel> = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext emptyList()
        // Category filters go to the DAO as enum names, the same strings stored by category.name
        // during import.
        val catNames = categories.map { it.name }
        channelDao.searchByCategoriesFts(url, query, catNames).map { it.toDomain() }
    }

    /** Suggest group names matching query */
    suspend fun suggestGroups(query: String, limit: Int = 12): List<String> = withContext(Dispatchers.IO) {
        // At most 12 group names unless the caller asks for more.
        val url = playlistUrl ?: return@withContext emptyList()
        channelDao.suggestGroupsFts(url, query, limit)
    }

    /** Suggest group names matching query within specific categories */
    suspend fun suggestGroups(query: String, categories: List<ChannelCategory>, limit: Int = 12): List<String> =
        withContext(Dispatchers.IO) {
            val url = playlistUrl ?: return@withContext emptyList()
            val catNames = categories.map { it.name }
            channelDao.suggestGroupsByCategoriesFts(url, query, catNames, limit)
        }

    /**
     * Returns a configured but unconnected connection; the caller connects, reads and disconnects.
     * The optional validators let the server answer 304 Not Modified when the playlist is
     * unchanged.
     */
    internal fun openM3uConnection(url: String, etag: String?, lastModified: String?): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT
        connection.readTimeout = READ_TIMEOUT
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", USER_AGENT)
        // HttpURLConnection follows redirects only within the same protocol, not between http and
        // https.
        connection.instanceFollowRedirects = true
        etag?.let { connection.setRequestProperty("If-None-Match", it) }
        lastModified?.let { connection.setRequestProperty("If-Modified-Since", it) }
        return connection
    }


    /** Get top-rated channels in a category. */
    suspend fun getTopRated(
        playlistUrl: String,
        category: ChannelCategory,
        minRating: Float = 7.0f,
        limit: Int = 500
    ): List<Channel> = withContext(Dispatchers.IO) {
        // Takes an explicit playlist URL instead of the active one. The defaults select ratings of
        // at least 7.0 and at most 500 rows.
        channelDao.getTopRated(playlistUrl, category.name, minRating, limit)
            .map { it.toDomain() }
    }

    /** Extract a human-readable playlist name from the URL filename. */
    internal fun extractPlaylistName(url: String): String {
        // Examples: ".../lists/sport.m3u" gives "sport"; ".../get.php?username=a" gives the host,
        // since the file name contains a dot; ".../abc" gives "abc"; a URL ending in "/" falls
        // back to the host.
        return try {
            val uri = URI(url)
            val path = uri.path ?: ""
            val fileName = path.substringAfterLast('/')
            when {
                fileName.lowercase().endsWith(".m3u") -> fileName.substringBeforeLast('.')
                // Checked separately because ".m3u8" does not end with ".m3u".
                fileName.lowercase().endsWith(".m3u8") -> fileName.substringBeforeLast('.')
                fileName.contains('.') -> (uri.host ?: fileName).ifBlank { url }
                uri.query != null -> (uri.host ?: fileName).ifBlank { url }
                fileName.isNotBlank() -> fileName
                else -> uri.host ?: url
            }
        } catch (_: Exception) {
            url.substringAfterLast('/').substringBefore('?').takeIf { it.isNotBlank() } ?: url
        }
    }

    /**
     * Downloads an M3U playlist from a URL and parses it.
     */
    private fun downloadAndParseFromUrl(
        urlString: String,
        playlistUrl: String
    ): M3uParser.ParsedPlaylist {
        // Unlike openM3uConnection, this sets no cache validators and uses a 60 s read timeout.
        val connection = URL(urlString).openConnection() as HttpURLConnection

        connection.connectTimeout = CONNECT_TIMEOUT
        connection.readTimeout = 60000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "ColdPlayer/1.0")
        connection.instanceFollowRedirects = true

        try {
            connection.connect()

            val responseCode = connection.responseCode
            // Any status other than 200 throws, including 304. The status code and message become
            // the exception text.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception(
                    "HTTP $responseCode: ${connection.responseMessage}"
                )
            }

            // The body is always decoded as UTF-8, whatever charset the server declares.
            val reader = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8)
            )

            // Stream-parse: the reader is passed directly, no readText()
            return reader.use { r -> M3uParser.parse(r, playlistUrl) }
        } finally {
            // Runs even when parsing throws, so the connection is always released.
            connection.disconnect()
        }
    }

    /** Derives EPG URL from a playlist URL + credentials. */
    fun deriveEpgUrl(url: String): String? {
        return try {
            val uri = URI(url)
            // URI.port is -1 when no port is written, and then the port is left out of the base.
            val portStr = if (uri.port != -1) ":${uri.port}" else ""
            val hostBase = "${uri.scheme}://${uri.host}$portStr"

            // Case A: query-param Xtream
            val query = uri.query
            // Covers URLs that carry the credentials as username and password query parameters.
            if (query != null) {
                val params = query.split("&")
                    .mapNotNull { param ->
                        val idx = param.indexOf('=')
                        // Parameters without '=' are skipped, and a repeated key keeps its last
                        // value. Values are not decoded and are copied into the EPG URL unchanged.
                        if (idx < 0) return@mapNotNull null
                        param.substring(0, idx) to param.substring(idx + 1)
                    }
                    .toMap()
                val username = params["username"]?.takeIf { it.isNotBlank() }
                val password = params["password"]?.takeIf { it.isNotBlank() }
                if (username != null && password != null) {
                    return "$hostBase/xmltv.php?username=$username&password=$password"
                }
            }

            // Case B: path-based stream URL — last segment is a numeric stream ID
            val path = uri.path
            if (path != null) {
                val segments = path.split("/").filter { it.isNotBlank() }
                // Only paths with exactly three segments match. Example: "/u/p/123.ts" gives user
                // u and password p, while "/live/u/p/123.ts" has four segments and gives null.
                if (segments.size == 3) {
                    val lastSegment = segments[2]
                    // Strip extension (.ts, .m3u8, etc.)
                    val idPart = lastSegment.substringBeforeLast('.')
                    // substringBeforeLast returns the whole segment when it has no dot, so
                    // "/u/p/123" matches as well.
                    if (idPart.isNotBlank() && idPart.all { it.isDigit() }) {
                        val username = segments[0]
                        val password = segments[1]
                        return "$hostBase/xmltv.php?username=$username&password=$password"
                    }
                }
            }
            null
        } catch (_: Exception) {
            // Any parsing failure means no EPG URL.
            null
        }
    }

    // ── Xtream-specific helpers ──

    /** Returns the first live-stream URL from the channel DB. */
    suspend fun getFirstLiveTvStreamUrl(): String? = withContext(Dispatchers.IO) {
        // Null without an active playlist; otherwise the first live stream URL the DAO returns.
        val url = playlistUrl ?: return@withContext null
        channelDao.getFirstStreamUrl(url, "LIVE_TV")
    }

    /** Returns Xtream credentials from the stored playlist metadata, or null if not an Xtream playlist. */
    /**
     * Derives the API base URL from the stored playlist URL.
     * e.g. "http://iptv.example:80/get.php?username=..." → "http://iptv.example:80"
     */
    suspend fun getXtreamCredentials(): XtreamCredentials? = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext null
        val meta = playlistMetaDao.getByUrl(url) ?: return@withContext null
        // Each missing login field returns null, so non-Xtream playlists and incomplete logins
        // give no credentials.
        val host = meta.xtreamHost ?: return@withContext null
        val username = meta.xtreamUsername ?: return@withContext null
        val password = meta.xtreamPassword ?: return@withContext null
        val baseUrl = meta.xtreamBaseUrl ?: try {
            val uri = URI(url)
            val port = if (uri.port != -1) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
            "${uri.scheme}://${uri.host}:$port"
        } catch (_: Exception) {
            "http://$host"
        }
        // An unparseable base URL, or one without a port, gives port 80.
        val portNum = try { URI(baseUrl).port.takeIf { it != -1 } ?: 80 } catch (_: Exception) { 80 }
        XtreamCredentials(host, portNum, username, password, baseUrl)
    }

    /** Fetches series info + episodes. Returns null for non-Xtream playlists. */
    suspend fun fetchSeriesEpisodes(seriesId: Int): Map<String, List<XtreamEpisode>>? {
        // Null when the active playlist has no Xtream credentials or when fetchSeriesInfo gives
        // nothing. The map keys are season labels.
        val creds = getXtreamCredentials() ?: return null
        return XtreamApi.fetchSeriesInfo(creds, seriesId)?.episodes
    }

    /**
     * The series dialog's seasons: numeric season keys in ascending order, each with its episodes
     * by episode number, their stream URLs and the progress saved for "S<season>E<episode>".
     * Empty for non-Xtream playlists or when the panel gives nothing.
     */
    suspend fun getSeriesEpisodes(channel: Channel, seriesId: Int): Map<String, List<SeriesEpisodeAdapter.EpisodeItem>> {
        // Credentials are looked up a second time for the stream URLs. Without them every episode
        // falls back to the series channel's own URL.
        val episodes = fetchSeriesEpisodes(seriesId) ?: return emptyMap()
        val creds = getXtreamCredentials()
        // Progress rows are read for the active URL (an empty string if there is none) and the
        // series channel's number, keyed by episode id.
        val progress = withContext(Dispatchers.IO) {
            WatchProgressDao(dbHelper).getEpisodes(getPlaylistUrl() ?: "", channel.channelNumber)
        }.associateBy { it.episodeId }
        // Non-numeric season keys are dropped, and the rest sort numerically and are turned back
        // into strings. Example: "1", "10", "02" become "1", "2", "10". The progress key uses the
        // episode's own season field, not the map key.
        return episodes.entries
            .mapNotNull { (season, eps) -> season.toIntOrNull()?.let { it to eps } }
            .sortedBy { it.first }
            .associate { (season, eps) ->
                season.toString() to eps.sortedBy { it.episodeNum }.map { ep ->
                    SeriesEpisodeAdapter.EpisodeItem(
                        ep,
                        creds?.seriesStreamUrl(ep.id, ep.containerExtension) ?: channel.streamUrl,
                        progress["S${ep.seasonNumber}E${ep.episodeNum}"],
                    )
                }
            }
    }

    /**
     * Synct Playlists vom Server: holt Liste, fordert URLs fuer neue Playlists an und
     * bestaetigt deren Empfang. Ist keine Playlist aktiv, wird die neueste automatisch importiert.
     */
    suspend fun syncPlaylistsFromServer(): SyncResult = withContext(Dispatchers.IO) {
        // The attempt is recorded before any check, so unregistered devices count as attempts too.
        com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistSyncAttempt()
        val deviceId = com.brilato.coldplayer.data.prefs.LicenseSecurePrefs.getDeviceId(appContext)
        val deviceToken = com.brilato.coldplayer.data.prefs.LicenseSecurePrefs.getDeviceToken(appContext)
        // Logs only the first 8 characters of the device id and whether a token exists.
        Log.i(TAG, "syncPlaylistsFromServer: deviceId=${deviceId?.take(8)}..., hasToken=${!deviceToken.isNullOrBlank()}")
        // Without both a device id and a token, the sync stops with AuthError before any network
        // call.
        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            Log.w(TAG, "syncPlaylistsFromServer: Geraet nicht registriert")
            return@withContext SyncResult.AuthError("Geraet nicht registriert")
        }

        // 1. Liste der Playlists vom Server holen
        val listResult = PlaylistApiClient.listPlaylists(deviceId, deviceToken)
        val playlists = when (listResult) {
            is PlaylistListResult.Success -> listResult.playlists
            is PlaylistListResult.AuthError -> {
                // A failure is recorded only for errors of the list call, not for the later URL
                // fetches.
                com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistFailure()
                Log.w(TAG, "syncPlaylistsFromServer: AuthError: ${listResult.message}")
                return@withContext SyncResult.AuthError(listResult.message)
            }
            is PlaylistListResult.NetworkError -> {
                com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistFailure()
                Log.w(TAG, "syncPlaylistsFromServer: NetworkError: ${listResult.message}")
                return@withContext SyncResult.NetworkError(listResult.message)
            }
        }
        Log.i(TAG, "syncPlaylistsFromServer: ${playlists.size} Playlists vom Server")

        // Aufteilung nur fuer das Log: neue (delivered=false) und bereits bestaetigte Playlists
        val newPlaylists = playlists.filter { !it.delivered }
        val alreadyDelivered = playlists.filter { it.delivered }
        Log.i(TAG, "syncPlaylistsFromServer: ${newPlaylists.size} neu, ${alreadyDelivered.size} bereits bestaetigt")

        for (info in playlists) {
            // Prüfen ob wir sie schon lokal haben (nach serverId)
            val existing = playlistMetaDao.getByServerId(info.id)
            if (existing != null) {
                // Bereits lokal vorhanden — Name vom Server uebernehmen falls gesetzt
                val updatedMeta = existing.copy(name = info.playlistName ?: existing.name)
                playlistMetaDao.insertOrUpdate(updatedMeta)
                // A playlist that is known locally but not yet confirmed is confirmed here without
                // fetching its URL again.
                if (!info.delivered) PlaylistApiClient.confirmDelivery(deviceId, deviceToken, info.id)
                continue
            }

            // Nur neue Playlists (delivered=false) verarbeiten
            if (info.delivered) {
                continue
            }

            // Neue Playlist — URL holen und Metadaten speichern
            Log.i(TAG, "syncPlaylistsFromServer: Neue Playlist '${info.playlistName}' (${info.id}), hole URL...")
            val urlResult = PlaylistApiClient.getPlaylistUrl(deviceId, deviceToken, info.id)
            // An auth error ends the whole sync, though metadata saved in earlier iterations
            // stays. An invalid signature skips only this playlist, and a network error yields
            // null, which continues through the elvis operator.
            val url = when (urlResult) {
                is PlaylistUrlResult.Success -> urlResult.response.url
                is PlaylistUrlResult.AuthError -> return@withContext SyncResult.AuthError(urlResult.message)
                is PlaylistUrlResult.InvalidSignature -> continue
                is PlaylistUrlResult.NetworkError -> null
            } ?: continue

            Log.i(TAG, "syncPlaylistsFromServer: URL geholt: ${url.take(50)}...")

            // Nur Metadaten speichern, ohne die Playlist zu importieren.
            val meta = PlaylistMetaEntity(
                url = url,
                name = info.playlistName
                    ?: extractPlaylistName(url),
                epgUrls = "",
                lastUpdated = System.currentTimeMillis(),
                serverId = info.id  // Verknuepft Meta mit Server-Playlist
            )
            // Only metadata is saved, with empty EPG URLs; no channels are imported at this point.
            playlistMetaDao.insertOrUpdate(meta)
            // Delivery is confirmed only after the meta row is written. A failure before this line
            // leaves the playlist undelivered, so the next sync picks it up again.
            PlaylistApiClient.confirmDelivery(deviceId, deviceToken, info.id)  // Direkt bestaetigen — Meta ist gespeichert
            Log.i(TAG, "syncPlaylistsFromServer: Empfang bestaetigt fuer ${info.id}")
        }

        // 5. Auto-Aktivierung: Wenn keine lokale Playlist aktiv ist, aktiviere die NEUESTE Server-Playlist.
        if (playlistUrl.isNullOrBlank()) {
            val newest = playlists.sortedByDescending { it.createdAt }.firstOrNull()
            if (newest != null) {
                // If the newest playlist has no local meta, for example because its URL fetch
                // failed, nothing is activated.
                val meta = playlistMetaDao.getByServerId(newest.id)
                if (meta != null) {
                    Log.i(TAG, "syncPlaylistsFromServer: Auto-Aktivierung fuer '${newest.playlistName}' (createdAt=${newest.createdAt})")
                    // A full import with forceReset. A successful result makes this URL active
                    // through importPlaylist. The result is only logged and does not change the
                    // sync result.
                    val r = importPlaylist(meta.url, true, meta.name)
                    Log.i(TAG, "syncPlaylistsFromServer: Auto-Import-Ergebnis: $r")
                }
            }
        }

        // Success lists every playlist the server returned, whatever happened to each one during
        // the loop.
        SyncResult.Success(playlists)
    }


    // ── Server-Integration ──

    /**
     * Erstellt Playlist auf Server, holt URL vom Server, importiert, bestaetigt Zustellung.
     *
     * @param playlistType Typ der Playlist
     * @param playlistName Benutzer-gewaehlter Name
     * @param playlistUrl Originale IPTV-Quell-URL
     */
    suspend fun createPlaylistOnServer(
        playlistType: String,
        playlistName: String,
        playlistUrl: String
    ): CreateOnServerResult = withContext(Dispatchers.IO) {
        val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
        val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)
        // Without a device id and token, the method returns before any server call.
        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            return@withContext CreateOnServerResult.AuthError("Geraet nicht registriert")
        }

        // 1. Playlist auf Server erstellen
        val createResult = PlaylistApiClient.createPlaylist(
            deviceId, deviceToken,
            PlaylistCreateRequest(
                playlistType,
                playlistName,
                playlistUrl
            )
        )

        // Validation and network failures both map to Error; only auth failures keep their own
        // type.
        val playlist = when (createResult) {
            is PlaylistCreateResult.Success -> createResult.playlist
            is PlaylistCreateResult.AuthError -> return@withContext CreateOnServerResult.AuthError(createResult.message)
            is PlaylistCreateResult.ValidationError -> return@withContext CreateOnServerResult.Error(createResult.message)
            is PlaylistCreateResult.NetworkError -> return@withContext CreateOnServerResult.Error(createResult.message)
        }

        // 2. URL vom Server abrufen (Signatur wird geprueft)
        val urlResult = PlaylistApiClient.getPlaylistUrl(deviceId, deviceToken, playlist.id)
        // The URL is fetched back from the server instead of reusing the playlistUrl argument, and
        // this fetched URL keys the local metadata.
        val decryptedUrl = when (urlResult) {
            is PlaylistUrlResult.Success -> urlResult.response.url
            is PlaylistUrlResult.InvalidSignature -> return@withContext CreateOnServerResult.Error("URL-Signatur ungueltig")
            is PlaylistUrlResult.AuthError -> return@withContext CreateOnServerResult.AuthError(urlResult.message)
            is PlaylistUrlResult.NetworkError -> return@withContext CreateOnServerResult.Error("URL-Abruf fehlgeschlagen: ${urlResult.message}")
        }

        // 3. Playlist-Meta speichern mit serverId
        playlistMetaDao.insertOrUpdate(
            PlaylistMetaEntity(
                url = decryptedUrl,
                name = playlist.playlistName ?: extractPlaylistName(decryptedUrl),
                epgUrls = "",
                lastUpdated = System.currentTimeMillis(),
                serverId = playlist.id
            )
        )

        // 4. Playlist aktivieren und importieren
        setActivePlaylist(decryptedUrl)
        // The playlist is made active before the import, so it stays active even if the import
        // returns an error.
        val importResult = importPlaylist(
            decryptedUrl,
            true,
            playlist.playlistName
        )

        // 5. Zustellung bestaetigen
        PlaylistApiClient.confirmDelivery(deviceId, deviceToken, playlist.id)

        // Success here means only that the server steps worked. Callers must still check
        // importResult, which may be Error or OfflineFallback. Delivery is confirmed whatever the
        // import returned.
        CreateOnServerResult.Success(playlist, importResult)
    }

    /**
     * Loescht Playlist auf Server + lokal.
     */
    suspend fun deletePlaylistFromServer(playlistUrl: String): DeleteFromServerResult = withContext(Dispatchers.IO) {
        // Without a meta row or a server id, only the local data is deleted.
        val meta = playlistMetaDao.getByUrl(playlistUrl)
        val serverId = meta?.serverId

        // Server-delete wenn serverId vorhanden
        if (serverId != null) {
            val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)
            // When no device credentials are stored, the server call is skipped and the local
            // delete still happens.
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                val deleteResult = PlaylistApiClient.deletePlaylist(deviceId, deviceToken, serverId)
                // Only an auth error stops the method, and then the local data is kept.
                if (deleteResult is PlaylistDeleteResult.AuthError) {
                    return@withContext DeleteFromServerResult.AuthError(deleteResult.message)
                }
                // NetworkError: trotzdem lokal loeschen (offline-tolerant)
            }
        }

        // Lokal loeschen
        deletePlaylist(playlistUrl)
        // Success is returned even when the server call failed with a network error.
        return@withContext DeleteFromServerResult.Success
    }

    /**
     * Oynatma listesini sunucuda etkinleştirir ve cihazda etkin liste yapar.
     * Sunucu yetki hatası döndürürse cihazdaki etkin liste değiştirilmez.
     */
    suspend fun activatePlaylistOnServer(playlistUrl: String): ActivateOnServerResult = withContext(Dispatchers.IO) {
        val meta = playlistMetaDao.getByUrl(playlistUrl)
        val serverId = meta?.serverId
        // Playlists without a server id, or a device without credentials, are activated locally
        // only.
        if (serverId != null) {
            val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                when (val r = PlaylistApiClient.activatePlaylist(deviceId, deviceToken, serverId)) {
                    is PlaylistActivateResult.Success -> {}
                    is PlaylistActivateResult.AuthError -> return@withContext ActivateOnServerResult.AuthError(r.message)
                    // Ağ hatasında liste yine de cihazda etkinleştirilir.
                    is PlaylistActivateResult.NetworkError -> { }
                }
            }
        }
        // Only switches the active URL; no import runs, and the cache is rebuilt on the next read.
        setActivePlaylist(playlistUrl)
        ActivateOnServerResult.Success
    }

    /**
     * Success also covers the case where only the local activation took place.
     */
    sealed class ActivateOnServerResult {
        data object Success : ActivateOnServerResult()
        data class AuthError(val message: String) : ActivateOnServerResult()
    }

    sealed class CreateOnServerResult {
        /**
         * Carries the server's playlist info together with the result of the local import.
         */
        data class Success(
            val serverPlaylist: PlaylistServerInfo,
            val importResult: ImportResult
        ) : CreateOnServerResult()
        data class AuthError(val message: String) : CreateOnServerResult()
        data class Error(val message: String) : CreateOnServerResult()
    }

    /**
     * A network failure on the server side still ends in Success, because the local delete goes
     * ahead.
     */
    sealed class DeleteFromServerResult {
        data object Success : DeleteFromServerResult()
        data class AuthError(val message: String) : DeleteFromServerResult()
    }

    /** Okuma ilerlemesini byte seviyesinde izlemek için. */
    internal class CountingInputStream(
        private val delegate: InputStream,
        private val totalBytes: Long,
        private val onBytes: (bytesRead: Long, totalBytes: Long) -> Unit
    ) : InputStream() {
        /**
         * A running total of the bytes that passed through either read method.
         */
        private var bytesRead: Long = 0

        companion object {
            /**
             * 64 × 1024 = 65,536 bytes between progress callbacks.
             */
            private const val PROGRESS_EMIT_INTERVAL = 64 * 1024L
        }

        private var lastEmit: Long = 0
        /**
         * End of stream (-1) is not counted.
         */
        override fun read(): Int {
            val b = delegate.read()
            if (b != -1) {
                bytesRead++
                maybeEmit()
            }
            return b
        }

        /**
         * Reads returning 0 or -1 add nothing and trigger no callback.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = delegate.read(b, off, len)
            if (n > 0) {
                bytesRead += n
                maybeEmit()
            }
            return n
        }

        /**
         * Closing only closes the wrapped stream and sends no final progress callback.
         */
        override fun close() {
            delegate.close()
        }

        /**
         * Calls onBytes at most once per 65,536 bytes read. Example: with reads of 8,192 bytes the
         * first callback comes after 8 reads at 65,536, the next at 131,072. A remainder below the
         * interval is never reported, and totalBytes is passed through unchanged.
         */
        private fun maybeEmit() {
            if (bytesRead - lastEmit >= PROGRESS_EMIT_INTERVAL) {
                lastEmit = bytesRead
                onBytes(bytesRead, totalBytes)
            }
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Public progress/result types
    // ─────────────────────────────────────────────────────────────────────────

    sealed class ImportProgress {
        /**
         * Bytes received so far and the expected total.
         */
        data class Downloading(val bytesReceived: Long, val totalBytes: Long) : ImportProgress()
        /**
         * A running count of channels written so far, not the final total.
         */
        data class Parsing(val channelCount: Int) : ImportProgress()
        /**
         * Carries the final result of an import, whether success, error or offline fallback.
         */
        data class Finished(val result: ImportResult) : ImportProgress()
        object VodSeriesFinished : ImportProgress()
    }

    sealed class ImportResult {
        data class Success(val channelCount: Int) : ImportResult()
        data class Error(val message: String) : ImportResult()
        /**
         * cachedCount is the number of channels still stored for the URL when the import threw;
         * reason is the exception message.
         */
        data class OfflineFallback(val cachedCount: Int, val reason: String) : ImportResult()
    }

    /**
     * Success lists all playlists the server returned. The two error cases come only from the
     * device check, the list call or a URL fetch with an auth error.
     */
    sealed class SyncResult {
        data class Success(val playlists: List<PlaylistServerInfo>) : SyncResult()
        data class AuthError(val message: String) : SyncResult()
        data class NetworkError(val message: String) : SyncResult()
    }

    // Categories and streams fetched from an Xtream server.
    internal data class XtreamFetchResult(
        val liveCategoryMap: Map<String, String>,
        val vodCategoryMap: Map<String, String>,
        val seriesCategoryMap: Map<String, String>,
        val liveStreams: List<XtreamLiveStream>,
        val vodStreams: List<XtreamVodStream>,
        val seriesList: List<XtreamSeries>,
    )
}
