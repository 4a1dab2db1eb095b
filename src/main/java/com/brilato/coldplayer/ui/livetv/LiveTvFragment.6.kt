package com.brilato.coldplayer.ui.livetv

import android.content.Intent
import android.widget.TextView
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.favorites.FavoritesManagementActivity
import com.brilato.coldplayer.ui.search.SearchActivity
import com.brilato.coldplayer.ui.settings.CategorySettingsDialog
import kotlinx.coroutines.launch

class LiveTvFragment : Fragment() {

    // --- UI ---
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvEpg: RecyclerView
    private lateinit var tvCurrentCat: TextView
    private lateinit var flVideoArea: View

    // --- Adapters ---
    private lateinit var catAdapter: CategoryAdapter
    private lateinit var chAdapter: ChannelAdapter
    private lateinit var epgAdapter: EpgAdapter

    // --- Listeler ---
    private var allChannels: List<Channel> = emptyList()
    // Kategori bazlı cache — skeleton phase'de on-demand doldurulur
    var channelsByCategory: Map<String, List<Channel>> = emptyMap()
    var isSkeletonPhase = false
    private var lastHiddenNames: Set<String> = emptySet()
    private var lastPinnedNames: List<String> = emptyList()
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()
    var playlistUrl: String = ""

    // --- Durum ---
    // selectedChannel: önizlemede oynatılan kanal (startPreview ile başlatılır).
    // previousSelectedChannel: ondan önce seçili olan kanal.
    private var selectedChannel: Channel? = null
    private var previousSelectedChannel: Channel? = null

    var catFocusIdx = 0
    var chFocusIdx = 0
    private var epgFocusIdx = 0

    // Boundary-stop: liste sınırında ilk basışta durur, ikinci basışta diğer uca sarar
    private var catAtBoundary = false
    private var chAtBoundary = false

    // Son tıklanan kanalın ID'si
    private var lastClickedChannelId: Long = -1L

    private var activePanel: Panel = Panel.CATEGORIES

    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    private val iconDelegate = IconBarDelegate(
        onDown    = { openCategorySettings(); activePanel = Panel.CATEGORIES },
        onRecords = { },
        onReminder = { },
        onFavorites = { openFavoritesManagement() }
    )

    // --- Activity Result Launchers ---
    private lateinit var favoritesManagementLauncher: ActivityResultLauncher<Intent>
    private lateinit var searchLauncher: ActivityResultLauncher<Intent>

    private fun openFavoritesManagement() {
        val intent = Intent(requireContext(), FavoritesManagementActivity::class.java)
        intent.putExtra("playlist_url", playlistUrl)
        intent.putExtra("category", "LIVE_TV")
        favoritesManagementLauncher.launch(intent)
    }

    private fun openSearch() {
        val intent = Intent(requireContext(), SearchActivity::class.java)
        // Live TV fragment — yalnizca canli TV sonuclari
        intent.putExtra("search_categories", arrayOf("LIVE_TV"))
        searchLauncher.launch(intent)
    }

    private fun openCategorySettings() {
        // Without a playlist URL the settings dialog is not opened.
        if (playlistUrl.isEmpty()) return
        // Blank group names are left out, and the rest are sorted for the dialog.
        val catNames = channelsByCategory.keys.filter { it.isNotBlank() }.sorted()
        CategorySettingsDialog.show(
            ctx = requireContext(),
            playlistUrl = playlistUrl,
            category = ChannelCategory.LIVE_TV,
            allCategoryNames = catNames,
            currentHidden = lastHiddenNames,
            currentPinned = lastPinnedNames
        ) {
            // Ayarlar degisti — UI'i yenile...
            viewLifecycleOwner.lifecycleScope.launch {
                // Runs in the view lifecycle scope, so the refresh is cancelled when the view is
                // destroyed.
                this@LiveTvFragment.openCategorySettingsCoroutine()
            }
        }
    }

