/*
 * Checks WatchProgressRepository as a store keyed by playlist URL, channel number and an optional
 * episode key, using the DataTest context. Saves, reads and deletes are called in sequence on one
 * instance.
 */
package com.brilato.coldplayer.data.vod

import com.brilato.coldplayer.data.DataTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchProgressRepositoryTest : DataTest() {

    @Test
    fun savesReadsAndResetsATitleWithItsEpisodes() = runBlocking {
        val progress = WatchProgressRepository(ctx)
        val url = "http://lists.example/a.m3u"
        progress.save(url, 301, 60_000, 5_400_000)
        // A second save for the same key replaces the first, so 90 000 ms wins over 60 000.
        progress.save(url, 301, 90_000, 5_400_000)
        progress.save(url, 401, 600_000, 2_400_000)
        progress.save(url, 401, 120_000, 2_400_000, "S1E1")
        progress.save(url, 401, 2_400_000, 2_400_000, "S1E2")
        assertEquals(90_000L, progress.get(url, 301)!!.positionMs)
        // fraction is position over duration: 120 000 / 2 400 000 = 0.05.
        assertEquals(0.05f, progress.get(url, 401, "S1E1")!!.fraction, 0.001f)
        // Channel 999 has nothing saved and is left out of the result.
        assertEquals(setOf(301, 401), progress.getForChannels(url, listOf(301, 401, 999)).map { it.channelNumber }.toSet())

        // Resetting the series removes its own entry and every episode's.
        progress.delete(url, 401)
        progress.deleteEpisodes(url, 401)
        assertNull(progress.get(url, 401))
        assertEquals(emptyList<Any>(), progress.getEpisodes(url, 401))
        // The reset of 401 leaves channel 301 untouched.
        assertEquals(90_000L, progress.get(url, 301)!!.positionMs)
    }
}
