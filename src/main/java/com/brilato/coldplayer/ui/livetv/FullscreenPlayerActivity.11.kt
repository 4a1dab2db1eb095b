package com.brilato.coldplayer.ui.livetv

import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    private var currentChannel: Channel? = null
    private var state: FsState = FsState.PLAYING
    // ── Ekran durumu ──────────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }

    // ── Kanal verisi YENİLE ───────────────────────────────────────────────
    /**
     * SADECE kanal/grup verisi yenilenir.
     * Player KESİNTİYE GİTMEZ, overlay kapanmaz.
     * Eski kanal yeni listede yoksa mevcut kanal korunur.
     */
    fun refreshChannelDataPreservingCurrent() {
        val app = application as ColdPlayerApp
        // Returns before launching, so nothing is refreshed while no channel is playing.
        val currentNum = currentChannel?.channelNumber ?: return  // şu an izlenen kanal yoksa yapacak birşey yok
        lifecycleScope.launch {
            // Kanal + grup listesini çek
            allChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
            // Null and blank titles are dropped; the order follows first appearance.
            allGroups = allChannels.mapNotNull { it.groupTitle }.distinct().filter { it.isNotBlank() }
            // Smart Folders yenile
            val plUrlRef = app.playlistRepository.getPlaylistUrl() ?: ""
            val smartLists = if (plUrlRef.isNotEmpty())
                app.favoritesRepository.getLists(plUrlRef, ChannelCategory.LIVE_TV)
            else emptyList()
            // With duplicate channel numbers, the last channel wins. Numbers no longer in
            // allChannels are dropped from each list.
            val byNumRef = allChannels.associateBy { it.channelNumber }
            favListChannelsMap = smartLists.associate { sl ->
                sl.id to app.favoritesRepository.getChannelNumbers(sl.id).mapNotNull { byNumRef[it] }
            }
            // NavGroups yeniden oluştur
            allNavGroups = smartLists.map { NavGroup("★ ${it.name}", it.id) } + allGroups.map { NavGroup(it) }
            // Mevcut kanal aynı numarayla hâlâ var mı? Varsa güncelle, yoksa dokunma (akışı kesme)
            val updated = allChannels.firstOrNull { it.channelNumber == currentNum }
            // Only the Channel object is replaced. switchChannel is not called, so playback keeps
            // running.
            if (updated != null) {
                currentChannel = updated
            }

        }
    }

    // Favori listesi seçiliyse onun kanalları, değilse seçili grubun kanalları içinde adım atar
    private fun stepChannel(delta: Int, isRepeat: Boolean = false) {
        // An empty favourite list falls back to the selected group.
        val navList = if (favListId != -1 && favListChannels.isNotEmpty()) {
            favListChannels
        } else {
            val group = allGroups.getOrElse(currentGroupIndex) { "" }
            allChannels.filter { it.groupTitle.equals(group, ignoreCase = true) }
        }
        val current = currentChannel ?: return
        if (navList.isEmpty()) return
        val idx = navList.indexOfFirst { it.id == current.id }
        // If the current channel is not in navList, the step always lands on the first entry,
        // whatever delta is.
        val nextIdx = if (idx >= 0) idx + delta else 0
        val next = if (nextIdx >= 0 && nextIdx < navList.size) {
            // Any in-range step disarms the wrap, so the next edge press stops again.
            channelStepAtBoundary = false
            navList.getOrNull(nextIdx)
        } else {
            // Sınırda ilk basışta dur, tekrar basılırsa (basılı tutma hariç) başa/sona sar
            if (!channelStepAtBoundary || isRepeat) {
                channelStepAtBoundary = true
                return
            }
            channelStepAtBoundary = false
            // Wraps only on a second, non-repeat press past the edge. For example, with 5
            // channels, idx 4 and delta +1 gives (5+5)%5 = 0, and idx 0 with delta -1 gives
            // (5-1)%5 = 4.
            navList.getOrNull((navList.size + nextIdx) % navList.size)
        } ?: return
        switchChannel(next)
        if (state == FsState.OVERLAY_CHANNEL_LIST) {
            // The adapter selection is synced only while the channel list is visible.
            val selIdx = channelAdapter.indexOf(next.id)
            if (selIdx >= 0) {
                channelAdapter.setSelected(selIdx)
            }
        }
        lastOkChannelId = next.id
        if (state == FsState.PLAYING) {
            transitionTo(FsState.OVERLAY_INFO)
        }
    }

    private var allChannels: List<Channel> = emptyList()
    private var allGroups: List<String> = emptyList()
    // Seçili grubun allGroups içindeki sırası
    private var currentGroupIndex = 0
    private lateinit var channelAdapter: FullscreenChannelAdapter

    // Son seçilen kanalın id'si
    private var lastOkChannelId: Long = -1L

    // Liste sınırına ulaşıldı mı; bir sonraki basışta başa/sona sarılır.
    private var channelStepAtBoundary: Boolean = false

    // ── Smart Folder setList state ────────────────────────────────────────────
    // favListId != -1 iken kanal adımı yalnızca bu listedeki kanallarda gezinir.
    private var favListId: Int = -1
    private var favListChannels: List<Channel> = emptyList()

    // ── All-Channels Nav state ────────────────────────────────────────────────
    // allNavGroups = Smart Folder grupları + sınıflandırılmış kanal grupları
    private var allNavGroups: List<NavGroup> = emptyList()
    // favListId → listedeki kanallar
    private var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()

}
