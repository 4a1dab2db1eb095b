package com.brilato.coldplayer.data.epg

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.dao.EpgDao
import com.brilato.coldplayer.data.db.entity.EpgProgramEntity
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.epg.parser.XmltvParser
import com.brilato.coldplayer.data.epg.parser.XmltvResult
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.player.isRejectedCertificate
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Repository für EPG-Daten (XMLTV).
 *
 * Lädt XMLTV-Dateien, parst sie und cacht die Programme in der Datenbank.
 * Bietet Abfragen für "aktuelle Sendung", "nächste Sendung" etc.
 */
class EpgRepository(context: Context) {

    private val appContext = context.applicationContext
    
    private val db: ColdPlayerDbHelper
        get() = AppDatabase.getInstance(appContext)
    
    private val epgDao: EpgDao
        get() = EpgDao(db)
    
    private val epgPrefs = appContext.getSharedPreferences("epg_prefs", Context.MODE_PRIVATE)
    companion object {
        private const val TAG = "ColdPlayer/EPG"
        private const val KEY_LAST_EPG_PLAYLIST_URL = "last_epg_playlist_url"
    }

    // Display-Name-Index: Anzeigename → EPG-Kanal-Id
    // Wird in refreshEpg() aus den <channel>-Elementen der XMLTV-Dateien aufgebaut
    @Volatile
    private var displayNameIndex: Map<String, String> = emptyMap()

