/*
 * Checks that CategorySettingsRepository stores hidden and pinned category names per playlist URL
 * and category. Unhiding a name removes it, and pins come back in the order they were set.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CategorySettingsRepositoryTest : DataTest() {

    @Test
    fun hidesAndPinsCategoriesInOrder() = runBlocking {
        val settings = CategorySettingsRepository(ctx)
        val url = "http://lists.example/a.m3u"
        val live = ChannelCategory.LIVE_TV
        settings.setHidden(url, live, "Sport", true)
        settings.setHidden(url, live, "Kids", true)
        // Kids is hidden and then unhidden, so only Sport is left.
        settings.setHidden(url, live, "Kids", false)
        assertEquals(setOf("Sport"), settings.getHiddenNames(url, live))
        // The hidden names are per category: the same URL's movies have none.
        assertEquals(emptySet<String>(), settings.getHiddenNames(url, ChannelCategory.MOVIE))

        settings.setPinned(url, live, "News")
        settings.setPinned(url, live, "Music")
        settings.setPinned(url, live, "Docs")
        // Pins are returned in the order of the setPinned calls.
        assertEquals(listOf("News", "Music", "Docs"), settings.getPinnedNamesOrdered(url, live))
        // Pinning again moves a category to the end.
        settings.unsetPinned(url, live, "News")
        settings.setPinned(url, live, "News")
        assertEquals(listOf("Music", "Docs", "News"), settings.getPinnedNamesOrdered(url, live))
    }
}
