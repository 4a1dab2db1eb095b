package com.brilato.coldplayer.ui.livetv

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import kotlinx.coroutines.launch

class LiveTvFragment : Fragment() {

    private lateinit var rvChannels: RecyclerView
    private lateinit var rvEpg: RecyclerView
    private lateinit var flVideoArea: View
    private lateinit var tvCurrentCat: TextView

    private lateinit var epgAdapter: EpgAdapter


    private var selectedChannel: Channel? = null
    private var allChannels: List<Channel> = emptyList()
    private var channelsByCategory: Map<String, List<Channel>> = emptyMap()
    private lateinit var catAdapter: CategoryAdapter
    private lateinit var chAdapter: ChannelAdapter

    private var previousSelectedChannel: Channel? = null
    private var lastClickedChannelId: Long = -1L
    private var returningFromFullscreen: Boolean = false
    private var playlistUrl: String = ""

    // Favoriler — bulk yüklenir
    private var allFavoriteLists: List<FavoriteList> = emptyList()
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()
    private var favoriteNumbers: Set<Int> = emptySet()

    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    // Panel odağının kendi index'lerini takip et
    private var activePanel: Panel = Panel.CATEGORIES
    private var catFocusIdx: Int = 0
    private var chFocusIdx: Int = 0

    private var videoAreaFocused: Boolean = false
    /**
     * Returns false only when the EPG list is empty and the video area is not focused, so the key
     * can go to another handler. Every other case consumes the key.
     */
    private fun scrollEpg(delta: Int): Boolean {
        if (videoAreaFocused) {
            return if (delta > 0) {
                // With no EPG rows, focus stays on the video area and the key is still consumed.
                if (epgAdapter.itemCount == 0) return true
                videoAreaFocused = false
                epgFocusIdx = 0
                focusRvItem(rvEpg, 0)
                true
            } else true
        }
        val count = epgAdapter.itemCount
        if (count == 0) return false
        val next = epgFocusIdx + delta
        return when {
            // Moving up past the first EPG row hands focus to the video area. Moving past the last
            // row does nothing, so there is no wrap-around.
            next < 0 -> {
                videoAreaFocused = true
                flVideoArea.requestFocus()
                true
            }
            next >= count -> true
            else -> {
                epgFocusIdx = next
                focusRvItem(rvEpg, next)
                true
            }
        }
    }

    // EPG focus index
    private var epgFocusIdx: Int = 0

    private fun focusRvItem(rv: RecyclerView, index: Int) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        // The item is placed one third of the way down the list. Focus is requested in a post
        // because the view holder only exists after the scroll has been laid out.
        lm.scrollToPositionWithOffset(index, rv.height / 3)
        rv.post {
            val vh = rv.findViewHolderForAdapterPosition(index)
            vh?.itemView?.requestFocus()
        }
    }

    private fun restoreFromFullscreen(
        channelId: Long, groupTitle: String,
        favListId: Int = -1
    ) {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            allChannels = app.playlistRepository
                .getChannels(ChannelCategory.LIVE_TV)

            // Channels with a null or blank groupTitle belong to no category.
            channelsByCategory = allChannels
                .filter { !it.groupTitle.isNullOrBlank() }
                .groupBy { it.groupTitle!! }

            if (playlistUrl.isNotEmpty()) {
                allFavoriteLists = app.favoritesRepository
                    .getLists(playlistUrl, ChannelCategory.LIVE_TV)
                buildFavoriteChannelsMap(app)
                chAdapter.updateFavorites(favoriteNumbers)
                rebuildCategories()
            }

            // Kategoriyi bul — favori listesi ya da normal kategori
            val catIdx: Int
            // A favListId of -1 means a normal category is being restored. Normal names match
            // case-insensitively and skip favorite-list entries.
            if (favListId != -1) {
                catIdx = (0 until catAdapter.itemCount).firstOrNull { i ->
                    catAdapter.getItem(i)?.favListId == favListId
                } ?: -1
            } else {
                catIdx = (0 until catAdapter.itemCount).firstOrNull { i ->
                    val item = catAdapter.getItem(i)
                    item?.favListId == null &&
                            item?.name.equals(groupTitle, ignoreCase = true)
                } ?: -1
            }

            // If the category is not found, the click memory is cleared and nothing is selected or
            // previewed.
            if (catIdx < 0) {
                lastClickedChannelId = -1L
                return@launch
            }

            catAdapter.setSelected(catIdx)
            catFocusIdx = catIdx
            val catItem = catAdapter.getItem(catIdx)
            tvCurrentCat.text = catItem?.name ?: ""

            // Kanalları yükle — favori ya da normal
            val groupChannels = if (catItem?.favListId != null) {
                favoriteChannelsByListId[catItem.favListId] ?: emptyList()
            } else {
                channelsByCategory[catItem?.name ?: ""] ?: emptyList()
            }
            chAdapter.submitList(groupChannels)
            loadChannelPrograms(groupChannels)

            val chIdx = groupChannels.indexOfFirst { it.id == channelId }
            if (chIdx >= 0) {
                chAdapter.setSelected(chIdx)
                chFocusIdx = chIdx
                activePanel = Panel.CHANNELS
                rvChannels.post {
                    val lm = rvChannels.layoutManager as LinearLayoutManager
                    // The offset sets the row near the bottom, with one row of space below it. For
                    // example, a height of 800 and an item of 80 gives an offset of 640. If no
                    // child is laid out yet, 80 is assumed.
                    val itemH = rvChannels.getChildAt(0)?.height ?: 80
                    lm.scrollToPositionWithOffset(
                        chIdx, (rvChannels.height - itemH * 2).coerceAtLeast(0)
                    )
                    // This second post waits until the scroll above has been laid out before
                    // focusing the row.
                    rvChannels.post {
                        rvChannels.findViewHolderForAdapterPosition(chIdx)
                            ?.itemView?.requestFocus()
                    }
                }
            }

            // The channel is looked up in allChannels, not groupChannels, so the preview still
            // starts when the channel is missing from the restored list.
            val channel = allChannels.firstOrNull { it.id == channelId }
            if (channel != null) {
                previousSelectedChannel = selectedChannel
                selectedChannel = channel
                lastClickedChannelId = channel.id

                try {
                    returningFromFullscreen = false
                    startPreview(channel)
                    loadEpg(channel)
                } finally {
                    // exception fırlatılsa bile reset çalışır
                    returningFromFullscreen = false
                }
            } else {
                returningFromFullscreen = false
            }
        }
    }
}
