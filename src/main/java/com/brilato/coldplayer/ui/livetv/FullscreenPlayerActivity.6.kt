package com.brilato.coldplayer.ui.livetv

import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    // ── State machine ─────────────────────────────────────────────────────────

    internal enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }

    // ── Data ──────────────────────────────────────────────────────────────────

    internal var currentChannel: Channel? = null
    private var currentGroupIndex: Int = 0
    internal var currentNavGroupIndex: Int = 0   // index into allNavGroups
    private var previousChannel: Channel? = null
    internal var allChannels: List<Channel> = emptyList()
    private var allGroups: List<String> = emptyList()
    private var favListId: Int = -1
    private var favListChannels: List<Channel> = emptyList()
    private var favGroupDisplayName: String = ""

    // Unified nav groups: favorite lists (prefixed with ★) followed by regular groups
    internal var allNavGroups: List<NavGroup> = emptyList()
    // All favorite lists and their channels for NavGroup switching
    internal var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()

    // ── Data loading ──────────────────────────────────────────────────────────

    private fun loadData() {
        val channelId = intent.getLongExtra("extra_channel_id", -1L)
        val groupTitle = intent.getStringExtra("extra_group_title") ?: ""
        favListId = intent.getIntExtra("extra_fav_list_id", -1)

        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            allChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
            // Null and blank group titles are left out of navigation.
            allGroups = allChannels.mapNotNull { it.groupTitle }.distinct().filter { it.isNotBlank() }

            // Load favorite lists, making sure the default list exists first
            var favLists = emptyList<FavoriteList>()
            // Without a playlist URL no favorite lists load, so nav groups hold only regular
            // groups.
            val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
            if (playlistUrl.isNotEmpty()) {
                app.favoritesRepository.ensureDefaultList(playlistUrl, ChannelCategory.LIVE_TV)
                favLists = app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            }

            // associateBy keeps the last channel for a repeated channelNumber, so favorites
            // resolve to that one.
            val channelByNum = allChannels.associateBy { it.channelNumber }
            // Pre-load channel data for each favorite list
            favListChannelsMap = buildMap {
                favLists.forEach { list ->
                    val nums = app.favoritesRepository.getChannelNumbers(list.id)
                    // Favorite numbers with no matching live channel are dropped, so a list can be
                    // shorter than what is stored.
                    put(list.id, nums.mapNotNull { channelByNum[it] })
                }
            }

            // Build unified NavGroups: favorite lists first, then regular groups
            allNavGroups = favLists.map { list -> NavGroup("★ ${list.name}", list.id) } +
                    allGroups.map { NavGroup(it) }

            if (favListId != -1) {
                favListChannels = favListChannelsMap[favListId] ?: emptyList()
                favGroupDisplayName = groupTitle
                // If the favorite list is not among the loaded lists, this falls back to index 0,
                // the first nav group.
                currentNavGroupIndex = allNavGroups.indexOfFirst { it.favListId == favListId }
                    .coerceAtLeast(0)
                val ch = allChannels.firstOrNull { it.id == channelId }
                // In favorites mode the regular group index follows the starting channel's own
                // group, not the favorite list's title.
                currentGroupIndex = allGroups.indexOfFirst {
                    it.equals(ch?.groupTitle ?: "", ignoreCase = true)
                }.coerceAtLeast(0)
            } else {
                currentGroupIndex = allGroups.indexOfFirst {
                    it.equals(groupTitle, ignoreCase = true)
                }.coerceAtLeast(0)
                // Restricting to regular groups keeps a favorite list from matching groupTitle.
                currentNavGroupIndex = allNavGroups.indexOfFirst {
                    it.favListId == -1 &&
                    it.displayName.equals(groupTitle, ignoreCase = true)
                }.coerceAtLeast(0)
            }

            // An unknown or missing channel id starts on the first live channel. With no channels
            // nothing plays and the overlay stays unchanged.
            currentChannel = allChannels.find { it.id == channelId } ?: allChannels.firstOrNull()

            val prevChId = intent.getLongExtra("extra_prev_channel_id", -1L)
            if (prevChId != -1L) {
                previousChannel = allChannels.find { it.id == prevChId }
            }

            currentChannel?.let { ch ->
                playChannel(ch)
                updateChannelList(ch)
                updateOverlayForChannel(ch)
                transitionTo(FsState.OVERLAY_INFO)
            }
        }
    }

}
