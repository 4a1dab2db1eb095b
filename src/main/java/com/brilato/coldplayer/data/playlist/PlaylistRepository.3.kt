package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.db.entity.ChannelEntity
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

class PlaylistRepository {

    @Volatile
    private var isImporting = false

    @Volatile
    private var isManualImport = false

    @Volatile
    internal var vodSeriesBackgroundJob: Job? = null

    private val _importProgress: MutableSharedFlow<ImportProgress>

    private val importGuard = AtomicBoolean(false)

    companion object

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
        if (!importGuard.compareAndSet(false, true)) {
            return@withContext ImportResult.Error("Import bereits aktiv")
        }
        this@PlaylistRepository.isImporting = true
        this@PlaylistRepository.isManualImport = userTriggered
        // Laufenden VOD/Serien-Hintergrund-Job abbrechen.
        vodSeriesBackgroundJob?.cancel()
        val result = try {
            val importResult: ImportResult = try {
                // Schritt 1: Credentials ermitteln – erst aus der URL, dann per Playlist-Meta als Fallback
                var detectedXtreamCredentials = XtreamApi.detectXtreamCredentials(url)
                if (detectedXtreamCredentials == null) {
                    val meta = playlistMetaDao.getByUrl(url)
                    val metaHost     = meta?.xtreamHost
                    val metaUsername  = meta?.xtreamUsername
                    val metaPassword  = meta?.xtreamPassword
                    if (meta != null && metaHost != null && metaUsername != null && metaPassword != null) {
                        val metaBaseUrl = meta.xtreamBaseUrl ?: "http://$metaHost"
                        @Suppress("TooGenericExceptionCaught")
                        val parsedPort = try { URL(metaBaseUrl).port.takeIf { it > 0 } ?: 80 }
                        catch (e: Exception) { 80 }
                        detectedXtreamCredentials = XtreamCredentials(
                            host = metaHost, port = parsedPort, username = metaUsername,
                            password = metaPassword, baseUrl = metaBaseUrl, outputFormat = meta.outputFormat
                        )
                    }
                }
                if (detectedXtreamCredentials == null) {
                    return@withContext ImportResult.Error("Kein Xtream-Server erkannt")
                }

                // HTTPS-Probing: prüfen ob HTTPS auf dem übergebenen baseUrl erreichbar ist.
                // Timeout auf 5 s begrenzen.
                val credentials = if (detectedXtreamCredentials!!.baseUrl.startsWith("https://", ignoreCase = true)) {
                    try {
                        val probeUrl = URL("${detectedXtreamCredentials!!.baseUrl}/player_api.php?username=${detectedXtreamCredentials!!.username}&password=${detectedXtreamCredentials!!.password}")
                        val conn = (probeUrl.openConnection() as HttpURLConnection).apply {
                            connectTimeout = 5_000
                            readTimeout    = 5_000
                            requestMethod  = "GET"
                            setRequestProperty("User-Agent", "ColdPlayer/1.0")
                        }
                        conn.connect()
                        conn.disconnect()
                        detectedXtreamCredentials!!
                    } catch (e: IOException) {
                        // HTTPS nicht erreichbar → HTTP verwenden
                        detectedXtreamCredentials!!.copy(baseUrl = "http://" + detectedXtreamCredentials!!.baseUrl.drop(8))
                    } catch (e: Exception) {
                        detectedXtreamCredentials!!
                    }
                } else detectedXtreamCredentials!!

                // Schritt 2: Bestehende channel_numbers laden (URL → Nummer)
                val existingNumbers = channelNumberDao.loadAll(url)
                var nextNumber = (existingNumbers.values.maxOrNull() ?: 0) + 1

                _importProgress.tryEmit(ImportProgress.Parsing(0))

                val batchSize = 10_000
                val batch = ArrayList<ChannelEntity>(batchSize)
                val batchNumbers = LinkedHashMap<String, Int>() // URL → Nummer

                var totalCount = 0
                when (category) {
                    ChannelCategory.LIVE_TV -> {
                        val (liveCategories, liveStreams) = coroutineScope { fetchLiveCategoriesAndStreams(credentials) }
                        val catMap = liveCategories.associate { it.categoryId to it.categoryName }
                        // Alte Live TV-Daten löschen
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        // Streams einfügen
                        for (s in liveStreams) {
                            val groupTitle = catMap[s.categoryId] ?: s.categoryId
                            val streamUrl = credentials.liveStreamUrl(s.streamId)
                            val num = existingNumbers[streamUrl]
                                ?: batchNumbers.getOrPut(streamUrl) { nextNumber++ }
                            batch.add(
                                Channel(
                                    playlistUrl = url,
                                    name = s.name,
                                    logoUrl = s.streamIcon,
                                    epgId = s.epgChannelId,
                                    groupTitle = groupTitle,
                                    streamUrl = streamUrl,
                                    category = ChannelCategory.LIVE_TV,
                                    channelNumber = num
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

                    ChannelCategory.MOVIE -> {
                        val (vodCategories, vodStreams) = coroutineScope { fetchVodCategoriesAndStreams(credentials) }
                        val catMap = vodCategories.associate { it.categoryId to it.categoryName }
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        for (s in vodStreams) {
                            val groupTitle = catMap[s.categoryId] ?: s.categoryId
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
                                    lastModified = s.added?.toLongOrNull(),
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
                        val (seriesCategories, seriesList) = coroutineScope { fetchSeriesCategoriesAndSeries(credentials) }
                        val catMap = seriesCategories.associate { it.categoryId to it.categoryName }
                        channelDao.deleteByPlaylistAndCategory(url, category.name)
                        for (series in seriesList) {
                            val groupTitle = catMap[series.categoryId] ?: series.categoryId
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
                                    lastModified = series.lastModified?.toLongOrNull() ?: series.added?.toLongOrNull(),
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
                        return@withContext ImportResult.Error("Unbekannte Kategorie: $category")
                    }
                }

                if (batch.isNotEmpty()) {
                    channelDao.insertAll(batch)
                    channelNumberDao.insertBatch(url, batchNumbers)
                    totalCount += batch.size
                }

                // Schritt 3: Playlist-Meta aktualisieren (lastUpdatedAt)
                val meta = playlistMetaDao.getByUrl(url)
                if (meta != null) {
                    playlistMetaDao.insertOrUpdate(meta.copy(lastUpdatedAt = System.currentTimeMillis()))
                }

                ImportResult.Success(totalCount,
                    ).also {
                    // Per-Kategorie-Timestamp setzen
                    setCategoryRefreshTimestamp(category, System.currentTimeMillis())
                    invalidateCache()
                    preloadCache()
                }
            } catch (e: Exception) {
                ImportResult.Error(e.message ?: "Unbekannter Fehler")
            }
            _importProgress.tryEmit(ImportProgress.Finished(importResult))
            importResult
        } finally {
            this@PlaylistRepository.isImporting = false
            this@PlaylistRepository.isManualImport = false
            importGuard.set(false)
        }
        result
    }
}
