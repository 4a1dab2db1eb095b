package com.brilato.coldplayer.data.playlist

import android.content.Context
import com.brilato.coldplayer.data.playlist.model.PlaylistActivateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistServerInfo
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository(private val appContext: Context) {

    /**
     * Oynatma listesini sunucuda etkinleştirir ve cihazda etkin liste yapar.
     * Sunucu yetki hatası döndürürse cihazdaki etkin liste değiştirilmez.
     */
    suspend fun activatePlaylistOnServer(playlistUrl: String): ActivateOnServerResult = withContext(Dispatchers.IO) {
        val meta = getPlaylistMetaDao().getByUrl(playlistUrl)
        val serverId = meta?.serverId
        if (serverId != null) {
            val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)
            // Without both device credentials the server is not called, and the playlist is still
            // made active on the device.
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                when (val r = PlaylistApiClient.activatePlaylist(deviceId, deviceToken, serverId)) {
                    is PlaylistActivateResult.Success -> {}
                    is PlaylistActivateResult.AuthError -> return@withContext ActivateOnServerResult.AuthError(r.message)
                    // Ağ hatasında liste yine de cihazda etkinleştirilir.
                    is PlaylistActivateResult.NetworkError -> { }
                }
            }
        }
        // Reached when the playlist has no server id, the device has no id or token, or the server
        // returned Success or NetworkError. Only AuthError stops the local switch.
        setActivePlaylist(playlistUrl)
        ActivateOnServerResult.Success
    }

    sealed class ActivateOnServerResult {
        data object Success : ActivateOnServerResult()
        data class AuthError(val message: String) : ActivateOnServerResult()
    }

    sealed class CreateOnServerResult {
        data class Success(
            val serverPlaylist: PlaylistServerInfo,
            val importResult: ImportResult
        ) : CreateOnServerResult()
        data class AuthError(val message: String) : CreateOnServerResult()
        data class Error(val message: String) : CreateOnServerResult()
    }

    sealed class DeleteFromServerResult {
        data object Success : DeleteFromServerResult()
        data class AuthError(val message: String) : DeleteFromServerResult()
    }

    /** Okuma ilerlemesini byte seviyesinde izlemek için. */
    private class CountingInputStream(
        private val delegate: InputStream,
        private val totalBytes: Long,
        private val onBytes: (bytesRead: Long, totalBytes: Long) -> Unit
    ) : InputStream() {
        private var bytesRead: Long = 0

        companion object {
            private const val PROGRESS_EMIT_INTERVAL = 64 * 1024L
        }

        private var lastEmit: Long = 0
        override fun read(): Int {
            val b = delegate.read()
            if (b != -1) {
                bytesRead++
                maybeEmit()
            }
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = delegate.read(b, off, len)
            // End of stream (-1) and zero-length reads leave the count unchanged.
            if (n > 0) {
                bytesRead += n
                maybeEmit()
            }
            return n
        }

        /**
         * Closing this stream also closes the wrapped stream.
         */
        override fun close() {
            delegate.close()
        }

        private fun maybeEmit() {
            // Reports once at least 64 KiB have been read since the last report. With 8 KiB reads
            // it reports at 65536, then 131072, and so on, so the last reported count can be below
            // totalBytes.
            if (bytesRead - lastEmit >= PROGRESS_EMIT_INTERVAL) {
                lastEmit = bytesRead
                onBytes(bytesRead, totalBytes)
            }
        }
    }

    companion object

}
