package com.brilato.coldplayer.ui.livetv

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveTvFragment : Fragment() {

    private var playlistUrl: String = ""
    private lateinit var loadingOverlay: PlaylistLoadingView

    private var allChannels = listOf<Channel>()
    private var allFavoriteLists = listOf<FavoriteList>()
    private var favoriteChannelsByListId = mapOf<Int, List<Channel>>()
    private var favoriteNumbers = setOf<Int>()

    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    // --- EPG popup state ---
    private var selectedChannel: Channel? = null
    private var epgChannel: Channel? = null

    // Loads the channels of a category on demand while the overlay is shown
    private fun onDemandLoadCategory(item: CategoryAdapter.Item) {
        val app = requireActivity().application as ColdPlayerApp
        loadingOverlay.startAnimation()
        viewLifecycleOwner.lifecycleScope.launch {
            app.playlistRepository.loadCategory(playlistUrl, ChannelCategory.LIVE_TV, item.name)
            loadingOverlay.stopAndHide()
            loadChannels()
        }
    }

    private suspend fun buildFavoriteChannelsMap(app: ColdPlayerApp) {
        val hiddenNames = app.categorySettingsRepository.getHiddenNames(
            playlistUrl, ChannelCategory.LIVE_TV
        )

        val channelByNum = mutableMapOf<Int, Channel>()
        // When two channels share a number, the later one in allChannels wins.
        for (ch in allChannels) channelByNum[ch.channelNumber] = ch

        val numbersByList = app.favoritesRepository.getAllChannelNumbersByList(
            playlistUrl, ChannelCategory.LIVE_TV
        )

        val map = mutableMapOf<Int, List<Channel>>()
        for (list in allFavoriteLists) {
            val numbers = numbersByList[list.id] ?: emptyList()
            // Numbers with no matching channel are dropped, and channels in hidden groups are left
            // out. A list can therefore map to an empty list.
            val ch = numbers
                .mapNotNull { channelByNum[it] }
                .filter { it.groupTitle !in hiddenNames }
            map[list.id] = ch
        }
        favoriteChannelsByListId = map
        // Only channels that survived the hidden-group filter count as favorites here.
        favoriteNumbers = map.values.flatten().map { it.channelNumber }.toSet()
    }

    private fun showEpgDetail(item: EpgAdapter.EpgItem) {
        // ── EPG popup ──────────────────────────────────────────────────────────
        val ctx = requireContext()
        val prog = item.program

        val view = layoutInflater.inflate(R.layout.dialog_epg_detail, null)

        // Falls back to the selected channel, then to an empty name.
        view.findViewById<TextView>(R.id.epg_detail_channel).text =
            epgChannel?.name ?: selectedChannel?.name ?: ""

        val statusView = view.findViewById<TextView>(R.id.epg_detail_status)
        statusView.text = if (item.isNow) getString(R.string.epg_status_now)
        else getString(R.string.epg_status_next)

        view.findViewById<TextView>(R.id.epg_detail_title).text = prog.title

        val startStr = timeFmt.format(Date(prog.start))
        val stopStr  = timeFmt.format(Date(prog.stop))
        // Whole minutes, truncated. For example, 90 000 ms gives 1.
        val durMin   = ((prog.stop - prog.start) / 60_000L).toInt()
        view.findViewById<TextView>(R.id.epg_detail_time).text =
            getString(R.string.epg_detail_time_format, startStr, stopStr, durMin, dateFmt.format(Date(prog.start)))

        // Progress bar — only for "Şu an"
        val progressContainer = view.findViewById<View>(R.id.epg_detail_progress_container)
        val progressFill      = view.findViewById<View>(R.id.epg_detail_progress_fill)
        // A zero percent hides the bar, the same as a program that is not current.
        if (item.isNow && item.progressPercent > 0) {
            // The fill width is set after layout, because before that the container width is still
            // 0. For example, a 400 px container at 25% gives a 100 px fill.
            progressContainer.post {
                val lp = progressFill.layoutParams
                lp.width = (progressContainer.width * item.progressPercent / 100f).toInt()
                progressFill.layoutParams = lp
            }
        } else {
            progressContainer.visibility = View.GONE
        }

        // Description — on-demand load if not already available
        val descView    = view.findViewById<TextView>(R.id.epg_detail_desc)
        val dividerView = view.findViewById<View>(R.id.epg_detail_divider)
        // The description is fetched only for programs with a positive id. Description and divider
        // stay hidden unless the fetch returns non-blank text.
        if (prog.description.isNullOrBlank() && prog.id > 0L) {
            descView.text = ""
            descView.visibility = View.GONE
            dividerView.visibility = View.GONE
            viewLifecycleOwner.lifecycleScope.launch {
                val app = requireActivity().application as ColdPlayerApp
                val fullDesc = app.epgRepository.getProgramDescription(prog.id)
                if (!fullDesc.isNullOrBlank()) {
                    descView.text = fullDesc
                    descView.visibility = View.VISIBLE
                    dividerView.visibility = View.VISIBLE
                }
            }
        } else if (prog.description.isNullOrBlank()) {
            descView.visibility = View.GONE
            dividerView.visibility = View.GONE
        } else {
            descView.text = prog.description
        }

        val dialog = android.app.Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        dialog.window?.run {
            setGravity(Gravity.END)
            // The panel is 400 dp wide, sits on the end edge and is full height, with a 50% dim
            // behind it.
            val widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics
            ).toInt()
            setLayout(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            setDimAmount(0.5f)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private fun hideOverlayOnLoadError(it: Throwable) {
        loadingOverlay.stopAndHide()
    }

    private fun hideOverlayOnImportError(it: Throwable) {
        loadingOverlay.stopAndHide()
    }

    private fun observePlaylistImport() {
        val app = requireActivity().application as ColdPlayerApp
        // The cache is skipped while an import is running.
        loadChannels(useCache = !app.playlistRepository.isImporting)

        if (app.playlistRepository.isImporting && app.playlistRepository.isManualImport) {
            loadingOverlay.startAnimation()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            var wasImporting = false
            // collectLatest cancels the handler still running when a new value arrives, including
            // the 500 ms delay. A restart of the import therefore stops a pending hide and reload.
            app.playlistRepository.isImportingFlow.collectLatest { importing ->
                if (importing) {
                    wasImporting = true
                    if (app.playlistRepository.isManualImport) {
                        loadingOverlay.startAnimation()
                    }
                } else {
                    // wasImporting tells the end of an import this collector saw apart from a
                    // first "not importing" value. A first "not importing" value always hides the
                    // overlay and reloads.
                    if (wasImporting) {
                        wasImporting = false
                        // When an automatic import ends, the overlay is left alone and no reload
                        // or EPG refresh happens here.
                        if (!app.playlistRepository.isManualImport) return@collectLatest
                        delay(500)
                        loadingOverlay.stopAndHide()
                        loadChannels()
                        triggerEpgRefreshIfNeeded(app)
                    } else {
                        loadingOverlay.stopAndHide()
                        loadChannels()
                        triggerEpgRefreshIfNeeded(app)
                    }
                }
            }
        }
    }

    private fun triggerEpgRefreshIfNeeded(app: ColdPlayerApp) {
        viewLifecycleOwner.lifecycleScope.launch {
            app.epgRepository.refreshIfNeeded()
        }
    }

    private fun observeEpgRefresh() {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            // The channel reload runs only on a change from refreshing to not refreshing, not on
            // the first false value.
            var epgImporting = false
            app.epgRepository.isRefreshingFlow.collectLatest { refreshing ->
                if (!app.playlistRepository.isImporting) {
                    loadingOverlay.applyEpgState(refreshing, withAnimation = true)
                }
                if (refreshing) {
                    epgImporting = true
                } else if (epgImporting) {
                    epgImporting = false
                    if (!app.playlistRepository.isImporting) {
                        loadChannels(force = true)
                    }
                }
            }
        }
    }
}
