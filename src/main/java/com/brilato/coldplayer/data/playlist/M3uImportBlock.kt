/*
 * Imports an M3U playlist from a URL into the database using conditional HTTP requests and stable
 * channel numbers. It connects once and retries over plain HTTP when HTTPS fails for a reason
 * other than a rejected certificate. It then branches on the status: 304 recounts the stored
 * channels, 200 streams the body through the parser into batched inserts and prunes obsolete rows,
 * and any other code throws. Progress is emitted through _importProgress, and the metadata and
 * current playlist URL are written after either success path.
 */
package com.brilato.coldplayer.data.playlist

import android.util.Log

import com.brilato.coldplayer.data.db.entity.ChannelEntity
import com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity
import com.brilato.coldplayer.data.playlist.parser.M3uParser
import com.brilato.coldplayer.player.isRejectedCertificate

import java.io.IOException
import java.net.HttpURLConnection

internal suspend fun PlaylistRepository.runM3uImport(
    url: String,
    name: String?,
    forceReset: Boolean,
): PlaylistRepository.ImportResult.Success {

    // Force-Reset: bestehende Kanäle löschen
    if (forceReset) clearChannelsOnly(url)

    // Bestehende Meta aus der DB (für ETag / If-Modified-Since)
    val existingMeta = if (forceReset) null else playlistMetaDao.getByUrl(url)

    // Kanalnummer-Cache für diese URL laden
    val existingNumbers = channelNumberDao.loadAll(url)

    // New streams are numbered after the highest cached number, so existing channels keep their
    // numbers across imports; for example, cached numbers 1..40 give 41 to the first unseen stream
    // URL.
    var nextNumber: Int = (existingNumbers.values.maxOrNull() ?: 0) + 1
    val batch = ArrayList<ChannelEntity>(10000)
    val batchNumbers = LinkedHashMap<String, Int>()
    var total = 0

    // Verbindung aufbauen; schlägt HTTPS fehl (nicht am Zertifikat), wird HTTP versucht
    var conn = openM3uConnection(url, existingMeta?.etag, existingMeta?.lastModified)
    try {
        conn.connect()
    } catch (e: IOException) {
        conn.disconnect()
        if (url.startsWith("https://", ignoreCase = true) && !isRejectedCertificate(e)) {
            val httpUrl = "http://" + url.drop(8)
            Log.d("ColdPlayer/Import", "HTTP-Fallback → HTTP: $httpUrl")
            conn = openM3uConnection(httpUrl, existingMeta?.etag, existingMeta?.lastModified)
            conn.connect()
        } else throw e
    }
    // Starts from the stored EPG list, so a 200 response whose playlist declares no EPG URLs keeps
    // the previous ones.
    var epgUrlsToSave = existingMeta?.epgUrls ?: ""
    var wasNotModified = false

    try {
        when (val code = conn.responseCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> {
                // Nicht geändert: vorhandene Kanäle zählen
                wasNotModified = true
                total = channelDao.countByPlaylist(url)
            }
            HttpURLConnection.HTTP_OK -> {
                // Neue Response-Header
                val newEtag         = conn.getHeaderField("ETag")
                val newLastModified = conn.getHeaderField("Last-Modified")

                val totalBytes = conn.contentLengthLong
                val countingStream = PlaylistRepository.CountingInputStream(conn.inputStream, totalBytes) { downloaded, total ->
                    _importProgress.tryEmit(PlaylistRepository.ImportProgress.Downloading(downloaded, total))
                }

                val epgUrls = countingStream.bufferedReader().use { reader ->
                    M3uParser.parseStreaming(reader, url) { channel ->
                        val stableNumber = existingNumbers[channel.streamUrl]
                            ?: batchNumbers.getOrPut(channel.streamUrl) { nextNumber++ }
                        batch.add(ChannelEntity.fromDomain(channel.copy(channelNumber = stableNumber)))
                        // Flushes every 10000 channels to keep memory bounded; channels and their
                        // numbers are written together, and both buffers are cleared before
                        // parsing continues.
                        if (batch.size >= 10000) {
                            channelDao.insertAll(batch)
                            channelNumberDao.insertBatch(url, batchNumbers)
                            total += batch.size
                            batch.clear()
                            batchNumbers.clear()
                            _importProgress.tryEmit(PlaylistRepository.ImportProgress.Parsing(total))
                        }
                    }
                }
                // Rest-Batch
                if (batch.isNotEmpty()) {
                    channelDao.insertAll(batch)
                    channelNumberDao.insertBatch(url, batchNumbers)
                    total += batch.size
                    _importProgress.tryEmit(PlaylistRepository.ImportProgress.Parsing(total))
                }
                // Kanäle entfernen, die im neuen Import nicht mehr vorhanden sind
                channelDao.deleteObsoleteByPlaylist(url)
                channelNumberDao.deleteObsoleteViaSql(url)

                // EPG-URLs merken (werden gleich mit in den Meta-Upsert geschrieben).
                if (epgUrls.isNotEmpty()) epgUrlsToSave = epgUrls.joinToString(",")

                // Upsert der Playlist-Metadaten
                playlistMetaDao.insertOrUpdate(
                    PlaylistMetaEntity(
                        url              = url,
                        name             = name ?: existingMeta?.name ?: extractPlaylistName(url),
                        epgUrls          = epgUrlsToSave,
                        lastUpdated      = System.currentTimeMillis(),
                        etag             = newEtag,
                        lastModified     = newLastModified,
                    ),
                )
                setPlaylistUrl(url)
            }
            else -> {
                // HTTP-Fehlercodes als Exception behandeln, um den Import abzubrechen
                throw Exception("HTTP $code: ${conn.responseMessage}")
            }
        }
    } finally {
        // Runs on success and on every throw, including the HTTP error branch, so the connection
        // is released before any 304 metadata is written.
        conn.disconnect()
    }

    // Bei 304 nur lastImportedAt aktualisieren (ETag bleibt gültig)
    if (wasNotModified) {
        // On this path the name argument is ignored; the name comes from the stored row or the
        // URL, and the validators are written back unchanged for the next request.
        playlistMetaDao.insertOrUpdate(
            PlaylistMetaEntity(
                url            = url,
                name           = existingMeta?.name ?: extractPlaylistName(url),
                epgUrls        = existingMeta?.epgUrls ?: "",
                lastUpdated    = System.currentTimeMillis(),
                etag           = existingMeta?.etag,
                lastModified   = existingMeta?.lastModified,
            ),
        )
        setPlaylistUrl(url)
    }

    // For 304, total is the stored channel count; for 200, it is the number inserted in this run.
    // The Finished event carries the same result that is returned.
    val result = PlaylistRepository.ImportResult.Success(total)
    _importProgress.tryEmit(PlaylistRepository.ImportProgress.Finished(result))
    return result
}
