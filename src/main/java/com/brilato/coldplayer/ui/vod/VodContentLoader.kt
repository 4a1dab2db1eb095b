/*
 * Loads the VOD channels of one category and turns them into ordered carousel rows. load gathers
 * channels, watch progress, hidden group names, favorite lists and the newly-added and top-rated
 * filters into one LoadedContent snapshot. buildRows then maps that snapshot to VodRowAdapter.Row
 * entries without touching any repository, using the Context only for row titles. load is a
 * suspend function and must produce the snapshot first; an empty channel list gives isEmpty =
 * true, and buildRows then returns no rows.
 */
package com.brilato.coldplayer.ui.vod

import android.content.Context
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.getNewlyAdded
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs

/**
 * VOD içeriğini yükleyen ve satır listesini üreten yardımcı.
 */
object VodContentLoader {

    /** Tüm filtrelenmiş VOD içeriği + kategori ayarlarıyla hesaplanmış çekirdek veri. */
    data class LoadedContent(
        val allChannels: List<Channel>,
        val channelsByGroup: LinkedHashMap<String, List<Channel>>,
        val progressMap: Map<Int, WatchProgressDao.Progress>,
        val recentlyWatched: List<Channel>,
        val newlyAdded: List<Channel>,
        val topRated: List<Channel>,
        val favoriteChannelsByListId: Map<Int, List<Channel>>,
        val favoriteNumbers: Set<Int>,
        val visibleGroupNames: List<String>,
        val playlistUrl: String,
        val isEmpty: Boolean,
    )

    /**
     * Builds the snapshot; recently watched, newly added, top rated and favorites all drop
     * channels whose group title is among the category's hidden names.
     */
    suspend fun load(context: Context, app: ColdPlayerApp, category: ChannelCategory): LoadedContent {
        val allChannels = app.playlistRepository.getChannels(category)
        if (allChannels.isEmpty()) {
            // With no channels every collection is empty, but playlistUrl is still read so the
            // caller gets it.
            return LoadedContent(
                emptyList(), linkedMapOf(), emptyMap(), emptyList(), emptyList(), emptyList(),
                emptyMap(), emptySet(), emptyList(),
                app.playlistRepository.getPlaylistUrl().orEmpty(), isEmpty = true,
            )
        }
        /**
         * Channels with a null or blank group title stay in allChannels but get no group row; the
         * filter before groupBy is what lets the !! hold.
         */
        val channelsByGroup = allChannels.filter { !it.groupTitle.isNullOrBlank() }.groupBy { it.groupTitle!! }
        val groupTitlesInPlaylistOrder = allChannels.mapNotNull { it.groupTitle }
            .filter { it.isNotBlank() }.distinct()
        /**
         * Orders groups by first appearance in the playlist: channels in groups B, A, B give keys
         * B then A, and B keeps both its channels in their original order.
         */
        val channelsByGroupOrdered = linkedMapOf<String, List<Channel>>().apply {
            groupTitlesInPlaylistOrder.forEach { put(it, channelsByGroup[it].orEmpty()) }
        }
        val playlistUrl = app.playlistRepository.getPlaylistUrl().orEmpty()
        /**
         * Progress is looked up per channel number under the current playlist URL, which may be
         * empty.
         */
        val progressList = app.watchProgressRepository
            .getForChannels(playlistUrl, allChannels.map { it.channelNumber })
        val channelByNumber = allChannels.associateBy { it.channelNumber }
        val progressMap = progressList.associateBy { it.channelNumber }
        val hiddenNames = app.categorySettingsRepository.getHiddenNames(playlistUrl, category)
        /**
         * Keeps the order the progress repository returns; progress entries whose channel number
         * is not in this category are dropped, and distinctBy keeps only the first entry per
         * channel.
         */
        val recentlyWatched = progressList
            .mapNotNull { channelByNumber[it.channelNumber] }
            .filter { it.groupTitle !in hiddenNames }
            .distinctBy { it.channelNumber }
        val newlyAddedFilter = SettingsPrefs.getNewlyAddedFilter(context, playlistUrl, category)
        /**
         * An empty filter set means no group restriction; otherwise only channels whose group is
         * in the set remain. Top rated below follows the same rule.
         */
        val newlyAdded = app.playlistRepository.getNewlyAdded(playlistUrl, category)
            .filter { it.groupTitle !in hiddenNames }
            .filter { newlyAddedFilter.isEmpty() || it.groupTitle in newlyAddedFilter }
        val topRatedFilter = SettingsPrefs.getTopRatedFilter(context, playlistUrl, category)
        val topRated = app.playlistRepository.getTopRated(playlistUrl, category)
            .filter { it.groupTitle !in hiddenNames }
            .filter { topRatedFilter.isEmpty() || it.groupTitle in topRatedFilter }
        // Favoriler: her liste kendi satırı.
        val (favoriteChannelsByListId, favoriteNumbers) = if (playlistUrl.isEmpty()) {
            // Without a playlist URL no favorite lists are looked up, so no favorite rows appear.
            emptyMap<Int, List<Channel>>() to emptySet<Int>()
        } else {
            val lists = app.favoritesRepository.getLists(playlistUrl, category)
            val channelNumbersByList = app.favoritesRepository.getAllChannelNumbersByList(playlistUrl, category)
            // Each favorite list maps to its channels in stored order; numbers missing from this
            // category or in hidden groups are dropped, and a list left empty keeps its key.
            val map = lists.associate { list ->
                val chans = channelNumbersByList[list.id].orEmpty().mapNotNull { channelByNumber[it] }
                    // yalnızca bu kategoriye ait ve gizli olmayan gruplardaki kanallar
                    .filter { it.category == category && it.groupTitle !in hiddenNames }
                list.id to chans
            }
            // favoriteNumbers is the union over all lists, so a channel in two lists counts once.
            map to map.values.flatten().map { it.channelNumber }.toSet()
        }
        val hidden = app.categorySettingsRepository.getHiddenNames(playlistUrl, category)
        /**
         * Visible groups keep playlist order with the hidden names removed.
         */
        val visibleGroupNames = groupTitlesInPlaylistOrder.filterNot { it in hidden }
        return LoadedContent(
            allChannels, channelsByGroupOrdered, progressMap, recentlyWatched, newlyAdded, topRated,
            favoriteChannelsByListId, favoriteNumbers, visibleGroupNames, playlistUrl, isEmpty = false,
        )
    }

