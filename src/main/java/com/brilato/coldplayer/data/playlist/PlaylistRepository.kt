package com.brilato.coldplayer.data.playlist

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.dao.ChannelDao
import com.brilato.coldplayer.data.db.dao.ChannelNumberDao
import com.brilato.coldplayer.data.db.dao.PlaylistMetaDao
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PlaylistRepository(context: Context) {

    companion object {
        private const val PREFS_NAME = "playlist_prefs"
        private const val KEY_URL = "playlist_url"
        private const val KEY_XTREAM_HOST = "xtream_host"
        private const val KEY_XTREAM_USERNAME = "xtream_username"
        private const val KEY_XTREAM_PASSWORD = "xtream_password"
        private const val KEY_LAST_REFRESH_TS = "last_refresh_ts"
        // Refresh cooldown of 24 hours
        private const val REFRESH_COOLDOWN_MS = 24 * 60 * 60 * 1000L
        // Per-category refresh timestamps
        private const val KEY_LAST_REFRESH_LIVETV_TS = "last_refresh_livetv_ts"
        private const val KEY_LAST_REFRESH_VOD_TS    = "last_refresh_vod_ts"
        private const val KEY_LAST_REFRESH_SERIES_TS = "last_refresh_series_ts"
    }

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val TAG = "ColdPlayer/PlaylistRepo"

    private val dbHelper: ColdPlayerDbHelper get() = AppDatabase.getInstance(appContext)

    // ── DAO accessors ───────────────────────────────────────────────────────
    private val channelDao: ChannelDao get() = ChannelDao(dbHelper)

    private val channelNumberDao: ChannelNumberDao get() = ChannelNumberDao(dbHelper)

    private val playlistMetaDao: PlaylistMetaDao get() = PlaylistMetaDao(dbHelper)

    /**
     * With no replay, late collectors miss earlier progress. The one-slot buffer with DROP_OLDEST
     * means an emit never suspends, and a slow collector sees only the newest value.
     */
    private val _importProgress = MutableSharedFlow<ImportProgress>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val importProgress: SharedFlow<ImportProgress> = _importProgress.asSharedFlow()

    @Volatile private var cachePlaylistUrl: String? = null
    @Volatile private var channelCache: Map<ChannelCategory, List<Channel>>? = null

    private val importGuard = AtomicBoolean(false)
    @Volatile var isImporting = false
        private set

    @Volatile var isManualImport = false
        private set

    // ── Repository-owned coroutine scope ──
    // SupervisorJob keeps one failing child from cancelling the others
    private val repoScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var vodSeriesBackgroundJob: Job? = null
    @Volatile var isVodSeriesImporting = false
        private set

    // ── Background cache ready signal ──
    private val _backgroundCacheReady = MutableSharedFlow<Unit>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val backgroundCacheReady: SharedFlow<Unit> = _backgroundCacheReady.asSharedFlow()

    // ── Playlist URL / Login ────────────────────────────────────────────────
    fun getPlaylistUrl(): String? = prefs.getString(KEY_URL, null)
    /**
     * Stored trimmed, so later comparisons by URL must use the trimmed form.
     */
    fun setPlaylistUrl(url: String) { prefs.edit { putString(KEY_URL, url.trim()) } }

    fun getXtreamLogin(): Triple<String, String, String>? {
        val h = prefs.getString(KEY_XTREAM_HOST, null)
        val u = prefs.getString(KEY_XTREAM_USERNAME, null)
        val p = prefs.getString(KEY_XTREAM_PASSWORD, null)
        // All three fields must be stored. A partial login counts as no login.
        return if (h != null && u != null && p != null) Triple(h, u, p) else null
    }

    /**
     * A null argument removes that key, so any null makes getXtreamLogin return null.
     */
    fun setXtreamLogin(host: String?, username: String?, password: String?) {
        prefs.edit {
            if (host != null) putString(KEY_XTREAM_HOST, host.trim()) else remove(KEY_XTREAM_HOST)
            if (username != null) putString(KEY_XTREAM_USERNAME, username.trim()) else remove(KEY_XTREAM_USERNAME)
            if (password != null) putString(KEY_XTREAM_PASSWORD, password.trim()) else remove(KEY_XTREAM_PASSWORD)
        }
    }

    // ── Metadata / Lifecycle ────────────────────────────────────────────────
    val lastRefreshTimestamp: Long get() = prefs.getLong(KEY_LAST_REFRESH_TS, 0L)
    fun setLastRefreshTimestamp(ts: Long) { prefs.edit { putLong(KEY_LAST_REFRESH_TS, ts) } }
    fun needsRefresh(): Boolean {
        val lastTs = lastRefreshTimestamp
        // 0 is the default for a missing key, so it means "never refreshed".
        if (lastTs == 0L) return true
        // The cooldown is 86,400,000 ms. If the clock moves back before lastTs, the difference is
        // negative and no refresh is reported.
        return System.currentTimeMillis() - lastTs >= REFRESH_COOLDOWN_MS
    }

    /** Set the refresh-complete timestamp for a single category. */
    fun setCategoryRefreshTimestamp(category: ChannelCategory, ts: Long) {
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
        val key = when (category) {
            ChannelCategory.LIVE_TV -> KEY_LAST_REFRESH_LIVETV_TS
            ChannelCategory.MOVIE  -> KEY_LAST_REFRESH_VOD_TS
            ChannelCategory.SERIES -> KEY_LAST_REFRESH_SERIES_TS
            else -> return false
        }
        val categoryTs = prefs.getLong(key, 0L)
        val globalTs   = lastRefreshTimestamp
        // A recent global refresh also counts for each category. Example: global 2 h ago and MOVIE
        // 30 h ago gives lastTs 2 h ago, so this returns false.
        val lastTs     = maxOf(categoryTs, globalTs)
        if (lastTs == 0L) return true
        return System.currentTimeMillis() - lastTs >= REFRESH_COOLDOWN_MS
    }

    // ── Playlist Detection ──────────────────────────────────────────────────
    suspend fun isXtreamPlaylist(url: String): Boolean = withContext(Dispatchers.IO) {
        xtreamPlaylistCheck(url, this@PlaylistRepository)
    }

    // ── Import Control ──────────────────────────────────────────────────────
    fun cancelImport() { importGuard.set(false); isImporting = false; vodSeriesBackgroundJob?.cancel() }

    // ── Data Lifecycle ──────────────────────────────────────────────────────
    /**
     * Deletes channels, channel numbers, favorite lists, playlist meta and watch progress,
     * and resets the id sequences. Preferences are left untouched.
     */
    fun clearAllData() {
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        // All deletes commit together or not at all.
        try {
            wdb.delete("channels", null, null)
            wdb.delete("channel_numbers", null, null)
            wdb.delete("favorite_lists", null, null)
            wdb.delete("playlist_meta", null, null)
            wdb.delete("watch_progress", null, null)
            // Removing the sqlite_sequence rows restarts AUTOINCREMENT ids from 1 for these
            // tables.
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
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        try {
            wdb.delete("channels", "playlistUrl = ?", arrayOf(url))
            // EPG programs are not keyed by playlist here, so every playlist's programs are
            // removed.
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
        val wdb = AppDatabase.getInstance(appContext).writableDatabase
        wdb.beginTransaction()
        try {
            wdb.delete("channels", "playlistUrl = ?", arrayOf(url))
            wdb.delete("channel_numbers", "playlist_url = ?", arrayOf(url))
            wdb.delete("favorite_lists", "playlist_url = ?", arrayOf(url))
            wdb.delete("watch_progress", "playlist_url = ?", arrayOf(url))
            wdb.delete("category_settings", "playlist_url = ?", arrayOf(url))
            wdb.delete("playlist_meta", "url = ?", arrayOf(url))
            // EPG programs for every playlist are removed, not only this URL's.
            wdb.delete("epg_programs", null, null)
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    // ── Saved playlists ─────────────────────────────────────────────────────
    suspend fun getAllPlaylistMetas(): List<PlaylistMeta> = withContext(Dispatchers.IO) {
        // Each playlist costs four count queries, which run on the IO dispatcher.
        playlistMetaDao.getAll().map { it.toDomain(
            channelDao.countByPlaylist(it.url),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.LIVE_TV.name),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.MOVIE.name),
            channelDao.countByPlaylistAndCategory(it.url, ChannelCategory.SERIES.name))
        }
    }

    fun setActivePlaylist(url: String) { setPlaylistUrl(url) }

    fun deletePlaylist(url: String) {
        clearPlaylistData(url)
        // The active URL is cleared only when it is the one being deleted. Otherwise the current
        // selection stays.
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
        // These two deletes run outside clearAllData's transaction, after it has already
        // committed.
        wdb.delete("category_settings", null, null)
        wdb.delete("epg_programs", null, null)

        // 3. Wipe repository metadata
        prefs.edit {
            remove(KEY_URL)
            remove(KEY_XTREAM_HOST)
            remove(KEY_XTREAM_USERNAME)
            remove(KEY_XTREAM_PASSWORD)
            // Writing 0 has the same effect as removing the key, because needsRefresh then reports
            // a refresh is due. The per-category timestamps are left as they are.
            putLong(KEY_LAST_REFRESH_TS, 0L)
        }

        // 4. Wipe category sort preferences
        val settingsPrefs = appContext.getSharedPreferences(
            "coldplayer_settings",
            Context.MODE_PRIVATE
        )
        // The keys are copied into a list first, so the edit does not change the map while it is
        // being read.
        val sortKeys = settingsPrefs.all.keys.filter { it.startsWith("sort_") }
        settingsPrefs.edit { sortKeys.forEach { remove(it) } }
        LastPlayedPrefs.clear(appContext)

        // 5. Reset PIN to default "0000"
        settingsPrefs.edit { putString("pin", "0000") }
    }

}
