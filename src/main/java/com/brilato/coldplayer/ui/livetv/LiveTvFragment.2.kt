package com.brilato.coldplayer.ui.livetv

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.data.playlist.model.Channel

class LiveTvFragment : Fragment() {

    // --- Paneller ---
    private lateinit var rvCategories: RecyclerView
    lateinit var rvChannels: RecyclerView
    private lateinit var rvEpg: RecyclerView

    // --- Header ---
    private lateinit var tvCurrentCat: TextView

    private var selectedChannel: Channel? = null
    private var previousSelectedChannel: Channel? = null

    // --- Veri ---
    var channelsByCategory: Map<String, List<Channel>> = emptyMap()

    // Favoriler: liste id → kanal listesi
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()

    var isSkeletonPhase = false

    // Odak paneli
    private var activePanel: Panel = Panel.CATEGORIES
    var catFocusIdx = 0
    var chFocusIdx = 0
    /**
     * -1 marks that no channel has been clicked yet, so the first click on any channel starts a
     * preview.
     */
    private var lastClickedChannelId: Long = -1L

    // ── Adapter'lar ───────────────────────────────────────────────────────────
    lateinit var catAdapter: CategoryAdapter
    lateinit var chAdapter: ChannelAdapter
    lateinit var epgAdapter: EpgAdapter

    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    // ─────────────────────────────────────────────────────────────────────────
    private fun setupAdapters() {
        // The lambda uses chAdapter, which is assigned further down. It only runs on a click,
        // after this method has set both.
        catAdapter = CategoryAdapter { idx, item ->
            catFocusIdx = idx
            tvCurrentCat.text = item.name
            val chList = if (item.favListId != null)
                // Favori kategori → favori listesinden
                favoriteChannelsByListId[item.favListId] ?: emptyList()
            else
                channelsByCategory[item.name] ?: emptyList()

            // İskelet aşamasında boş kategori → talep üzerine yükle
            if (chList.isEmpty() && isSkeletonPhase && item.favListId == null && item.name.isNotBlank()) {
                // Returns before submitList, so the channel list, focus and active panel stay
                // unchanged while the category loads.
                onDemandLoadCategory(item)
                return@CategoryAdapter
            }

            chAdapter.submitList(chList)
            loadChannelPrograms(chList)

            // Odak: özel adla başlamayan ilk kanal
            val firstValidIdx = chList.indexOfFirst { !hasSpecialNameStart(it) }.coerceAtLeast(0)
            // indexOfFirst gives -1 for an empty list or when every name is special. Coerced to 0,
            // focus falls on the first row.
            chAdapter.setSelected(firstValidIdx)
            activePanel = Panel.CHANNELS
            chFocusIdx = firstValidIdx
            chList.getOrNull(firstValidIdx)?.let { loadEpg(it, updateOverlay = false) }
            if (chList.isNotEmpty()) {
                // Posted so focus is requested after the new list is laid out. An off-screen row
                // has no view holder and gets no focus.
                rvChannels.post {
                    rvChannels.findViewHolderForAdapterPosition(firstValidIdx)?.itemView?.requestFocus()
                }
            }
        }
        rvCategories.layoutManager = LinearLayoutManager(requireContext())
        rvCategories.adapter = catAdapter

        // lastClickedChannelId is not cleared after fullscreen, so later clicks on the same
        // channel keep launching it.
        chAdapter = ChannelAdapter { idx, ch ->
            chFocusIdx = idx
            catAdapter.setSelected(catFocusIdx)

            // Çift tıklama kontrolü
            if (ch.id == lastClickedChannelId) {
                // İkinci tıklama: Tam ekran başlat
                launchFullscreen(ch)
            } else {
                // İlk tıklama: Önizlemeyi başlat
                lastClickedChannelId = ch.id
                previousSelectedChannel = selectedChannel
                selectedChannel = ch

                startPreview(ch)
                loadEpg(ch)
            }
        }
        rvChannels.layoutManager = LinearLayoutManager(requireContext())
        rvChannels.adapter = chAdapter
        // RecyclerView sabit boyutlu — her bind'de requestLayout yapma
        rvChannels.setHasFixedSize(true)

        epgAdapter = EpgAdapter { item -> showEpgDetail(item) }
        rvEpg.layoutManager = LinearLayoutManager(requireContext())
        rvEpg.adapter = epgAdapter
        rvEpg.setHasFixedSize(true)
    }

}