    private fun navigateToChannel(channelNumber: Int, category: String) {
        val ch = allChannels.firstOrNull { it.channelNumber == channelNumber } ?: return
        // Kategoriyi bul — group-title bazli
        val groupTitle = ch.groupTitle ?: ""
        // A channel without a group-title is looked up under an empty name. Nothing happens if no
        // category matches.
        val catIdx = catAdapter.findCategoryIndex(groupTitle)
        if (catIdx >= 0) {
            catFocusIdx = catIdx
            catAdapter.setSelected(catIdx)
            tvCurrentCat.text = catAdapter.getItem(catIdx)?.name ?: ""

            // Grup bazli kanal listesini yeniden goster
            val catItem = catAdapter.getItem(catIdx)
            val favId = catItem?.favListId
            // Favorite categories draw their channels from their list ID, not from the group name.
            val chList = if (favId != null) {
                favoriteChannelsByListId[favId] ?: emptyList()
            } else {
                channelsByCategory[catItem?.name ?: ""] ?: emptyList()
            }
            chAdapter.submitList(chList)
            loadChannelPrograms(chList)

            // Kanali bul ve oynat
            val chIdx = chList.indexOfFirst { it.channelNumber == channelNumber }
            if (chIdx >= 0) {
                chFocusIdx = chIdx
                chAdapter.setSelected(chIdx)
                activePanel = Panel.CHANNELS
                // Satırı listenin altından iki satır yukarıya yerleştir, ardından odakla
                rvChannels.post {
                    val lm = rvChannels.layoutManager as LinearLayoutManager
                    val itemH = rvChannels.getChildAt(0)?.height ?: 80
                    lm.scrollToPositionWithOffset(chIdx, (rvChannels.height - itemH * 2).coerceAtLeast(0))
                    // The view holder only exists after the scroll has been laid out, so focus is
                    // requested one frame later.
                    rvChannels.post {
                        rvChannels.findViewHolderForAdapterPosition(chIdx)?.itemView?.requestFocus()
                    }
                }
                // The old value must be saved before selectedChannel is overwritten.
                previousSelectedChannel = selectedChannel
                selectedChannel = ch
                lastClickedChannelId = ch.id
                startPreview(ch)
                loadEpg(ch)
            }
        }
    }

    // --- Panel navigation ---

    private fun movePanelLeft() {
        val newPanel = when (activePanel) {
            Panel.ICON_BAR    -> Panel.ICON_BAR
            Panel.CATEGORIES  -> Panel.ICON_BAR
            Panel.CHANNELS    -> Panel.CATEGORIES
            Panel.EPG         -> Panel.CHANNELS
        }
        // Moving past an outer panel changes nothing and keeps the video-area flag. Any real move
        // clears it, so entering the EPG prefers the program rows.
        if (newPanel != activePanel) {
            videoAreaFocused = false
            activePanel = newPanel
            focusActivePanel()
        }
    }

    private fun movePanelRight() {
        val newPanel = when (activePanel) {
            Panel.ICON_BAR    -> Panel.CATEGORIES
            Panel.CATEGORIES  -> Panel.CHANNELS
            Panel.CHANNELS    -> Panel.EPG
            Panel.EPG         -> Panel.EPG
        }
        if (newPanel != activePanel) {
            videoAreaFocused = false
            activePanel = newPanel
            focusActivePanel()
        }
    }

    private fun focusActivePanel() {
        if (activePanel != Panel.ICON_BAR) {
            iconDelegate.clearFocus()
        }
        when (activePanel) {
            Panel.ICON_BAR   -> iconDelegate.updateFocus()
            Panel.CATEGORIES -> {
                val catIdx = catFocusIdx.coerceAtLeast(0)
                focusRvItem(rvCategories, catIdx)
                // Kategori panelinde oynayan kanalin EPG'sini goster
                selectedChannel?.let { loadEpg(it) }
            }
            Panel.CHANNELS   -> {
                focusRvItem(rvChannels, chFocusIdx.coerceAtLeast(0))
                // Kanal panelinde EPG goster
                chAdapter.getItem(chFocusIdx)?.let { loadEpg(it, updateOverlay = false) }
            }
            Panel.EPG        -> {
                // Program satiri varsa ona, yoksa (veya video alani odaktaysa) video alanina odaklan
                if (!videoAreaFocused && epgAdapter.itemCount != 0) {
                    focusRvItem(rvEpg, epgFocusIdx)
                } else {
                    videoAreaFocused = true
                    flVideoArea.requestFocus()
                }
            }
        }
    }

