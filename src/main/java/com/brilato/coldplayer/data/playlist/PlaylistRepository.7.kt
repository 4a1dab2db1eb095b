package com.brilato.coldplayer.data.playlist

import android.content.Context
import android.util.Log
import com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity
import com.brilato.coldplayer.data.playlist.model.PlaylistListResult
import com.brilato.coldplayer.data.playlist.model.PlaylistUrlResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository(private val context: Context) {

    private val TAG = "PlaylistRepo"

    private val appContext = context.applicationContext

    /**
     * Synct Playlists vom Server: holt Liste, fordert URLs fuer neue Playlists an und
     * bestaetigt deren Empfang. Ist keine Playlist aktiv, wird die neueste automatisch importiert.
     */
    suspend fun syncPlaylistsFromServer(): SyncResult = withContext(Dispatchers.IO) {
        // The attempt is counted before the registration check, so an unregistered device still
        // counts as an attempt but records no failure.
        com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistSyncAttempt()
        val deviceId = com.brilato.coldplayer.data.prefs.LicenseSecurePrefs.getDeviceId(appContext)
        val deviceToken = com.brilato.coldplayer.data.prefs.LicenseSecurePrefs.getDeviceToken(appContext)
        // Only the first 8 characters of the device ID are logged, and the token itself is never
        // logged.
        Log.i(TAG, "syncPlaylistsFromServer: deviceId=${deviceId?.take(8)}..., hasToken=${!deviceToken.isNullOrBlank()}")
        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
            Log.w(TAG, "syncPlaylistsFromServer: Geraet nicht registriert")
            return@withContext SyncResult.AuthError("Geraet nicht registriert")
        }

        // 1. Liste der Playlists vom Server holen
        val listResult = PlaylistApiClient.listPlaylists(deviceId, deviceToken)
        val playlists = when (listResult) {
            is PlaylistListResult.Success -> listResult.playlists
            is PlaylistListResult.AuthError -> {
                com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistFailure()
                Log.w(TAG, "syncPlaylistsFromServer: AuthError: ${listResult.message}")
                return@withContext SyncResult.AuthError(listResult.message)
            }
            is PlaylistListResult.NetworkError -> {
                com.brilato.coldplayer.domain.health.HealthCollector.recordPlaylistFailure()
                Log.w(TAG, "syncPlaylistsFromServer: NetworkError: ${listResult.message}")
                return@withContext SyncResult.NetworkError(listResult.message)
            }
        }
        Log.i(TAG, "syncPlaylistsFromServer: ${playlists.size} Playlists vom Server")

        // Aufteilung nur fuer das Log: neue (delivered=false) und bereits bestaetigte Playlists
        val newPlaylists = playlists.filter { !it.delivered }
        val alreadyDelivered = playlists.filter { it.delivered }
        Log.i(TAG, "syncPlaylistsFromServer: ${newPlaylists.size} neu, ${alreadyDelivered.size} bereits bestaetigt")

        // Playlists already stored locally are matched by serverId, so a repeated sync updates
        // them instead of inserting duplicates.
        for (info in playlists) {
            // Prüfen ob wir sie schon lokal haben (nach serverId)
            val existing = playlistMetaDao.getByServerId(info.id)
            if (existing != null) {
                // Bereits lokal vorhanden — Name vom Server uebernehmen falls gesetzt
                val updatedMeta = existing.copy(name = info.playlistName ?: existing.name)
                playlistMetaDao.insertOrUpdate(updatedMeta)
                // Delivery is confirmed again while the server still reports delivered=false, so
                // an earlier lost confirmation is retried.
                if (!info.delivered) PlaylistApiClient.confirmDelivery(deviceId, deviceToken, info.id)
                continue
            }

            // Nur neue Playlists (delivered=false) verarbeiten
            if (info.delivered) {
                continue
            }

            // Neue Playlist — URL holen und Metadaten speichern
            Log.i(TAG, "syncPlaylistsFromServer: Neue Playlist '${info.playlistName}' (${info.id}), hole URL...")
            val urlResult = PlaylistApiClient.getPlaylistUrl(deviceId, deviceToken, info.id)
            // AuthError aborts the whole sync. InvalidSignature and NetworkError skip only this
            // playlist without confirming it, so it stays delivered=false and is retried next
            // time.
            val url = when (urlResult) {
                is PlaylistUrlResult.Success -> urlResult.response.url
                is PlaylistUrlResult.AuthError -> return@withContext SyncResult.AuthError(urlResult.message)
                is PlaylistUrlResult.InvalidSignature -> continue
                is PlaylistUrlResult.NetworkError -> null
            } ?: continue

            Log.i(TAG, "syncPlaylistsFromServer: URL geholt: ${url.take(50)}...")

            // Nur Metadaten speichern, ohne die Playlist zu importieren.
            val meta = PlaylistMetaEntity(
                url = url,
                name = info.playlistName
                    ?: extractPlaylistName(url),
                lastRefreshStatus = "",
                importedAt = System.currentTimeMillis(),
                serverId = info.id  // Verknuepft Meta mit Server-Playlist
            )
            playlistMetaDao.insertOrUpdate(meta)
            // Confirmation comes only after the metadata is saved, so a playlist is never marked
            // delivered without a local entry.
            PlaylistApiClient.confirmDelivery(deviceId, deviceToken, info.id)  // Direkt bestaetigen — Meta ist gespeichert
            Log.i(TAG, "syncPlaylistsFromServer: Empfang bestaetigt fuer ${info.id}")
        }

        // 5. Auto-Aktivierung: Wenn keine lokale Playlist aktiv ist, aktiviere die NEUESTE Server-Playlist.
        if (playlistUrl.isNullOrBlank()) {
            // The choice covers all server playlists. If the newest one has no local entry,
            // nothing is imported and the next-newest is not tried.
            val newest = playlists.sortedByDescending { it.createdAt }.firstOrNull()
            if (newest != null) {
                val meta = playlistMetaDao.getByServerId(newest.id)
                if (meta != null) {
                    Log.i(TAG, "syncPlaylistsFromServer: Auto-Aktivierung fuer '${newest.playlistName}' (createdAt=${newest.createdAt})")
                    val r = importPlaylist(meta.url, true, meta.name)
                    Log.i(TAG, "syncPlaylistsFromServer: Auto-Import-Ergebnis: $r")
                }
            }
        }

        // The sync reports Success even when single playlists were skipped, and it returns the
        // full server list.
        SyncResult.Success(playlists)
    }

}
