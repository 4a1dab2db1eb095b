package com.brilato.coldplayer.ui.livetv

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FullscreenPlayerActivity : LocaleAwareActivity() {

    // ── State machine ─────────────────────────────────────────────────────────

    internal enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }

    private lateinit var channelAdapter: FullscreenChannelAdapter
    private lateinit var ivChannelLogo: ImageView
    private lateinit var rvEpgGrid: RecyclerView
    private lateinit var tvChannelLogoPlaceholder: TextView
    private lateinit var tvChannelName: TextView
    private lateinit var tvEpgCurrTime: TextView
    private lateinit var tvEpgCurrTitle: TextView
    private lateinit var tvEpgNextTime: TextView
    private lateinit var tvEpgNextTitle: TextView
    private lateinit var tvGroupName: TextView
    private lateinit var tvTime: TextView
    private lateinit var vEpgProgress: View

    internal var allChannels: List<Channel> = emptyList()
    private var allGroups: List<String> = emptyList()
    private var currentGroupIndex = 0
    internal var currentNavGroupIndex = 0
    internal var allNavGroups: List<NavGroup> = emptyList()
    internal var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()
    /**
     * SimpleDateFormat is not thread-safe, so keep format calls on the main thread.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ── Navigation group (Favoriten + echte Gruppen) ──────────────────────────

    private fun updateChannelList(activeChannel: Channel) {
        val navGroup     = allNavGroups.getOrNull(currentNavGroupIndex)
        val channels: List<Channel>
        val groupName: String

        // Favourite lists come from the prebuilt map by ID. Every other group filters allChannels
        // by title, ignoring case.
        if (navGroup != null && navGroup.favListId != -1) {
            groupName = navGroup.displayName
            channels  = favListChannelsMap[navGroup.favListId] ?: emptyList()
        } else {
            // With no nav group at this index, the old group list is used. An out-of-range index
            // falls back to an empty name.
            groupName = navGroup?.displayName
                ?: allGroups.getOrElse(currentGroupIndex) { "" }
            channels  = allChannels.filter { it.groupTitle.equals(groupName, ignoreCase = true) }
        }

        tvGroupName.text = groupName
        channelAdapter.submitList(channels, activeChannel.id)
        lastOkChannelId = activeChannel.id

        // Scroll to the currently playing channel, then load EPG
        val pos = channelAdapter.indexOf(activeChannel.id)
        // Scrolling is posted so it runs after the adapter has applied the new list. If the active
        // channel is not in this group, no scroll happens.
        if (pos >= 0) rvEpgGrid.post { syncScrollToRow(pos) }
        loadEpgForGrid(channels)
    }

    // ── Overlays ──────────────────────────────────────────────────────────────

    private var lastOkChannelId: Long = -1L

    // ── Overlay ───────────────────────────────────────────────────────────────

    internal fun updateOverlayForChannel(channel: Channel) {
        tvChannelName.text = channel.name
        tvTime.text = timeFmt.format(Date())

        // Kurzname für Platzhalter: Teil nach ":" → max. 4 Zeichen, Fallback: Vollname
        val afterColon = channel.name.substringAfter(":").trim()
        val shortName  = afterColon.ifBlank { channel.name }
            .filter { it.isLetterOrDigit() }.take(4).uppercase()

        val hasLogo = !channel.logoUrl.isNullOrBlank()

        if (!hasLogo) {
            // Kein Logo → sofort Kacheln zeigen, kein Ladeversuch
            ivChannelLogo.visibility           = View.GONE
            tvChannelLogoPlaceholder.visibility = View.VISIBLE
            tvChannelLogoPlaceholder.text      = shortName
        } else {
            // Logo vorhanden → Kürzel zeigen, bis das Logo geladen ist
            ivChannelLogo.visibility           = View.GONE
            tvChannelLogoPlaceholder.visibility = View.VISIBLE
            tvChannelLogoPlaceholder.text      = shortName

            val request = ImageRequest.Builder(this)
                .data(channel.logoUrl)
                .crossfade(true)
                .listener(object : ImageRequest.Listener {
                    // Only success swaps the views. On error or cancel, the short-name placeholder
                    // stays visible.
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        ivChannelLogo.visibility            = View.VISIBLE
                        tvChannelLogoPlaceholder.visibility = View.GONE
                    }
                })
                .target(ivChannelLogo)
                .build()
            Coil.imageLoader(this).enqueue(request)
        }

        val app = application as ColdPlayerApp
        val epgId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
        if (epgId != null) {
            Log.d("ColdPlayer/EPG", "updateOverlayForChannel: ${channel.name} | epgId=$epgId (tvgId=${channel.tvgId})")
            lifecycleScope.launch {
                // Both lookups run in one IO hop. The result is applied back on the main thread.
                val (current, next) = withContext(Dispatchers.IO) {
                    Pair(app.epgRepository.getCurrentProgram(epgId),
                         app.epgRepository.getNextProgram(epgId))
                }
                Log.d("ColdPlayer/EPG", "  EPG now='${current?.title}', next='${next?.title}'")
                updateEpgOverlay(current, next)
            }
        } else {
            Log.d("ColdPlayer/EPG", "updateOverlayForChannel: ${channel.name} → kein EPG-ID-Match")
            // With no EPG ID match, every field is left blank. A matched ID with no current
            // programme shows the "no data" text instead.
            clearEpgOverlay()
        }
    }

    internal fun updateEpgOverlay(now: EpgProgram?, next: EpgProgram?) {
        if (now != null) {
            tvEpgCurrTime.text  = timeFmt.format(Date(now.start))
            tvEpgCurrTitle.text = now.title
            val nowMs = System.currentTimeMillis()
            // Guards against division by zero when stop is not after start. Example: a 20:00–21:00
            // show viewed at 20:15 gives 15 min × 100 / 60 min = 25. Times before start or after
            // stop are clamped to 0 or 100.
            val progress = if (now.stop > now.start)
                ((nowMs - now.start) * 100 / (now.stop - now.start)).toInt().coerceIn(0, 100)
            else 0
            setProgressWidth(progress)
        } else {
            tvEpgCurrTime.text  = ""
            tvEpgCurrTitle.text = getString(R.string.ltv_epg_no_data)
            setProgressWidth(0)
        }
        if (next != null) {
            tvEpgNextTime.text  = timeFmt.format(Date(next.start))
            tvEpgNextTitle.text = next.title
        } else {
            tvEpgNextTime.text  = ""
            tvEpgNextTitle.text = ""
        }
    }

    private fun clearEpgOverlay() {
        tvEpgCurrTime.text  = ""
        tvEpgCurrTitle.text = ""
        tvEpgNextTime.text  = ""
        tvEpgNextTitle.text = ""
        setProgressWidth(0)
    }

    private fun observeEpgRefresh() {
        lifecycleScope.launch {
            val app = application as ColdPlayerApp
            // Collection stops when the activity's lifecycle ends. Each refresh reloads the grid
            // for the channels currently shown.
            app.epgRepository.epgRefreshed.collect {
                loadEpgForGrid(currentEpgChannels)
            }
        }
    }

    private fun setProgressWidth(percent: Int) {
        vEpgProgress.post {
            // Posted so the parent has been laid out and has a real width. If the parent is not a
            // View, the bar is left unchanged.
            val parentWidth = (vEpgProgress.parent as? View)?.width ?: return@post
            val lp = vEpgProgress.layoutParams
            // Example: a parent 400 px wide at 25 % gives a bar 100 px wide.
            lp.width = (parentWidth * percent / 100f).toInt().coerceAtLeast(0)
            vEpgProgress.layoutParams = lp
        }
    }

    // Closes any open overlay first, then opens the channel list on the next frame.
    private fun openEpgWithCleanState() {
        transitionTo(FsState.PLAYING)
        window.decorView.post { transitionTo(FsState.OVERLAY_CHANNEL_LIST) }
    }

}
