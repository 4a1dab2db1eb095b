/*
 * Imports the movie and series lists of an Xtream playlist as channel rows, writing them to the
 * database in batches of 10,000 together with their channel numbers. A stream URL keeps its number
 * from existingNumbers; otherwise it gets the next free number, counting up from phase2StartNumber
 * across both lists. After the last batch, stale rows of the playlist are removed. Errors are only
 * logged, and the finally block always resets the import flag, emits VodSeriesFinished and
 * rebuilds the cache.
 */
package com.brilato.coldplayer.data.playlist

import android.util.Log
import com.brilato.coldplayer.data.db.entity.ChannelEntity
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamSeries
import com.brilato.coldplayer.data.playlist.model.XtreamVodStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Phase 2: VOD + Serien im Hintergrund importieren.
 * Nummern werden nur fuer neue URLs vergeben.
 */
internal suspend fun PlaylistRepository.importVodAndSeriesPhase2(
    phase2StartNumber: Int,
    vodStreams: List<XtreamVodStream>, vodCategoryMap: Map<String, String>, effectiveCreds: Ref.ObjectRef<XtreamCredentials>,
    existingNumbers: Map<String, Int>,
    url: String, seriesList: List<XtreamSeries>, seriesCategoryMap: Map<String, String>
) {
    try { val bgBatch = ArrayList<ChannelEntity>(10_000)
        val bgBatchNumbers = mutableMapOf<String, Int>()
        // One counter serves both loops, so series continue after movies: with start 500 and two
        // new movies (500, 501), the first new series gets 502.
        var bgNextNumber = phase2StartNumber

        for (stream in vodStreams) {
            val catName = vodCategoryMap[stream.categoryId] ?: stream.categoryId
            val streamUrl = effectiveCreds.element.vodStreamUrl(stream.streamId, stream.containerExtension)
            val num = existingNumbers[streamUrl]
                ?: bgBatchNumbers.getOrPut(streamUrl) { bgNextNumber++ }
            // A blank rating or "0" is stored as null, and a non-numeric added value becomes a
            // null timestamp.
            bgBatch.add(ChannelEntity.fromDomain(Channel(playlistUrl = url, name = stream.name, logoUrl = stream.streamIcon, groupTitle = catName, streamUrl = streamUrl, category = ChannelCategory.MOVIE, channelNumber = num, addedTs = stream.added?.toLongOrNull(), rating = stream.rating?.takeIf { it.isNotBlank() && it != "0" }  )))
            if (bgBatch.size >= 10_000) {
                channelDao.insertAll(bgBatch)
                // The map holds only numbers assigned in this batch, so it is cleared together
                // with the batch and each flush writes just its own new numbers.
                channelNumberDao.insertBatch(url, bgBatchNumbers)
                bgBatch.clear(); bgBatchNumbers.clear()
            }
        }

        for (series in seriesList) {
            val catName = seriesCategoryMap[series.categoryId] ?: series.categoryId
            // The series URL is built from the credentials and seriesId and serves as the key for
            // number lookup.
            val sUrl = "${effectiveCreds.element.baseUrl}/series/${effectiveCreds.element.username}/${effectiveCreds.element.password}/${series.seriesId}"
            val num = existingNumbers[sUrl]
                ?: bgBatchNumbers.getOrPut(sUrl) { bgNextNumber++ }
            // The timestamp prefers lastModified and falls back to added.
            bgBatch.add(ChannelEntity.fromDomain(Channel(playlistUrl = url, name = series.name, logoUrl = series.cover, groupTitle = catName, streamUrl = sUrl, category = ChannelCategory.SERIES, channelNumber = num, addedTs = series.lastModified?.toLongOrNull() ?: series.added?.toLongOrNull(), rating = series.rating?.takeIf { it.isNotBlank() && it != "0" }  )))
            if (bgBatch.size >= 10_000) {
                channelDao.insertAll(bgBatch)
                channelNumberDao.insertBatch(url, bgBatchNumbers)
                bgBatch.clear(); bgBatchNumbers.clear()
            }
        }

        // Restliche Batches einfuegen
        if (bgBatch.isNotEmpty()) {
            channelDao.insertAll(bgBatch)
            channelNumberDao.insertBatch(url, bgBatchNumbers)
        }

            // Veraltete Eintraege entfernen: Zuerst Channels loeschen, dann
        // verwaiste Nummern-Eintraege bereinigen.
        channelDao.deleteObsoleteByPlaylist(url)
        channelNumberDao.deleteObsoleteViaSql(url)
    } catch (e: Exception) {
        // Batches flushed before the failure stay in the database, and the stale-row cleanup is
        // skipped.
        Log.w(TAG, "Phase-2-Import (VOD/Serien) fehlgeschlagen: ${e.message}")
    } finally {
            withContext(NonCancellable) {
                isVodSeriesImporting = false
                _importProgress.tryEmit(PlaylistRepository.ImportProgress.VodSeriesFinished)
                // The cache is invalidated before preloading so the preload reads the newly
                // imported rows.
                invalidateCache()
                preloadCache()
            }
    }
}