    // Gemeinsamer Flow für EPG-Refreshes
    private val _epgRefreshed = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)
    val epgRefreshed = _epgRefreshed.asSharedFlow()
    
    /**
     * Ergebnis eines EPG-Refresh-Versuchs.
     */
    sealed class EpgRefreshResult {
        /** Erfolgreich aktualisiert. warnings enthält die Fehler einzelner fehlgeschlagener Quellen. */
        data class Success(
            val programCount: Int,
            val warnings: List<String> = emptyList()
        ) : EpgRefreshResult()
        /** Keine Sendungen geladen. message enthält die Fehlerbeschreibungen. */
        data class Error(val message: String) : EpgRefreshResult()
        /** Keine EPG-URLs angegeben. */
        object Skipped : EpgRefreshResult()
    }

    /**
     * Aktualisiert das EPG aus den angegebenen XMLTV-URLs.
     * Lädt, parst und cached alle Programme in der Datenbank.
     * Mehrere URLs werden kombiniert.
     * GZIP-komprimierte XMLTV-Dateien werden automatisch erkannt.
     *
     * Sendet [_epgRefreshed] Signal bei Erfolg.
     */
    suspend fun refreshEpg(epgUrls: List<String>): EpgRefreshResult = withContext(Dispatchers.IO) {
        if (epgUrls.isEmpty()) {
            Log.d(TAG, "refreshEpg: Liste leer → Skipped")
            return@withContext EpgRefreshResult.Skipped
        }

        var totalPrograms = 0
        val errors = mutableListOf<String>()
        val allDisplayNames = mutableMapOf<String, List<String>>()

        // Neue Programme sammeln; alte werden erst ersetzt, wenn Sendungen geladen wurden
        val allEntities = mutableListOf<EpgProgramEntity>()

        for (url in epgUrls) {
            Log.d(TAG, "refreshEpg: lade ${url} ...")
            try {
                val result = downloadAndParse(url)
                Log.d(TAG, "refreshEpg: $url → ${result.programs.size} Sendungen geparst, ${result.skippedEmptyChannel} skipped (empty channel), ${result.channelDisplayNames.size} <channel> elements")
                allDisplayNames.putAll(result.channelDisplayNames)
                // Als Entity persistieren
                val entities = result.programs.map { EpgProgramEntity.fromDomain(it) }
                allEntities.addAll(entities)
                totalPrograms += entities.size
            } catch (e: Exception) {
                Log.e(TAG, "refreshEpg: Fehler bei $url → ${e.message}")
                errors.add("$url: ${e.message}")
            }
        }

        // Display-Name-Index neu aufbauen (für Fallback beim Channel→EPG-Matching)
        displayNameIndex = EpgNameMatcher.buildDisplayNameIndex(allDisplayNames)
        Log.d(TAG, "refreshEpg: display-name index enthaelt ${displayNameIndex.size} Eintraege")

        if (totalPrograms > 0) {
            epgDao.deleteAll()
            // In Batches zu je 1000 einfügen
            for (batch in allEntities.chunked(1000)) {
                epgDao.insertAll(batch)
            }
            Log.d(TAG, "refreshEpg: $totalPrograms Sendungen in DB gespeichert, sende epgRefreshed")
            // Signal für EPG-Aktualisierung senden
            _epgRefreshed.tryEmit(Unit)
            EpgRefreshResult.Success(totalPrograms, errors)
        } else {
            Log.e(TAG, "refreshEpg: keine Sendungen geladen. Fehler: $errors")
            EpgRefreshResult.Error(errors.joinToString("\n"))
        }
    }

    /**
     * Gibt die aktuelle Sendung für einen Kanal zurück (jetzt läuft).
     */
    suspend fun getCurrentProgram(channelId: String): EpgProgram? = withContext(Dispatchers.IO) {
        epgDao.getCurrentProgram(channelId, System.currentTimeMillis())?.toDomain()
    }

    /**
     * Gibt die nächste Sendung nach der aktuellen zurück.
     */
    suspend fun getNextProgram(channelId: String): EpgProgram? = withContext(Dispatchers.IO) {
        epgDao.getNextProgram(channelId, System.currentTimeMillis())?.toDomain()
    }

    /**
     * Lädt die Beschreibung einer Sendung lazy nach der ID.
     */
    suspend fun getProgramDescription(programId: Long): String? = withContext(Dispatchers.IO) {
        epgDao.getDescription(programId)
    }

    /**
     * Gibt alle Sendungen eines Kanals im Zeitfenster [fromMs, toMs] zurück (für EPG-Anzeige).
     */
    suspend fun getProgramsInWindow(channelId: String, fromMs: Long, toMs: Long): List<EpgProgram> =
        withContext(Dispatchers.IO) {
            epgDao.getProgramsInWindow(channelId, fromMs, toMs).map { it.toDomain() }
        }

    /**
     * Gibt die aktuell laufende Sendung für mehrere Kanäle auf einmal zurück.
     */
    suspend fun getCurrentProgramsBatch(channelIds: Collection<String>): Map<String, EpgProgram> =
        withContext(Dispatchers.IO) {
            if (channelIds.isEmpty()) {
                Log.d(TAG, "getCurrentProgramsBatch: leere channelIds → return emptyMap")
                return@withContext emptyMap()
            }
            Log.d(TAG, "getCurrentProgramsBatch: frage ${channelIds.size} Kanäle ab")
            epgDao.getCurrentProgramsBatch(channelIds, System.currentTimeMillis())
                .mapValues { it.value.toDomain() }
                .also { map -> Log.d(TAG, "getCurrentProgramsBatch: ${map.size} Treffer für ${channelIds.size} Kanäle") }
        }

    /**
     * Fallback-Matching: Gibt die aktuelle Sendung für mehrere Channels zurück,
     * wobei für Channels ohne TVG-ID der Kanalname über den Display-Name-Index aufgelöst wird.
     *
     * @return Map mit {Channel-DB-ID → aktuelles EpgProgram}
     */
    suspend fun getCurrentProgramsBatchWithFallback(channels: List<Channel>): Map<Long, EpgProgram> =
        withContext(Dispatchers.IO) {
            if (channels.isEmpty()) return@withContext emptyMap()

            // Map<Channel-DB-ID, EPG-Kanal-ID>
            val dbIdToEpgId = mutableMapOf<Long, String>()

            var viaDisplayName = 0
            for (c in channels) {
                val epgId = resolveEpgChannelId(c.tvgId, c.name)
                if (epgId != null) {
                    dbIdToEpgId[c.id] = epgId
                    if (c.tvgId.isNullOrBlank() || epgId != c.tvgId) {
                        viaDisplayName++
                    }
                }
            }

            Log.d(TAG, "getCurrentProgramsBatchWithFallback: ${channels.size} Kanäle, ${dbIdToEpgId.size} aufgelöste EPG-IDs (${viaDisplayName} via Display-Name)")
            if (dbIdToEpgId.isEmpty()) {
                Log.d(TAG, "getCurrentProgramsBatchWithFallback: keine aufgelösten IDs → leer")
                return@withContext emptyMap()
            }

            // DB-Batch-Abfrage mit den aufgelösten EPG-IDs
            val epgBatch: Map<String, EpgProgram> = epgDao
                .getCurrentProgramsBatch(dbIdToEpgId.values.toSet(), System.currentTimeMillis())
                .mapValues { it.value.toDomain() }

            // Zurück-Mapping: Channel-DB-ID → aktuelle Sendung
            val result = mutableMapOf<Long, EpgProgram>()
            for ((dbId, epgId) in dbIdToEpgId) {
                val program = epgBatch[epgId]
                if (program != null) {
                    result[dbId] = program
                }
            }

            Log.d(TAG, "getCurrentProgramsBatchWithFallback: ${result.size} Treffer für ${channels.size} Kanäle")
            result
        }

    /**
     * Holt aktuelle Sendungen seitenweise für einen Ausschnitt der Channel-Liste.
     *
     * @param channels Liste der Channels
     * @param offset Startposition in der Liste
     * @param limit Max. Channels pro Batch
     * @return Paar aus {Channel-DB-ID → aktuelles EpgProgram} und hasMore
     */
    suspend fun getCurrentProgramsBatchPaged(
        channels: List<Channel>,
        offset: Int = 0,
        limit: Int = 200
    ): Pair<Map<Long, EpgProgram>, Boolean> = withContext(Dispatchers.IO) { // (map, hasMore)
        if (channels.isEmpty() || offset >= channels.size) {
            return@withContext Pair(emptyMap(), false)
        }
        
        val endIndex = minOf(offset + limit, channels.size)
        val batch = channels.subList(offset, endIndex)
        val hasMore = endIndex < channels.size
        
        val result = getCurrentProgramsBatchWithFallback(batch)
        Log.d(TAG, "getCurrentProgramsBatchPaged: offset=$offset, limit=$limit, loaded=${batch.size}, results=${result.size}, hasMore=$hasMore")
        
        return@withContext Pair(result, hasMore)
    }

    /**
     * Löst die EPG-Kanal-ID für einen Channel auf.
     *
     * 1. tvgId verwenden wenn gesetzt (exakter Match)
     * 2. Sonst: Display-Name-Matching via displayNameIndex
     *
     * @return EPG-Kanal-ID oder null, wenn kein Match gefunden wird
     */
    fun resolveEpgChannelId(tvgId: String?, channelName: String): String? {
        // Priorität 1: tvg-id direkt
        if (!tvgId.isNullOrBlank()) return tvgId

        // Priorität 2: Display-Name gegen <channel><display-name> Einträge
        return EpgNameMatcher.matchByDisplayName(channelName, displayNameIndex)
    }

    /**
     * Anzahl der zwischengespeicherten EPG-Programme.
     */
    suspend fun cachedCount(): Int = withContext(Dispatchers.IO) {
        epgDao.countAll()
    }

    /**
     * Privat: lädt EPG-Daten von einer URL herunter und parst sie.
     * Bei SSL-Fehlern einer https-URL → Fallback auf HTTP, außer bei abgelehntem Zertifikat.
     * Erkennt GZIP-komprimierte XMLTV-Dateien automatisch (Content-Encoding / .gz Extension).
     */
    private fun downloadAndParse(urlString: String): XmltvResult {
        return try {
            return downloadAndParseFromUrl(urlString)
        } catch (e: SSLException) {
            // SSL-Fehler → HTTP-Fallback
            if (urlString.startsWith("https://", ignoreCase = true) && !isRejectedCertificate(e)) {
                val httpUrl = "http://${urlString.drop(8)}"
                Log.w(TAG, "downloadAndParse: SSL-Fehler → HTTP-Fallback: $httpUrl")
                return downloadAndParseFromUrl(httpUrl)
            }
            throw e
        }
    }

    /**
     * Privat: führt einen einzelnen Download-Versuch durch.
     */
    private fun downloadAndParseFromUrl(urlString: String): XmltvResult {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.requestMethod = "GET"
        // GZIP-Kompression anfordern
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("User-Agent", "ColdPlayer/1.0")
        
        return try {
            conn.connect()
            val code = conn.responseCode
            Log.d(TAG, "downloadAndParse: HTTP $code für $urlString")
            if (code != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP $code: ${conn.responseMessage}")
            }

            // GZIP-Erkennung: Content-Encoding Header ODER .gz Extension
            val contentEncoding = conn.contentEncoding
            val contentType = conn.contentType
            val isGzip = (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) ||
                         urlString.endsWith(".gz", ignoreCase = true)
            Log.d(TAG, "downloadAndParse: Content-Encoding=$contentEncoding, Content-Type=$contentType, isGzip=$isGzip")

            conn.inputStream.use { XmltvParser.parse(it, isGzip) }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Löscht den Display-Name-Index.
     */
    fun clearDisplayNameIndex() {
        displayNameIndex = emptyMap()
    }

    /**
     * Gibt die Playlist-URL zurück, für die zuletzt EPG heruntergeladen wurde.
     */
    fun getLastRefreshedPlaylistUrl(): String? {
        return epgPrefs.getString(KEY_LAST_EPG_PLAYLIST_URL, null)
    }

    /**
     * Speichert die Playlist-URL, für die zuletzt EPG heruntergeladen wurde.
     */
    fun setLastRefreshedPlaylistUrl(url: String) {
        epgPrefs.edit { putString(KEY_LAST_EPG_PLAYLIST_URL, url) }
    }
}
