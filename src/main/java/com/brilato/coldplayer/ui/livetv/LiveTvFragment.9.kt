package com.brilato.coldplayer.ui.livetv

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.data.prefs.SettingsPrefs

class LiveTvFragment : Fragment() {

    companion object {}

    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    private var playlistUrl = ""
    private var channelsByCategory  = mapOf<String, List<Channel>>()
    private var allFavoriteLists = listOf<FavoriteList>()
    private var favoriteChannelsByListId = mapOf<Int, List<Channel>>()

    private var selectedChannel: Channel? = null
    private var previousSelectedChannel: Channel? = null
    private var activePanel = Panel.CATEGORIES

    private var catFocusIdx = 0
    private var chFocusIdx  = 0

    private lateinit var tvCurrentCat: TextView
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView

    private lateinit var catAdapter: CategoryAdapter
    private lateinit var chAdapter:  ChannelAdapter

    // ── Data ──────────────────────────────────────────────────────

    private var lastHiddenNames: Set<String> = emptySet()
    private var lastPinnedNames: List<String> = emptyList()

    private suspend fun rebuildCategories() {
        val ctx      = requireContext()
        val app      = requireActivity().application as ColdPlayerApp
        val sortMode = SettingsPrefs.getSortMode(ctx, playlistUrl, ChannelCategory.LIVE_TV)
        val hidden   = app.categorySettingsRepository.getHiddenNames(playlistUrl, ChannelCategory.LIVE_TV)
        val pinned   = app.categorySettingsRepository.getPinnedNamesOrdered(playlistUrl, ChannelCategory.LIVE_TV)

        lastHiddenNames = hidden
        lastPinnedNames = pinned

        // 1. Favori listeleri — en üstte her zaman
        val favItems = allFavoriteLists.map { list ->
            CategoryAdapter.Item("★ ${list.name}",
                favoriteChannelsByListId[list.id]?.size ?: 0, list.id)
        }

        // 2. Gizli olmayan tüm gruplar
        val allNames = channelsByCategory.keys
            .filter { it.isNotBlank() }
            .filter { it !in hidden }

        // 3. Pinned gruplar
        val pinnedItems = pinned
            .filter { it in allNames }
            .map { name ->
                CategoryAdapter.Item(
                    name,
                    channelsByCategory[name]?.size ?: 0,
                    isPinned = true
                )
            }

        // 4. Pinned olmayan normal gruplar — SortMode'a göre sırala
        val pinnedSet = pinned.toSet()
        // Pinned names are left out here, so each group appears once. A pinned name that is
        // hidden, blank or absent appears nowhere.
        val remaining = allNames.filter { it !in pinnedSet }
        val sortedRemaining = when (sortMode) {
            // Sorting ignores case, so "abc" and "ABC" sort together.
            SettingsPrefs.SortMode.A_Z        -> remaining.sortedBy { it.lowercase() }
            SettingsPrefs.SortMode.Z_A        -> remaining.sortedByDescending { it.lowercase() }
            // These modes keep the key order of channelsByCategory.
            SettingsPrefs.SortMode.STANDARD,
            SettingsPrefs.SortMode.BY_RATING  -> remaining  // ham sıra
        }
        val items = sortedRemaining.map { name ->
            CategoryAdapter.Item(name, channelsByCategory[name]?.size ?: 0)
        }

        // Sıra: Favoriler → Sabitlenenler → Diğerleri (SortMode'a göre)
        catAdapter.submitList(favItems + pinnedItems + items)
        // Clamps focus to the new list size, so 5 items with focus 7 gives 4. On an empty list the
        // upper bound would be -1, so it is raised to 0 and focus becomes 0.
        catFocusIdx = catFocusIdx.coerceIn(0, (catAdapter.itemCount - 1).coerceAtLeast(0))
    }

    // ── Selection ─────────────────────────────────────────────────

    private fun selectCategoryAndChannel(groupTitle: String, channel: Channel, favListId: Int = -1) {
        // With a favorite list id: that list, else the group by name, else 0.
        // Without: the group by name, else the first non-favorite item, else 0.
        val items = (0 until catAdapter.itemCount).map { catAdapter.getItem(it) }
        val idxByFavList = items.indexOfFirst { it?.favListId == favListId }
        // Only non-favorite items match, compared without case, so a favorite list never wins a
        // name match.
        val idxByName = items.indexOfFirst { it?.favListId == null && it?.name.equals(groupTitle, ignoreCase = true) }
        val firstNormal = items.indexOfFirst { it?.favListId == null }
        val catIdx = when {
            favListId != -1 -> when {
                idxByFavList >= 0 -> idxByFavList
                idxByName >= 0 -> idxByName
                else -> 0
            }
            else -> when {
                idxByName >= 0 -> idxByName
                firstNormal >= 0 -> firstNormal
                else -> 0
            }
        }

        catAdapter.setSelected(catIdx)
        catFocusIdx = catIdx

        // With an empty adapter, catIdx is 0 and the item may be null, leaving the title empty.
        val catItem = catAdapter.getItem(catIdx)
        tvCurrentCat.text = catItem?.name ?: ""

        // A favorite item takes its channels from the favorite map, or an empty list if that id is
        // missing. Any other item is looked up by group name.
        val grpItems = catItem?.favListId?.let { favoriteChannelsByListId[it] ?: emptyList() }
            ?: channelsByCategory[catItem?.name ?: ""] ?: emptyList()
        chAdapter.submitList(grpItems)
        loadChannelPrograms(grpItems)

        // When the channel is not in the shown group, focus falls back to 0 and the adapter's
        // channel selection is left as it was.
        val chIdx = grpItems.indexOfFirst { it.id == channel.id }
        if (chIdx >= 0) { chAdapter.setSelected(chIdx); chFocusIdx = chIdx }
        else            { chFocusIdx = 0 }

        // Must be saved before selectedChannel is overwritten.
        previousSelectedChannel = selectedChannel
        selectedChannel = channel
        activePanel     = Panel.CHANNELS

        // Kategori listesinde seçili olanı ekranda göster
        (rvCategories.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(catIdx, rvCategories.height / 3)

        // RecyclerView viewHolder oluşturana kadar bir sonraki frame'i bekle
        rvChannels.post { focusRvItem(rvChannels, chFocusIdx) }
    }

}
