package com.brilato.coldplayer.ui.livetv

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Canlı TV ekranı.
 */
class LiveTvFragment : Fragment() {

    private lateinit var rvCategories: RecyclerView
    internal lateinit var rvChannels: RecyclerView
    private lateinit var tvCurrentCat: TextView
    internal lateinit var loadingOverlay: PlaylistLoadingView

    internal lateinit var catAdapter: CategoryAdapter
    internal lateinit var chAdapter: ChannelAdapter

    // Panel durumu
    internal enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }
    private var activePanel = Panel.CATEGORIES
    internal var catFocusIdx = 0
    internal var chFocusIdx = 0

    // Kanal yükleme durumu
    private var isInitialLoad = true
    private var lastClickedChannelId = -1L
    private var selectedChannel: Channel? = null

    private var allChannels: List<Channel> = emptyList()
    internal var channelsByCategory: Map<String, List<Channel>> = emptyMap()
    private var allFavoriteLists: List<FavoriteList> = emptyList()
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()
    private var favoriteNumbers: Set<Int> = emptySet()

    internal var playlistUrl = ""

    // ──────── Veri yükleme ──────────────────────────────────────────────────

    internal fun loadChannels(preserveCurrentChannel: Boolean = false, showLoadingOverlay: Boolean = true) {
        val app = requireActivity().application as ColdPlayerApp
        if (showLoadingOverlay) {
            loadingOverlay.startAnimation()
        }

        // İlk kurulumda ve repository hazır değilken prioritized loading kullan
        val usePrioritizedLoading = showLoadingOverlay && isInitialLoad &&
                !app.playlistRepository.isCacheReady()

        // Taken only on the first load with the overlay shown and an unready cache. Otherwise the
        // full load below runs.
        if (usePrioritizedLoading) {
            // Minimal durum: Son oynatılan kategoriyi hızlı yükle, arkaplanda diğerlerini devam ettir
            val job = viewLifecycleOwner.lifecycleScope.launch {
                playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
                if (playlistUrl.isEmpty()) {
                    tvCurrentCat.text = getString(R.string.ltv_no_playlist_channels)
                    return@launch
                }

                // Son oynatılan kanalın grup adını al, yoksa ilk kategoriyi kullan
                val lastPlayed = LastPlayedPrefs.load(requireContext())
                // A blank saved group title counts as missing. If there is also no first Live TV
                // group, the job ends here and the overlay is hidden on completion.
                val priorityGroupTitle = lastPlayed?.second?.takeIf { it.isNotBlank() }
                    ?: app.playlistRepository.getFirstLiveTvGroupTitle()
                    ?: return@launch

                // 1. Öncelikli kategoriyi hızlı yükle
                val priorityChannelsDeferred = async {
                    app.playlistRepository.getChannelsByGroupTitlePriority(priorityGroupTitle)
                }

                // 2. Favori listeleri paralel yükle
                val favListsDeferred = async {
                    app.favoritesRepository.getAllLists(playlistUrl).first()
                }

                // 3. Öncelikli kategoriyi tamamla ve UI'ye göster
                val priorityChannels = priorityChannelsDeferred.await()
                // Öncelikli kategoride içerik yoksa yalnızca arka plan yüklemesi başlar
                if (priorityChannels.isNotEmpty()) {
                    // Until the background load at step 4 replaces it, allChannels holds only the
                    // priority category.
                    allChannels = priorityChannels
                    // Channels with a null or blank group title are dropped, which is what lets
                    // the !! below hold.
                    channelsByCategory = priorityChannels.filterNot { it.groupTitle.isNullOrBlank() }
                        .groupBy { it.groupTitle!! }

                    // Favorileri tamamla (arkaplanda devam ediyordu)
                    allFavoriteLists = favListsDeferred.await()
                    buildFavoriteChannelsMap(app)

                    chAdapter.updateFavorites(favoriteNumbers)
                    rebuildCategories()

                    // Son oynatılan kanalı seçili yap + otomatik başlat (stream + EPG)
                    if (lastPlayed != null) {
                        val (lastChannelNum, lastGroupTitle, lastFavListId) = lastPlayed
                        // The last played channel is matched by channelNumber, not id.
                        val lastPlayed2Ch = priorityChannels.firstOrNull { it.channelNumber == lastChannelNum }
                        if (lastPlayed2Ch != null) {
                            // A channel whose name has the special start is swapped for the first
                            // normal channel in the saved group. If that group has none, the
                            // channel itself is kept.
                            val channelToSelect = if (lastPlayed2Ch.hasSpecialNameStart()) {
                                channelsByCategory[lastGroupTitle]
                                    ?.firstOrNull { !it.hasSpecialNameStart() } ?: lastPlayed2Ch
                            } else lastPlayed2Ch
                            lastClickedChannelId = channelToSelect.id
                            selectCategoryAndChannel(lastGroupTitle, channelToSelect, lastFavListId)
                            // Otomatik TV yayını başlat + EPG göster
                            startPreview(channelToSelect)
                            loadEpg(channelToSelect)
                            // Clearing the flag here skips the default selection block below.
                            isInitialLoad = false
                            // Son oynatılan kanal yüklendikten sonra hemen overlay'i gizle
                            loadingOverlay.stopAndHide()
                        }
                    }

                    // İlk ekran durumu var/yok — öncelikli kategoriyi başlangıç olarak göster
                    if (isInitialLoad) {
                        // groupBy keeps insertion order, so this is the group of the first
                        // priority channel.
                        val firstGroup = channelsByCategory.values.firstOrNull().orEmpty()
                        chAdapter.submitList(firstGroup)
                        loadChannelPrograms(firstGroup)
                        // For [header, A] this gives 1. If every channel is special, -1 becomes 0
                        // and the first one is selected. An empty group also gives 0, and nothing
                        // is selected.
                        val firstChannelIndex = firstGroup.indexOfFirst { !it.hasSpecialNameStart() }.coerceAtLeast(0)
                        val firstChannel = firstGroup.getOrNull(firstChannelIndex)
                        if (firstChannel != null) {
                            chAdapter.setSelected(firstChannelIndex)
                            selectedChannel = firstChannel
                            lastClickedChannelId = firstChannel.id
                            startPreview(firstChannel)
                            loadEpg(firstChannel)
                        }
                        chFocusIdx = firstChannelIndex
                        activePanel = Panel.CHANNELS
                        // Posted so focus is applied after the submitted list is laid out.
                        rvChannels.post { focusRvItem(rvChannels, firstChannelIndex) }
                        isInitialLoad = false
                        // Overlay'i gizle
                        loadingOverlay.stopAndHide()
                    }
                }

                // 4. Arkaplan: Diğer kategorileri bloklamadan yükle (fire & forget)
                launch {
                    val channels = app.playlistRepository.getAllChannels()
                    if (channels.isNotEmpty()) {
                        // Only a non-empty result replaces the priority-only data.
                        allChannels = channels
                        channelsByCategory = channels.filterNot { it.groupTitle.isNullOrBlank() }
                            .groupBy { it.groupTitle!! }
                        rebuildCategories()
                    }
                }
                launch {
                    app.playlistRepository.loadMetadata()
                    // This uses allChannels as it stands when metadata finishes, which may be only
                    // the priority category or the full list.
                    loadChannelPrograms(allChannels)
                }
            }
            // The nested launches below are children of this job, so the overlay is hidden only
            // after the background loads finish. It is also hidden on an early return or on
            // cancellation.
            job.invokeOnCompletion {
                loadingOverlay.stopAndHide()
            }

            return
        }

        // İkinci+ yükleme veya cache hazır olan durum — basit versiyon
        val job = viewLifecycleOwner.lifecycleScope.launch {
            playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""

            // Tüm verileri paralel olarak yükle
            val channelsDeferred = async { app.playlistRepository.getAllChannels() }
            val metaDeferred = async { app.playlistRepository.loadMetadata() }
            val favListsDeferred = async { app.favoritesRepository.getAllLists(playlistUrl).first() }

            // Metadata ve kanalları sırayla bekle (paralel işlem başladı)
            metaDeferred.await()
            allChannels = channelsDeferred.await()

            // With no channels the job ends. The overlay, if shown, is hidden by
            // invokeOnCompletion.
            if (allChannels.isEmpty()) {
                tvCurrentCat.text = getString(R.string.ltv_no_playlist_channels)
                return@launch
            }

            channelsByCategory = allChannels.filterNot { it.groupTitle.isNullOrBlank() }
                .groupBy { it.groupTitle!! }

            val lastPlayed = LastPlayedPrefs.load(requireContext())

            // Favorileri sadece playlist varsa yükle (boş playlist için atla)
            if (playlistUrl.isNotEmpty()) {
                allFavoriteLists = favListsDeferred.await()
                buildFavoriteChannelsMap(app)
            }
            chAdapter.updateFavorites(favoriteNumbers)

            rebuildCategories()

            // A successful restore returns early, skipping both the preserve path and the default
            // selection.
            if (isInitialLoad && lastPlayed != null) {
                // İlk yükleme + son oynatılan varsa: direkt seç ve otomatik başlat (stream + EPG)
                val (lastChannelNum, lastGroupTitle, lastFavListId) = lastPlayed
                val lastPlayedChannel = allChannels.firstOrNull { it.channelNumber == lastChannelNum }
                if (lastPlayedChannel != null) {
                    val channelToSelect = if (lastPlayedChannel.hasSpecialNameStart()) {
                        // Header seçiliyse: aynı gruptaki ilk normal kanalı seç
                        val groupChannels = channelsByCategory[lastGroupTitle] ?: emptyList()
                        val firstNormalChannel = groupChannels.firstOrNull { !it.hasSpecialNameStart() }
                        firstNormalChannel ?: lastPlayedChannel
                    } else {
                        lastPlayedChannel
                    }
                    lastClickedChannelId = channelToSelect.id
                    selectCategoryAndChannel(lastGroupTitle, channelToSelect, lastFavListId)
                    // Otomatik TV yayını başlat + EPG göster
                    startPreview(channelToSelect)
                    loadEpg(channelToSelect)
                    isInitialLoad = false
                    return@launch
                }
            }
            if (preserveCurrentChannel && selectedChannel != null) {
                // Seçili kanalı koru, URL değiştiyse güncelle
                val currentChNum = selectedChannel!!.channelNumber
                // -1 is used when the focused category is not a favorite list or has no item.
                val currentFavListId = catAdapter.getItem(catFocusIdx)?.favListId ?: -1
                val updatedChannel = allChannels.firstOrNull { it.channelNumber == currentChNum }
                if (updatedChannel != null) {
                    // A null group title is passed as "".
                    selectCategoryAndChannel(updatedChannel.groupTitle ?: "", updatedChannel, currentFavListId)
                    // Oynatıcının URL'si değiştiyse TV'yi yenile
                    if (app.livePlayerUrl != updatedChannel.streamUrl) {
                        startPreview(updatedChannel)
                    }
                }
                return@launch
            }

            // Varsayılan: İlk gerçek kategorinin kanallarını göster (favori listeleri hariç)
            val firstRealIdx = (0 until catAdapter.itemCount)
                .firstOrNull { idx -> catAdapter.getItem(idx)?.favListId == null } ?: 0
            // This is the first category without a favListId. If every category is a favorite
            // list, or there are none, index 0 is used.
            catAdapter.setSelected(firstRealIdx)
            catFocusIdx = firstRealIdx
            val selectedItem = catAdapter.getItem(firstRealIdx)
            tvCurrentCat.text = selectedItem?.name ?: ""
            // A favorite list shows its own channels. Otherwise the category name is looked up in
            // channelsByCategory, and an unknown name gives an empty list.
            val chs = selectedItem?.favListId?.let { favoriteChannelsByListId[it] ?: emptyList() }
                ?: channelsByCategory[selectedItem?.name ?: ""] ?: emptyList()
            chAdapter.submitList(chs)
            loadChannelPrograms(chs)
            val firstChannelIndex = chs.indexOfFirst { !it.hasSpecialNameStart() }.coerceAtLeast(0)
            val firstCh = chs.getOrNull(firstChannelIndex)
            if (firstCh != null) {
                chAdapter.setSelected(firstChannelIndex)
                selectedChannel = firstCh
                lastClickedChannelId = firstCh.id
                startPreview(firstCh)
                loadEpg(firstCh)
            }
            chFocusIdx = firstChannelIndex
            activePanel = Panel.CHANNELS
            (rvCategories.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(firstRealIdx, rvCategories.height / 3)
            // Focus is posted so it lands after the new list is laid out. The categories list is
            // first scrolled so the selection sits about a third of the way down.
            rvChannels.post { focusRvItem(rvChannels, firstChannelIndex) }

            isInitialLoad = false
        }
        // The overlay is hidden only if this call started it.
        if (showLoadingOverlay) {
            job.invokeOnCompletion {
                loadingOverlay.stopAndHide()
            }
        }
    }

}
