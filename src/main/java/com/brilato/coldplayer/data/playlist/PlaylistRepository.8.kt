package com.brilato.coldplayer.data.playlist

import android.content.Context
import com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateRequest
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistDeleteResult
import com.brilato.coldplayer.data.playlist.model.PlaylistUrlResult
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository private constructor(
    private val appContext: Context
) {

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
        // Credentials are checked before any network call. Missing or blank values give AuthError,
        // not Error.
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

        // Only auth failures keep their own result type. Validation and network errors both become
        // Error.
        val playlist = when (createResult) {
            is PlaylistCreateResult.Success -> createResult.playlist
            is PlaylistCreateResult.AuthError -> return@withContext CreateOnServerResult.AuthError(createResult.message)
            is PlaylistCreateResult.ValidationError -> return@withContext CreateOnServerResult.Error(createResult.message)
            is PlaylistCreateResult.NetworkError -> return@withContext CreateOnServerResult.Error(createResult.message)
        }

        // 2. URL vom Server abrufen (Signatur wird geprueft)
        val urlResult = PlaylistApiClient.getPlaylistUrl(deviceId, deviceToken, playlist.id)
        // The URL returned by the server, not the playlistUrl argument, becomes the key for the
        // stored meta, the active playlist and the import.
        val decryptedUrl = when (urlResult) {
            is PlaylistUrlResult.Success -> urlResult.response.url
            is PlaylistUrlResult.InvalidSignature -> return@withContext CreateOnServerResult.Error("URL-Signatur ungueltig")
            is PlaylistUrlResult.AuthError -> return@withContext CreateOnServerResult.AuthError(urlResult.message)
            is PlaylistUrlResult.NetworkError -> return@withContext CreateOnServerResult.Error("URL-Abruf fehlgeschlagen: ${urlResult.message}")
        }

        // 3. Playlist-Meta speichern mit serverId
        getPlaylistMetaDao().insertOrUpdate(
            PlaylistMetaEntity(
                url = decryptedUrl,
                name = playlist.playlistName ?: extractPlaylistName(decryptedUrl),
                includeKeywords = "",
                addedAt = System.currentTimeMillis(),
                serverId = playlist.id
            )
        )

        // 4. Playlist aktivieren und importieren
        setActivePlaylist(decryptedUrl)
        // The import result is not checked here, so delivery is confirmed and Success returned
        // even when the import reports a failure. An exception thrown by the import skips the
        // confirmation.
        val importResult = importPlaylist(
            decryptedUrl,
            true,
            playlist.playlistName
        )

        // 5. Zustellung bestaetigen
        PlaylistApiClient.confirmDelivery(deviceId, deviceToken, playlist.id)

        CreateOnServerResult.Success(playlist, importResult)
    }

    /**
     * Loescht Playlist auf Server + lokal.
     */
    suspend fun deletePlaylistFromServer(playlistUrl: String): DeleteFromServerResult = withContext(Dispatchers.IO) {
        // With no local entry or no serverId, nothing is sent to the server.
        val meta = getPlaylistMetaDao().getByUrl(playlistUrl)
        val serverId = meta?.serverId

        // Server-delete wenn serverId vorhanden
        if (serverId != null) {
            val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)
            // Without stored credentials the server call is skipped silently and only the local
            // copy is deleted.
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                val deleteResult = PlaylistApiClient.deletePlaylist(deviceId, deviceToken, serverId)
                // Only an auth failure stops the local delete. Every other server outcome,
                // including network errors, still removes the playlist locally.
                if (deleteResult is PlaylistDeleteResult.AuthError) {
                    return@withContext DeleteFromServerResult.AuthError(deleteResult.message)
                }
                // NetworkError: trotzdem lokal loeschen (offline-tolerant)
            }
        }

        // Lokal loeschen
        deletePlaylist(playlistUrl)
        return@withContext DeleteFromServerResult.Success
    }
}
