/*
 * Imports an Xtream panel stub's playlist and waits for its film and series import to finish. It
 * then checks that MetadataRepository fetches a film's details through the panel credentials and
 * looks series up by name. An unknown name gives null.
 */
package com.brilato.coldplayer.data.metadata

import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamPanelStub

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MetadataRepositoryTest : DataTest() {

    @Test
    fun filmAndSeriesDetailsComeFromTheXtreamPanel() = runBlocking {
        XtreamPanelStub().use { panel ->
            val repo = PlaylistRepository(ctx)
            repo.importPlaylist("${panel.baseUrl}/player_api.php?username=${panel.username}&password=${panel.password}")
            // The import returns before the film and series part is done. waitUntil polls every 20
            // ms for up to ten seconds.
            waitUntil { !repo.isVodSeriesImporting }
            val metadata = MetadataRepository(repo)
            // The language is fixed to "de-DE" for all lookups below.
            metadata.setLanguageResolver { "de-DE" }

            // first() throws if the import stored no such film.
            val film = repo.getChannels(ChannelCategory.MOVIE).first { it.name == "Fast Road (2019)" }
            // The credentials come from the imported panel URL, and the !! fails the test if no
            // details are fetched.
            val meta = metadata.fetchMetadata(film, repo.getXtreamCredentials())!!
            assertEquals("A courier races across the country.", meta.description)
            assertEquals(listOf("Action", "Thriller"), meta.genres)
            assertEquals(listOf("Ada Stone", "Ben Hart"), meta.cast)
            assertEquals("2019", meta.year)
            assertEquals("http://posters.example/fast-road-big.jpg", meta.backdropUrl)
            assertEquals("trailer301", meta.trailerKey)

            // get() looks a title up by name and the series flag.
            val series = metadata.get("Harbour Detectives", isSeries = true)!!
            assertEquals("http://posters.example/harbour.jpg", series.posterUrl)
            assertNull(metadata.get("Unknown Film", isSeries = false))
        }
    }
}
