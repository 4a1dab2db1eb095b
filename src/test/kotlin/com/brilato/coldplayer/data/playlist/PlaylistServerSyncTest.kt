/*
 * Runs PlaylistRepository's server playlist calls against PlaylistBackendStub, which accepts the
 * device id and token stored in setUp; a StaticFileServer serves the M3U files. One test walks
 * through sync, create, activate and delete, and checks both the stub's records and the local
 * active playlist and saved metas. The other test has the stub sign URLs with another key, and
 * checks that the created playlist is neither delivered nor imported. tearDown closes the file
 * server and clears the API override, so neither carries into other tests.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ActivateOnServerResult
import com.brilato.coldplayer.data.playlist.PlaylistRepository.CreateOnServerResult
import com.brilato.coldplayer.data.playlist.PlaylistRepository.DeleteFromServerResult
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ImportResult
import com.brilato.coldplayer.data.playlist.PlaylistRepository.SyncResult
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateRequest
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PlaylistBackendStub
import stubs.StaticFileServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistServerSyncTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started in setUp and closed in tearDown, once per test.
     */
    private lateinit var files: StaticFileServer

    @Before
    fun setUp() {
        // The device credentials a licence registration would have stored.
        LicenseSecurePrefs.setDeviceId(ctx, "device-1")
        LicenseSecurePrefs.setDeviceToken(ctx, "token-1")
        // The portal list has one channel and the device list has two, so the import counts tell
        // them apart.
        File(tmp.root, "portal.m3u").writeText("#EXTM3U\n#EXTINF:-1,Portal One\nhttp://p.example/1.m3u8\n")
        File(tmp.root, "device.m3u").writeText("#EXTM3U\n#EXTINF:-1,Device One\nhttp://d.example/1.m3u8\n" +
            "#EXTINF:-1,Device Two\nhttp://d.example/2.m3u8\n")
        files = StaticFileServer(tmp.root)
    }

    @After
    fun tearDown() {
        files.close()
        PlaylistApiClient.baseUrlOverride = null
    }

    @Test
    fun syncsCreatesActivatesAndDeletesServerPlaylists() = runBlocking {
        PlaylistBackendStub("device-1", "token-1").use { backend ->
            PlaylistApiClient.baseUrlOverride = backend.baseUrl
            val repo = PlaylistRepository(ctx)
            val portalUrl = files.url("portal.m3u")
            // A playlist uploaded for this device through the portal.
            PlaylistApiClient.createPlaylist("device-1", "token-1", PlaylistCreateRequest("m3u", "Portal", portalUrl))
            // The playlist is created through the API client, not the repository, so the device
            // has no local copy until it syncs; single() checks that the stub holds exactly one.
            val portalId = backend.ids.single()

            // The cast fails the test if the sync is not a success.
            val sync = repo.syncPlaylistsFromServer() as SyncResult.Success
            assertEquals(listOf("Portal"), sync.playlists.map { it.playlistName })
            // Syncing marks the playlist as delivered on the stub.
            assertTrue(backend.isDelivered(portalId))
            // With no active playlist the newest one is imported and made active.
            assertEquals(portalUrl, repo.getPlaylistUrl())
            // Only the portal list's channel is stored.
            assertEquals(listOf("Portal One"), repo.getChannels().map { it.name })

            val deviceUrl = files.url("device.m3u")
            // Creating on the server also imports the list, so its two channels are stored and it
            // becomes the active playlist.
            val created = repo.createPlaylistOnServer("m3u", "Device", deviceUrl) as CreateOnServerResult.Success
            assertEquals(ImportResult.Success(2), created.importResult)
            assertTrue(backend.isDelivered(created.serverPlaylist.id))
            assertEquals(deviceUrl, repo.getPlaylistUrl())

            // Activating is sent to the stub and also switches the local active playlist back to
            // the portal one.
            assertEquals(ActivateOnServerResult.Success, repo.activatePlaylistOnServer(portalUrl))
            assertTrue(backend.isActive(portalId))
            assertEquals(portalUrl, repo.getPlaylistUrl())

            // Deleting removes the device playlist both from the stub and from the local metas,
            // leaving only the portal one.
            assertEquals(DeleteFromServerResult.Success, repo.deletePlaylistFromServer(deviceUrl))
            assertEquals(listOf(portalId), backend.ids)
            assertEquals(listOf(portalUrl), repo.getAllPlaylistMetas().map { it.url })
        }
    }

    @Test
    fun urlWithABadSignatureIsNotImported() = runBlocking {
        // The stub signs URLs with a different key, so the signatures the repository checks do not
        // match.
        PlaylistBackendStub("device-1", "token-1", signingKey = "another-key".toByteArray()).use { backend ->
            PlaylistApiClient.baseUrlOverride = backend.baseUrl
            val repo = PlaylistRepository(ctx)
            val result = repo.createPlaylistOnServer("m3u", "Device", files.url("device.m3u"))
            // The repository's error text for a signature mismatch.
            assertEquals(CreateOnServerResult.Error("URL-Signatur ungueltig"), result)
            // The stub still holds the record it created, but it is not marked delivered, and
            // nothing is saved locally.
            assertFalse(backend.isDelivered(backend.ids.single()))
            assertTrue(repo.getAllPlaylistMetas().isEmpty())
        }
    }
}
