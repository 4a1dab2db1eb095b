package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.PlaylistServerInfo
import com.brilato.coldplayer.data.playlist.model.XtreamLiveStream
import com.brilato.coldplayer.data.playlist.model.XtreamSeries
import com.brilato.coldplayer.data.playlist.model.XtreamVodStream

class PlaylistRepository {

    // ─────────────────────────────────────────────────────────────────────────
    // Public progress/result types
    // ─────────────────────────────────────────────────────────────────────────

    sealed class ImportProgress {
        data class Downloading(val bytesReceived: Long, val totalBytes: Long) : ImportProgress()
        data class Parsing(val channelCount: Int) : ImportProgress()
        /**
         * Holds any ImportResult, including Error or OfflineFallback, so collectors of progress
         * receive the outcome through the same stream.
         */
        data class Finished(val result: ImportResult) : ImportProgress()
        /**
         * Object with no payload, so every emission is the same instance and carries no counts.
         */
        object VodSeriesFinished : ImportProgress()
    }

    sealed class ImportResult {
        data class Success(val channelCount: Int) : ImportResult()
        data class Error(val message: String) : ImportResult()
        /**
         * Unlike Error, this case carries a cached item count alongside the reason.
         */
        data class OfflineFallback(val cachedCount: Int, val reason: String) : ImportResult()
    }

    /**
     * A `when` over this sealed type must handle Success, AuthError and NetworkError.
     */
    sealed class SyncResult {
        data class Success(val playlists: List<PlaylistServerInfo>) : SyncResult()
        data class AuthError(val message: String) : SyncResult()
        data class NetworkError(val message: String) : SyncResult()
    }

    // Categories and streams fetched from an Xtream server.
    private data class XtreamFetchResult(
        val liveCategoryMap: Map<String, String>,
        val vodCategoryMap: Map<String, String>,
        val seriesCategoryMap: Map<String, String>,
        val liveStreams: List<XtreamLiveStream>,
        val vodStreams: List<XtreamVodStream>,
        val seriesList: List<XtreamSeries>,
    )
}
