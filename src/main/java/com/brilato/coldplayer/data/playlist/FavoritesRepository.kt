/*
 * Keeps user-defined favourite channel lists, each tied to a playlist URL and a channel category,
 * plus the channel numbers stored in each list. Every public call switches to Dispatchers.IO and
 * hands the work to one of two DAOs, both built over the shared AppDatabase instance. Reading the
 * lists first ensures a default list exists, so a new playlist/category pair starts with one list.
 * Creating a list derives its position and name from the lists already there. Membership, ordering
 * and removal calls pass straight through to the item DAO.
 */
package com.brilato.coldplayer.data.playlist

import android.content.Context
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.dao.FavoriteItemsDao
import com.brilato.coldplayer.data.db.dao.FavoriteListsDao
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository für benutzerdefinierte Favoriten-Listen.
 * Delegiert an [FavoriteListsDao] und [FavoriteItemsDao].
 */
class FavoritesRepository(context: Context) {

    /**
     * Only the application context is kept, and it is what every DAO access hands to
     * AppDatabase.getInstance.
     */
    private val appContext: Context = context.applicationContext

    /**
     * A fresh DAO wrapper is built on each access rather than held in a field, so every call goes
     * through AppDatabase.getInstance again.
     */
    private val listsDao: FavoriteListsDao
        get() = FavoriteListsDao(AppDatabase.getInstance(appContext))

    private val itemsDao: FavoriteItemsDao
        get() = FavoriteItemsDao(AppDatabase.getInstance(appContext))

    // ═══════════════════════════════════════════════════════════
    //  LISTEN (CRUD)
    // ═══════════════════════════════════════════════════════════

    suspend fun getLists(playlistUrl: String, category: ChannelCategory): List<FavoriteList> =
        withContext(Dispatchers.IO) {
            // Erstellt automatisch 1 Default-Liste falls keine existiert
            ensureDefaultList(playlistUrl, category)
            // This read runs after ensureDefaultList, so a default list inserted just now appears
            // in the result.
            listsDao.getAll(playlistUrl, category)
        }

    /**
     * When lists exist, nothing is written and the first list returned by getAll is handed back.
     * Otherwise "Favoriten 1" is inserted at sortOrder 0.
     */
    suspend fun ensureDefaultList(playlistUrl: String, category: ChannelCategory): FavoriteList =
        withContext(Dispatchers.IO) {
            // Prüft ob bereits Listen existieren — wenn nicht, erstellt "Favoriten 1"
            val existing = listsDao.getAll(playlistUrl, category)
            if (existing.isNotEmpty()) {
                existing.first()
            } else {
                val id = listsDao.insert(playlistUrl, category, "Favoriten 1", 0)
                // The sortOrder argument is omitted here, so the FavoriteList default applies to
                // the returned object.
                FavoriteList(
                    id = id, playlistUrl = playlistUrl,
                    name = "Favoriten 1", category = category
                )
            }
        }

    suspend fun createList(playlistUrl: String, category: ChannelCategory): FavoriteList =
        withContext(Dispatchers.IO) {
            // The new list's sort position follows the highest existing one, and its name takes the
            // first unused number counting up from the list count plus one. With 2
            // lists it becomes "Favoriten 3" at sortOrder 2, after the existing positions 0 and 1.
            val existing = listsDao.getAll(playlistUrl, category)
            // Gaps are not filled. With sortOrders 0 and 5 the new list gets 6, and with no lists
            // at all, -1 + 1 gives 0.
            val sortOrder = (existing.maxOfOrNull { it.sortOrder } ?: -1) + 1
            var number = existing.size + 1
            // The loop skips taken names. With "Favoriten 1" and "Favoriten 3", the search starts
            // at 3, finds it taken and settles on "Favoriten 4".
            while (existing.any { it.name == "Favoriten $number" }) number++
            val name = "Favoriten $number"
            val id = listsDao.insert(playlistUrl, category, name, sortOrder)
            FavoriteList(
                id = id, playlistUrl = playlistUrl,
                name = name, category = category, sortOrder = sortOrder
            )
        }

    suspend fun renameList(id: Int, newName: String): Unit = withContext(Dispatchers.IO) {
        listsDao.rename(id, newName)
    }

    suspend fun deleteList(id: Int): Unit = withContext(Dispatchers.IO) { listsDao.delete(id) }

    // ═══════════════════════════════════════════════════════════
    //  SENDER ↔ LISTE
    // ═══════════════════════════════════════════════════════════

    suspend fun addToList(listId: Int, channelNumber: Int): Unit = withContext(Dispatchers.IO) {
        itemsDao.add(listId, channelNumber)
    }

    suspend fun removeFromList(listId: Int, channelNumber: Int): Unit = withContext(Dispatchers.IO) {
        itemsDao.remove(listId, channelNumber)
    }

    suspend fun getChannelNumbers(listId: Int): List<Int> = withContext(Dispatchers.IO) {
        itemsDao.getChannelNumbers(listId)
    }

    /** Alle Listen mit ihren Kanalnummern auf einmal laden. */
    suspend fun getAllChannelNumbersByList(playlistUrl: String, category: ChannelCategory): Map<Int, List<Int>> =
        withContext(Dispatchers.IO) {
            // Unlike getChannelNumbers, this loads every list of the playlist and category in one
            // DAO call.
            itemsDao.getAllChannelNumbersByList(playlistUrl, category)
        }

    /** Alle Sender die in irgendeiner Liste sind. */
    suspend fun getAllFavoriteNumbers(playlistUrl: String, category: ChannelCategory): Set<Int> =
        withContext(Dispatchers.IO) {
            itemsDao.getAllFavoriteNumbers(playlistUrl, category)
        }

    suspend fun getListIdsForChannel(playlistUrl: String, category: ChannelCategory, channelNumber: Int): Set<Int> =
        withContext(Dispatchers.IO) {
            itemsDao.getListIdsForChannel(playlistUrl, category, channelNumber)
        }

    // ═══════════════════════════════════════════════════════════
    //  SORTIERUNG
    // ═══════════════════════════════════════════════════════════

    suspend fun moveChannelUp(listId: Int, channelNumber: Int): Unit =
        withContext(Dispatchers.IO) { itemsDao.moveUp(listId, channelNumber) }

    /**
     * Like moveChannelUp, this shifts one channel by a single position within the given list only.
     */
    suspend fun moveChannelDown(listId: Int, channelNumber: Int): Unit =
        withContext(Dispatchers.IO) { itemsDao.moveDown(listId, channelNumber) }

    /**
     * The given channel order replaces the list's whole ordering in one DAO call.
     */
    suspend fun reorderAll(listId: Int, channelNumbers: List<Int>): Unit =
        withContext(Dispatchers.IO) { itemsDao.reorderAll(listId, channelNumbers) }

    /**
     * This call is scoped by playlist URL alone, with no category, unlike the read methods above.
     */
    suspend fun removeChannelFromAllLists(playlistUrl: String, channelNumber: Int): Unit =
        withContext(Dispatchers.IO) { itemsDao.removeFromAllLists(playlistUrl, channelNumber) }
}