    /**
     * Rows come out in fixed order: recently watched, newly added, top rated, one row per
     * non-empty favorite list in map order, then one per visible group. Empty sections add no row,
     * and each item carries its channel's progress, or null when there is none.
     */
    fun buildRows(context: Context, loaded: LoadedContent): List<VodRowAdapter.Row> {
        if (loaded.isEmpty) return emptyList()
        val rows = mutableListOf<VodRowAdapter.Row>()
        if (loaded.recentlyWatched.isNotEmpty()) {
            rows += VodRowAdapter.Row(
                context.getString(R.string.vod_recently_watched), VodRowAdapter.RowKind.RECENTLY_WATCHED,
                loaded.recentlyWatched.map { VodCoverRowAdapter.Item(it, loaded.progressMap[it.channelNumber]) },
            )
        }
        if (loaded.newlyAdded.isNotEmpty()) {
            rows += VodRowAdapter.Row(
                context.getString(R.string.vod_newly_added), VodRowAdapter.RowKind.NEWLY_ADDED,
                loaded.newlyAdded.map { VodCoverRowAdapter.Item(it, loaded.progressMap[it.channelNumber]) },
            )
        }
        if (loaded.topRated.isNotEmpty()) {
            rows += VodRowAdapter.Row(
                context.getString(R.string.vod_top_rated), VodRowAdapter.RowKind.TOP_RATED,
                loaded.topRated.map { VodCoverRowAdapter.Item(it, loaded.progressMap[it.channelNumber]) },
            )
        }
        // Favoriler — her liste kendi satırı.
        loaded.favoriteChannelsByListId.forEach { (_, chans) ->
            if (chans.isNotEmpty()) {
                // Every favorite row uses the same title string, so lists differ only by their
                // channels.
                rows += VodRowAdapter.Row(
                    context.getString(R.string.vod_row_favorites), VodRowAdapter.RowKind.FAVORITES,
                    chans.map { VodCoverRowAdapter.Item(it, loaded.progressMap[it.channelNumber]) },
                )
            }
        }
        loaded.visibleGroupNames.forEach { groupTitle ->
            val chans = loaded.channelsByGroup[groupTitle].orEmpty()
            // A visible group with no channels adds no row.
            if (chans.isEmpty()) return@forEach
            rows += VodRowAdapter.Row(
                groupTitle, VodRowAdapter.RowKind.GROUP,
                chans.map { VodCoverRowAdapter.Item(it, loaded.progressMap[it.channelNumber]) },
            )
        }
        return rows
    }
}
