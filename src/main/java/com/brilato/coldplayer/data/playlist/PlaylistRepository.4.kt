package com.brilato.coldplayer.data.playlist

import android.util.Log
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

class PlaylistRepository {

    // ── Channel-Cache ─────────────────────────────────────────────────────────
    //
    // Cache wird bei invalidateCache() geleert.
    // _backgroundCacheReady: Flow der feuert, wenn preloadCache() den Cache
    // befüllt hat.

    @Volatile private var cachePlaylistUrl: String? = null
    @Volatile private var channelCache: Map<ChannelCategory, List<Channel>>? = null

    /**
     * With replay = 0, a collector that subscribes after the emit never sees the signal, so late
     * callers should check isCacheReady() instead.
     */
    private val _backgroundCacheReady = MutableSharedFlow<Unit>(replay = 0)


    // ── Import ────────────────────────────────────────────────────────────────

    /** M3U-Import */
    private suspend fun importPlaylistViaM3u(
        url: String,
        forceReset: Boolean,
        name: String?
    ): ImportResult = withContext(Dispatchers.IO) {
        importPlaylistViaM3uBlock(forceReset, this@PlaylistRepository, url, name)
    }


    // ── Read ──────────────────────────────────────────────────────────────────

    suspend fun getChannels(category: ChannelCategory? = null): List<Channel> =
        withContext(Dispatchers.IO) {
            // Without an active playlist, this returns an empty list and leaves the cache
            // untouched.
            val url = getPlaylistUrl() ?: return@withContext emptyList()

            // Read the volatile field once so the null check and the lookups use the same map,
            // even if invalidateCache() clears it in between.
            val cached = channelCache
            // The cache is only valid for the URL it was built from, so switching playlists turns
            // this into a miss.
            if (cachePlaylistUrl == url && cached != null) {
                // Cache-Hit: direkte Map-Lookups ohne DB-Zugriff
                return@withContext if (category != null) {
                    cached[category] ?: emptyList()
                } else {
                    // buildMap keeps insertion order, so the flattened list follows
                    // ChannelCategory.entries order.
                    cached.values.flatten()
                }
            }

            // Cache-Miss (z.B. nach invalidateCache() oder bei App-Start):
            // Alle Kategorien in einem Durchgang laden + Cache befüllen.
            val freshMap = buildMap {
                ChannelCategory.entries.forEach { cat ->
                    val list = channelDao.getByCategory(url, cat.name).map { it.toDomain() }
                    // Empty categories are left out, so lookups for them fall back to emptyList()
                    // and freshMap.size counts only non-empty categories.
                    if (list.isNotEmpty()) put(cat, list)
                }
            }
            channelCache = freshMap
            cachePlaylistUrl = url

            if (category != null) freshMap[category] ?: emptyList()
            else freshMap.values.flatten()
        }

    /** Hebt den Channel-Cache auf – erzwingt Neu-Laden beim nächsten Zugriff. */
    fun invalidateCache() {
        channelCache = null
        cachePlaylistUrl = null
    }

    /**
     * Lädt alle Kanäle einmalig in den Cache, wenn noch nicht vorhanden.
     * No-op wenn der Cache bereits für die aktive URL befüllt ist.
     */
    suspend fun preloadCache(): Unit = withContext(Dispatchers.IO) {
        val url = getPlaylistUrl() ?: run {
            Log.d("ColdPlayer/Cache", "preloadCache: keine Playlist-URL → übersprungen")
            return@withContext
        }
        if (cachePlaylistUrl == url && channelCache != null) {
            // Only the first 30 characters of the URL are logged.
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
        val total = freshMap.values.sumOf { it.size }
        Log.d("ColdPlayer/Cache", "preloadCache: Cache gefüllt für ${url.take(30)}… → $total Kanäle in ${freshMap.size} Kategorien")
        // Signal: Daten sind jetzt im RAM.
        _backgroundCacheReady.tryEmit(Unit)
    }

    /** true wenn der Channel-Cache für die aktive URL bereits befüllt ist. */
    fun isCacheReady(): Boolean = cachePlaylistUrl == getPlaylistUrl() && channelCache != null

    suspend fun getChannelsByGroupTitle(groupTitle: String): List<Channel> =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext emptyList()
            // Group-title queries always read from the DAO and are limited to LIVE_TV, whatever
            // the cache holds.
            channelDao.getByGroupTitle(url, "LIVE_TV", groupTitle).map { it.toDomain() }
        }

    suspend fun getLiveTvGroupTitles(): List<String> =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext emptyList()
            channelDao.getDistinctGroupTitles(url, "LIVE_TV")
        }

    suspend fun getFirstLiveTvGroupTitle(): String? =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext null
            channelDao.getFirstGroupTitle(url, "LIVE_TV")
        }

    suspend fun getPlaylistMeta(): PlaylistMeta? =
        withContext(Dispatchers.IO) {
            val url = getPlaylistUrl() ?: return@withContext null
            // If there is no meta row, this returns null and the channel counts are never queried.
            val meta = playlistMetaDao.getByUrl(url) ?: return@withContext null
            val totalChannels = channelDao.countByPlaylist(url)
            val liveTvCount   = channelDao.countByPlaylistAndCategory(url, "LIVE_TV")
            val movieCount    = channelDao.countByPlaylistAndCategory(url, "MOVIE")
            val seriesCount   = channelDao.countByPlaylistAndCategory(url, "SERIES")
            meta.toDomain(totalChannels, liveTvCount, movieCount, seriesCount)
        }
}
