/*
 * Checks FavoritesRepository lists per playlist and category. A default list is created once,
 * later lists are numbered on, a list's channel order changes by moving, reordering and removing,
 * and lists can be deleted.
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
class FavoritesRepositoryTest : DataTest() {

    @Test
    fun listsPerPlaylistAndCategoryWithOrderedChannels() = runBlocking {
        val fav = FavoritesRepository(ctx)
        val url = "http://lists.example/a.m3u"
        // Called twice below, ensureDefaultList must return the same list both times.
        val default = fav.ensureDefaultList(url, ChannelCategory.LIVE_TV)
        assertEquals("Favoriten 1", default.name)
        assertEquals(default.id, fav.ensureDefaultList(url, ChannelCategory.LIVE_TV).id)

        val sport = fav.createList(url, ChannelCategory.LIVE_TV)
        // A new list is named after the count, following the default "Favoriten 1".
        assertEquals("Favoriten 2", sport.name)
        fav.renameList(sport.id, "Sport")
        listOf(5, 7, 9).forEach { fav.addToList(sport.id, it) }
        // Moving 9 up swaps it with 7: [5, 7, 9] becomes [5, 9, 7].
        fav.moveChannelUp(sport.id, 9)
        assertEquals(listOf(5, 9, 7), fav.getChannelNumbers(sport.id))
        // Moving 5 down swaps it with 9: [5, 9, 7] becomes [9, 5, 7].
        fav.moveChannelDown(sport.id, 5)
        assertEquals(listOf(9, 5, 7), fav.getChannelNumbers(sport.id))
        // reorderAll replaces the whole order with [7, 9, 5], and removing 9 leaves [7, 5].
        fav.reorderAll(sport.id, listOf(7, 9, 5))
        fav.removeFromList(sport.id, 9)
        assertEquals(listOf(7, 5), fav.getChannelNumbers(sport.id))
        // Channel 7 is only in the Sport list.
        assertEquals(setOf(sport.id), fav.getListIdsForChannel(url, ChannelCategory.LIVE_TV, 7))

        fav.deleteList(default.id)
        assertEquals(listOf("Sport"), fav.getLists(url, ChannelCategory.LIVE_TV).map { it.name })
        assertEquals(mapOf(sport.id to listOf(7, 5)), fav.getAllChannelNumbersByList(url, ChannelCategory.LIVE_TV))
        // Another category starts with its own default list.
        assertEquals(listOf("Favoriten 1"), fav.getLists(url, ChannelCategory.MOVIE).map { it.name })
    }
}
