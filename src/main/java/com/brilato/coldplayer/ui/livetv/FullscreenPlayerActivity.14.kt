package com.brilato.coldplayer.ui.livetv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    companion object {}

    // ── Durum makinesi ─────────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }

    // ── Temel bileşenler ───────────────────────────────────────────────────────
    private lateinit var channelAdapter: FullscreenChannelAdapter
    private lateinit var fsEpgInfoPanel: View       // alt info paneli
    private lateinit var tvInfoEpgTime: TextView    // EPG çubuğu saat metni
    private lateinit var tvInfoEpgTitle: TextView   // info panel program başlığı
    private lateinit var tvInfoEpgDesc: TextView    // info panel program açıklaması

    // ── Gruplar ────────────────────────────────────────────────────────────────
    private var allGroups:            List<String> = emptyList()
    private var currentGroupIndex:    Int          = 0

    // ── Navigasyon grupları (normal + fav listeleri sırayla) ───────────────────
    private var allNavGroups:         List<NavGroup>  = emptyList()
    private var currentNavGroupIndex: Int             = 0
    // favListId → kanal listesi
    private var favListChannelsMap:   Map<Int, List<Channel>> = emptyMap()

    // ── Mevcut favori liste bağlamı ───────────────────────────────────────────
    private var favListId:            Int          = -1
    private var favGroupDisplayName:  String       = ""
    private var favListChannels:      List<Channel> = emptyList()
    private var currentChannel:         Channel?     = null

    // ── EPG zaman formatı (info panel için) ──────────────────────────────────
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ── Info panelde gösterilen programın id'si ───────────────────────────────
    private var infoPanelProgramId: Long = 0L

    // ── EPG grid ────────────────────────────────────────────────────────────────
    private var epgGridJob:    Job? = null
    private var epgWindowStartMs = 0L
    private var epgWindowEndMs   = 0L

    // ── Sonuç verilip kapanış başlatıldıysa true ───────────────────────────────
    private var isReturningToFragment: Boolean = false

    // ── navGroup ve grup indekslerini mevcut kanala hizala (listeyi güncellemeden) ──
    private fun resetNavGroupIndexToCurrentChannel() {
        val ch = currentChannel ?: return
        val navIdx = findNavGroupForChannel(ch)
        // Index'leri her zaman güncelle
        currentNavGroupIndex = navIdx

        val navGroup = allNavGroups.getOrNull(navIdx) ?: return
        if (navGroup.favListId == -1) {
            favListId = -1; favListChannels = emptyList(); favGroupDisplayName = ""
            val idx = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }
            // An unmatched group name falls back to group 0.
            currentGroupIndex = idx.coerceAtLeast(0)
        } else {
            favListId = navGroup.favListId
            favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
            favGroupDisplayName = navGroup.displayName
        }
    }

    private fun resetNavGroupToCurrentChannel() {
        val ch = currentChannel ?: return
        val navIdx = findNavGroupForChannel(ch)
        // Skips the list rebuild when the nav group is unchanged and the adapter already holds the
        // channel; otherwise the fav or group state is realigned and the list is rebuilt around
        // the channel.
        if (navIdx == currentNavGroupIndex && channelAdapter.indexOf(ch.id) >= 0) return

        currentNavGroupIndex = navIdx
        allNavGroups.getOrNull(navIdx)?.let { navGroup ->
            if (navGroup.favListId == -1) {
                favListId = -1; favListChannels = emptyList(); favGroupDisplayName = ""
                val idx = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }
                currentGroupIndex = idx.coerceAtLeast(0)
            } else {
                favListId = navGroup.favListId
                favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
                favGroupDisplayName = navGroup.displayName
            }
        }
        updateChannelList(ch)
    }

    // currentChannel'a karşılık gelen navGroup indeksini döner
    private fun findNavGroupForChannel(ch: Channel): Int {
        // Öncelik 1: mevcut favori listesiyle eşleştir (kullanıcı belirli bir listeyi izliyorsa)
        if (favListId != -1) {
            // An active favorite list takes priority over the channel's own group. If that list is
            // no longer among the nav groups, matching falls back to groupTitle.
            val favIdx = allNavGroups.indexOfFirst { it.favListId == favListId }
            if (favIdx >= 0) return favIdx
        }
        // Öncelik 2: channel'ın groupTitle'ına göre normal pozisyonu bul
        val idx = allNavGroups.indexOfFirst { ng ->
            ng.favListId == -1 && ng.displayName.equals(ch.groupTitle ?: "", ignoreCase = true)
        }
        // With no match, this falls back to the first nav group. With allNavGroups empty, callers'
        // getOrNull returns null and the fav and group state is left as is.
        return idx.coerceAtLeast(0)
    }

    private fun loadEpgForGrid(channels: List<Channel>) {
        // Cancels any earlier grid load, so only the latest request runs.
        epgGridJob?.cancel()
        val app = application as ColdPlayerApp
        // The window bounds are read now, so later changes to the fields do not affect this load.
        val windowStart = epgWindowStartMs
        val windowEnd   = epgWindowEndMs
        epgGridJob = lifecycleScope.launch {
            fetchEpgForGrid(channels, this@FullscreenPlayerActivity, app, windowStart, windowEnd)
        }
    }

    // ── EPG çubuğu / info panel güncelle ───────────────────────────────────────
    private fun updateInfoPanel(channel: Channel, program: EpgProgram) {
        fsEpgInfoPanel.visibility = View.VISIBLE
        infoPanelProgramId = program.id

        // The time range is shown only for programs with a channelId; otherwise it stays blank.
        tvInfoEpgTime.text = if (program.channelId.isNotEmpty()) {
            "${timeFmt.format(Date(program.start))}–${timeFmt.format(Date(program.stop))}"
        } else ""
        tvInfoEpgTitle.text = program.title
        tvInfoEpgDesc.text = ""

        // Only positive ids fetch a description, so other programs keep an empty one.
        if (program.id > 0) {
            val targetId = program.id
            lifecycleScope.launch {
                val desc = (application as ColdPlayerApp).epgRepository.getProgramDescription(targetId)
                // Sadece seçili program hâlâ aynıysa güncelle (stale yükleme önleme)
                if (infoPanelProgramId == targetId) tvInfoEpgDesc.text = desc ?: ""
            }
        }
    }

    private fun hideInfoPanel() {
        // INVISIBLE rather than GONE, so the panel keeps its layout space.
        fsEpgInfoPanel.visibility = View.INVISIBLE
        tvInfoEpgTitle.text = ""
        tvInfoEpgTime.text = ""
        tvInfoEpgDesc.text = ""
    }

    // ── Sonuç ile geri dön ──────────────────────────────────────────────────────
    // setResult sonrası finish, decorView.post ile sonraki döngüde çağrılır.
    private fun finishWithResult() {
        // -1 is sent when no channel is selected.
        val chId = currentChannel?.id ?: -1L
        val navGroup = allNavGroups.getOrNull(currentNavGroupIndex)
        // The nav group's displayName wins. The fav and group fallbacks apply only when
        // currentNavGroupIndex is out of range, and then favListIdResult is -1 even if favListId
        // is set.
        val groupTitle = navGroup?.displayName
            ?: if (favListId != -1) favGroupDisplayName
            else allGroups.getOrNull(currentGroupIndex) ?: currentChannel?.groupTitle ?: ""
        val favListIdResult = navGroup?.favListId ?: -1

        val result = Intent().apply {
            putExtra("result_channel_id",  chId)
            putExtra("result_group_title", groupTitle)
            putExtra("result_fav_list_id", favListIdResult)
        }
        setResult(Activity.RESULT_OK, result)
        isReturningToFragment = true
        // finish() is posted to the decor view, so it runs on a later main-loop pass, after the
        // current event handler returns. The result is already set and isReturningToFragment is
        // already true by then.
        window.decorView.post { finish() }
    }


    // ── Reminder popup ────────────────────────────────────────────────────────
    private fun showReminderPopup(programTitle: String, channelName: String, channelTvgId: String, logoUrl: String) {
        AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.reminder_dialog_title)
            .setMessage(getString(R.string.reminder_dialog_message, programTitle, channelName))
            .setPositiveButton(R.string.reminder_dialog_switch) { _, _ ->
                switchToChannelByTvgId(channelTvgId)
            }
            .setNegativeButton(R.string.reminder_dialog_close, null)
            .show()
    }

    private fun switchToChannelByTvgId(tvgId: String) {
        // An empty tvgId cannot be matched, so the user gets a toast and no switch happens.
        if (tvgId.isEmpty()) { Toast.makeText(this, R.string.reminder_dialog_channel_not_found, Toast.LENGTH_SHORT).show(); return }
        val app = application as ColdPlayerApp
        lifecycleScope.launch { switchToChannel(app, this@FullscreenPlayerActivity, tvgId) }
    }

    // ── EPG program menüsü ────────────────────────────────────────────────────
    private fun showEpgProgramMenu(channel: Channel, program: EpgProgram) {
        val app = application as ColdPlayerApp
        // This local format shadows the timeFmt field.
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeRange = "${timeFmt.format(Date(program.start))}–${timeFmt.format(Date(program.stop))}"
        lifecycleScope.launch { showEpgProgramMenuEntries(app, channel, program, this@FullscreenPlayerActivity, timeRange) }
    }

    // ── Reminder set/remove ────────────────────────────────────────────────────
    private fun setReminder(channel: Channel, program: EpgProgram, app: ColdPlayerApp) {
        lifecycleScope.launch { applyReminder(app, channel, program, this@FullscreenPlayerActivity) }
    }

    private fun removeReminder(channel: Channel, program: EpgProgram, app: ColdPlayerApp, reminderId: Long) {
        lifecycleScope.launch { deleteReminder(app, channel, program, reminderId, this@FullscreenPlayerActivity) }
    }

    // ── Fullscreen'den favori listesine ekle ──────────────────────────────────
    private fun showAddToFavoritesDialog(channel: Channel) {
        val app = application as ColdPlayerApp
        lifecycleScope.launch { addToFavorites(app, channel, this@FullscreenPlayerActivity) }
    }

    // ── Yardımcı veri sınıfları ────────────────────────────────────────────────
    data class NavGroup(val displayName: String, val favListId: Int = -1)
    private enum class AudioAction { CLOSE, EPG, FAV, TRACK, RELOAD, ASPECT, SUBTITLE, INFO }
}