    private fun scrollActivePanel(delta: Int, isRepeat: Boolean = false): Boolean {
        when (activePanel) {
            Panel.ICON_BAR   -> iconDelegate.scroll(delta)
            Panel.CATEGORIES -> scrollCategories(delta, isRepeat)
            Panel.CHANNELS   -> scrollChannels(delta, isRepeat)
            Panel.EPG        -> scrollEpg(delta)
        }
        // Scroll her zaman tuketilir
        return true
    }

    private fun scrollCategories(delta: Int, isRepeat: Boolean = false) {
        val count = catAdapter.itemCount
        if (count == 0) return
        var newIdx = catFocusIdx + delta
        // Boundary-stop: the first press past an edge clamps to it and sets the flag; a second
        // non-repeat press wraps. Held keys never wrap. With 5 items and focus on 4, +1 stays on
        // 4, and the next +1 goes to 0.
        if (newIdx !in 0 until count) {
            if (catAtBoundary && !isRepeat) {
                // Wrap: üstten alt / alttan üst
                newIdx = if (newIdx < 0) count - 1 else 0
                catAtBoundary = false
            } else {
                newIdx = newIdx.coerceIn(0, count - 1)
                catAtBoundary = true
            }
        } else {
            catAtBoundary = false
        }
        // A clamped press that lands on the current index changes no focus. Only the flag moves.
        if (newIdx == catFocusIdx) return
        catFocusIdx = newIdx
        focusRvItem(rvCategories, newIdx)
    }

    /** Odaktaki kategorinin kanallarını listeler; oynayan kanal bu gruptaysa onu seçili yapar. */
    fun showChannelsForFocusedCategory(index: Int) {
        chAtBoundary = false
        val item = catAdapter.getItem(index) ?: return
        tvCurrentCat.text = item.name

        val favId = item.favListId
        val chList = when {
            favId != null -> favoriteChannelsByListId[favId] ?: emptyList()
            else -> channelsByCategory[item.name] ?: emptyList()
        }
        // Empty named, non-favorite categories are loaded on demand during the skeleton phase. It
        // returns before submitList, so the adapter keeps whatever it showed before.
        if (chList.isEmpty() && isSkeletonPhase && item.favListId == null && !item.name.isNullOrBlank()) {
            onDemandLoadCategory(item)
            return
        }

        chAdapter.submitList(chList)
        loadChannelPrograms(chList)
        // EPG odak indeksini sıfırla
        epgFocusIdx = 0

        // Kategori degistiginde oynayan kanali bul — eslesme varsa o satir secili olur
        val playing = selectedChannel
        // The playing channel's row is highlighted only when it belongs to this group. Otherwise
        // focus goes back to the first row.
        if (playing != null) {
            val playingPos = chList.indexOfFirst { it.id == playing.id }
            if (playingPos >= 0) {
                chAdapter.setSelected(playingPos)
                chFocusIdx = playingPos
            } else {
                chFocusIdx = 0
            }
        } else {
            chFocusIdx = 0
        }
    }

    private fun scrollChannels(delta: Int, isRepeat: Boolean = false) {
        val count = chAdapter.itemCount
        if (count == 0) return
        var newIdx = chFocusIdx + delta
        // Boundary-stop — sinirda bir kez durur, tekrar basinca diger uca sarar
        if (newIdx !in 0 until count) {
            if (chAtBoundary && !isRepeat) {
                // Wrap: üstten alt / alttan üst
                newIdx = if (newIdx < 0) count - 1 else 0
                chAtBoundary = false
            } else {
                newIdx = newIdx.coerceIn(0, count - 1)
                chAtBoundary = true
            }
        } else {
            chAtBoundary = false
        }
        if (newIdx == chFocusIdx) return
        chFocusIdx = newIdx
        focusRvItem(rvChannels, newIdx)
        // Only the EPG follows the focused row here. The playing channel and its overlay stay as
        // they are.
        chAdapter.getItem(newIdx)?.let { loadEpg(it, false) }
    }

    // EPG panelinde odak video alaninda mi
    private var videoAreaFocused = false

}
