package com.brilato.coldplayer.data.playlist

import android.content.Context
import android.util.Log
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Repository zum Laden und Verwalten von M3U-Playlists.
 *
 * Nutzt einen MutableSharedFlow fuer Fortschritts-Reporting waehrend des Imports.
 */
class PlaylistRepository(private val context: Context) {

    // Fortschritts-Flow
    private val _importProgress = MutableSharedFlow<ImportProgress>(extraBufferCapacity = 64)
    /**
     * compareAndSet claims the guard atomically, so a second caller gets an Error at once instead
     * of waiting; finally always releases it.
     */
    private val importGuard = AtomicBoolean(false)

    @Volatile
    private var isImporting = false

    @Volatile
    private var isManualImport = false

    @Volatile
    internal var vodSeriesBackgroundJob: Job? = null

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
        name: String = "My Playlist",
        userTriggered: Boolean = false
    ): ImportResult = withContext(Dispatchers.IO) {
        // Verhindere parallele Imports
        if (!importGuard.compareAndSet(false, true)) {
            // Returns before the try block, so the finally below does not run and cannot release
            // the guard still held by the running import.
            return@withContext ImportResult.Error("Import bereits aktiv")
        }

        isImporting = true
        isManualImport = userTriggered

        // VOD/Serien-Hintergrundparsen stoppen waehrend Import laeuft
        vodSeriesBackgroundJob?.cancel()
        try {
            // Auto-Detect: Xtream API direkt verwenden
            // Zuerst reine URL-Parsen versuchen, dann URL-Probe
            val xtreamCreds = XtreamApi.detectXtreamCredentials(url)
                ?: XtreamApi.probeXtreamFromM3uUrl(url)?.let { (creds, _) -> creds }
            Log.d("ColdPlayer/Import", "URL: $url → Xtream: ${xtreamCreds != null}${if (xtreamCreds != null) ", baseUrl=${xtreamCreds.baseUrl}, user=${xtreamCreds.username}, fmt=${xtreamCreds.outputFormat}" else ""}")
            val result = if (xtreamCreds != null) {
                importPlaylistViaXtreamApi(url, xtreamCreds, forceReset, name)
            } else {
                importPlaylistViaM3u(url, forceReset, name)
            }
            // Bei Erfolg: Sync-Timestamps setzen (global + pro Kategorie)
            // Erkennt auch OfflineFallback (Netzwerkfehler aber gecachte Daten vorhanden)
            if (result is ImportResult.Success || result is ImportResult.OfflineFallback) {
                // One shared value keeps the global and all category timestamps identical.
                val now = System.currentTimeMillis()
                lastRefreshTimestamp = now
                setCategoryRefreshTimestamp(ChannelCategory.LIVE_TV, now)
                setCategoryRefreshTimestamp(ChannelCategory.MOVIE, now)
                setCategoryRefreshTimestamp(ChannelCategory.SERIES, now)
                playlistUrl = url
                invalidateCache()
                preloadCache()
            }
            result
        } catch (e: Exception) {
            // On failure, channels already stored for this URL turn the error into an
            // OfflineFallback carrying their count; with none stored it stays an Error.
            val existingCount = channelDao.countByPlaylist(url)
            val fallbackResult = if (existingCount > 0) {
                ImportResult.OfflineFallback(existingCount, e.message ?: "Unbekannter Fehler")
            } else {
                ImportResult.Error(e.message ?: "Unbekannter Fehler")
            }
            // Auch bei OfflineFallback den Refresh-Timestamp setzen
            if (fallbackResult is ImportResult.OfflineFallback) {
                // Only the global timestamp is set here; per-category timestamps and playlistUrl
                // keep their previous values.
                lastRefreshTimestamp = System.currentTimeMillis()
            }
            // tryEmit never suspends; with 64 extra buffer slots it only fails when slow
            // collectors have filled the buffer.
            _importProgress.tryEmit(ImportProgress.Finished(fallbackResult))
            fallbackResult
        } finally {
            isImporting = false
            isManualImport = false
            importGuard.set(false)
        }
    }

    private suspend fun importPlaylistViaXtreamApi(
        url: String,
        creds: XtreamCredentials,
        forceReset: Boolean,
        name: String
    ): ImportResult = withContext(Dispatchers.IO) {
        TODO()
    }

}
