package com.brilato.coldplayer.ui.livetv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.common.StreamBufferingView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class LiveTvFragment : Fragment() {

    private lateinit var catAdapter:          CategoryAdapter
    private var catFocusIdx                   = 0
    private lateinit var chAdapter:           ChannelAdapter
    private lateinit var epgAdapter:          EpgAdapter
    private lateinit var rebufferView:        BufferPercentageView
    private lateinit var streamBufferingView: StreamBufferingView
    private lateinit var surfaceView:         SurfaceView
    private lateinit var tvPlaylistInfo:      TextView
    private lateinit var tvStreamError:       TextView
    private lateinit var tvVideoChNum:        TextView
    private lateinit var tvVideoLabel:        TextView
    private lateinit var tvVideoTime:         TextView
    private lateinit var tvVideoTitle:        TextView
    private lateinit var vVideoProgress:      View

   private var selectedChannel: Channel? = null
    internal var epgChannel:      Channel? = null   // Sendepan für den aktuellen EPG-Cache
    private var timeUpdateJob:    Job? = null
    private var epgLoadJob:              Job? = null
    private var programTitlesJob:        Job? = null

    internal var player: ExoPlayer? = null
    private var videoAreaFocused    = false

    private val initialLoadingHandler  = Handler(Looper.getMainLooper())
    private val initialLoadingRunnable = Runnable { player?.let { streamBufferingView.show(it) } }

private val timeFmt = SimpleDateFormat("HH:mm",     Locale.getDefault())
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    // ── 4-Spalten-Navigation ─────────────────────────────────────────────────
    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    private var activePanel = Panel.CATEGORIES

    /**
     * All four icon-bar actions only move focus one panel to the right.
     */
    private val iconDelegate = IconBarDelegate(
        { movePanelRight() },
        { movePanelRight() },
        { movePanelRight() },
        { movePanelRight() },
    )

    private fun loadEpg(channel: Channel, updateOverlay: Boolean) {
        epgChannel = channel
        val app   = requireActivity().application as ColdPlayerApp
        val epgId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
        // epgChannel is already set to this channel even when no EPG id matches.
        if (epgId == null) {
            Log.d("ColdPlayer/EPG", "loadEpg: ${channel.name} → kein EPG-ID-Match " +
                "(tvgId=${channel.tvgId}, name=${channel.name})")
            epgAdapter.submitList(emptyList())
            if (updateOverlay) updateVideoOverlay(channel, null)
            return
        }
        Log.d("ColdPlayer/EPG", "loadEpg: ${channel.name} | epgId=$epgId (tvgId=${channel.tvgId})")
        // Cancels the previous load so a slower result for an earlier channel cannot overwrite
        // this list.
        epgLoadJob?.cancel()
        epgLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            val programs = app.epgRepository.getProgramsForChannel(epgId)
            val now  = System.currentTimeMillis()
            // The index is only used for the log line.
            val idx  = programs.indexOfLast { it.start <= now }
            Log.d("ColdPlayer/EPG", "loadEpg: ${programs.size} Programme für $epgId, now=$now, currentIdx=$idx")
            epgAdapter.submitList(programs)
            if (updateOverlay) {
                // The program running now must satisfy start <= now < stop; if none does, the
                // overlay is cleared.
                val current = programs.find { it.start <= now && now < it.stop }
                updateVideoOverlay(channel, current)
            }
        }
    }

    /**
     * Lädt aktuelle Sendungen für alle übergebenen Kanäle parallel und gibt sie an
     * [ChannelAdapter.submitProgramTitles] weiter.
     */
    private fun loadChannelPrograms(channels: List<Channel>) {
        // An empty list clears all titles without starting a job.
        if (channels.isEmpty()) {
            Log.d("ColdPlayer/EPG", "loadChannelPrograms: keine Kanaele → leere Titel-Map")
            chAdapter.submitProgramTitles(emptyMap())
            return
        }
        // Replaces any running title load, so only the latest channel list is submitted.
        programTitlesJob?.cancel()
        val app = requireActivity().application as ColdPlayerApp
        programTitlesJob = viewLifecycleOwner.lifecycleScope.launch {
            // A concurrent map, because each async child writes its own entry into it.
            val result = java.util.concurrent.ConcurrentHashMap<Long, String>()
            // Titles that arrive within 8 s are still submitted if the timeout cancels the rest,
            // so the adapter can get a partial map; channels without a title are simply absent.
            withTimeoutOrNull(8_000L) {
                channels
                    .mapNotNull { ch ->
                        app.epgRepository.resolveEpgChannelId(ch.tvgId, ch.name)
                            ?.let { epgId -> ch to epgId }
                    }
                    .map { (ch, epgId) ->
                        async {
                            app.epgRepository.getCurrentProgram(epgId)
                                ?.takeIf { it.title.isNotEmpty() }
                                ?.let { result[ch.id] = it.title }
                        }
                    }
                    .awaitAll()
            }
            Log.d("ColdPlayer/EPG", "loadChannelPrograms: ${result.size} Titel für ${channels.size} Kanäle")
            chAdapter.submitProgramTitles(result)
        }
    }

    /**
     * true, wenn der getrimmte Name leer ist oder nicht mit Buchstabe/Ziffer beginnt (#, @, !, …).
     */
    private fun Channel.hasSpecialNameStart(): Boolean {
        // A blank or empty name counts as a special start.
        val first = name.trim().firstOrNull() ?: return true
        return !first.isLetterOrDigit()
    }

    private fun startTimeUpdater() {
        timeUpdateJob?.cancel()
        timeUpdateJob = viewLifecycleOwner.lifecycleScope.launch {
            // Runs until the view lifecycle scope is cancelled, refreshing the clock once a
            // second.
            while (true) {
                tvPlaylistInfo.text = timeFmt.format(Date())
                delay(1_000)
            }
        }
    }

    // ── ExoPlayer ─────────────────────────────────────────────────────────────

    private fun initPlayer() {
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        surfaceView.holder.addCallback(surfaceCallback)

            viewLifecycleOwner.lifecycleScope.launch {
                val savedVolume = com.brilato.coldplayer.data.prefs.PlayerPrefs.getVolume(requireContext())
                player?.volume = savedVolume
                // The callbacks may fire off the main thread; if the fragment is detached,
                // activity is null and nothing happens.
                app.onRebufferStarted  = { activity?.runOnUiThread { rebufferView.show(app.livePlayer) } }
                app.onRebufferFinished = { activity?.runOnUiThread { rebufferView.hide() } }
                app.onStreamError      = { msg ->
                    activity?.runOnUiThread {
                        streamBufferingView.hide()
                        showStreamError(msg)
                    }
                }
                // Recovery-Status → Buffering-Overlay synchronisieren
                app.recoveryManager.isReconnecting.observe(viewLifecycleOwner) { reconnecting ->
                    if (reconnecting) streamBufferingView.show(app.livePlayer)
                    else              streamBufferingView.hide()
                }
                // If the stream is already ready when this runs, a leftover rebuffer overlay is
                // hidden.
                if (player?.playbackState == Player.STATE_READY) {
                    rebufferView.hide()
                }
            }
        }

    private fun showStreamError(message: String) {
        tvStreamError.text       = message
        tvStreamError.visibility = View.VISIBLE
    }

    private fun hideStreamError() {
        tvStreamError.visibility = View.GONE
    }

    /**
     * Vorschau mit Lizenzcheck.
     */
    private fun startPreview(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        when (val perm = app.licenseManager.currentPermission) {
            is PlaybackPermission.Allowed,
            is PlaybackPermission.OfflineAllowed -> {
                startPreviewInternal(channel)
            }
            is PlaybackPermission.Blocked -> {
                showStreamError(perm.reason)
                viewLifecycleOwner.lifecycleScope.launch {
                    app.licenseManager.refreshStatus()
                    val updated = app.licenseManager.currentPermission
                    // On success only the error text is hidden; the preview is not started from
                    // here.
                    if (updated is PlaybackPermission.Allowed ||
                        updated is PlaybackPermission.OfflineAllowed) {
                        hideStreamError()
                    }
                }
            }
        }
    }

    private fun startPreviewInternal(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        val p  = player ?: return

        // -1 when there is no category item at the focused index.
        val favListId = catAdapter.getItem(catFocusIdx)?.favListId ?: -1
        val ctx = requireContext()
        com.brilato.coldplayer.data.prefs.LastPlayedPrefs.save(
            ctx, channel.channelNumber, channel.groupTitle ?: "", favListId)
        tvVideoChNum.text = getString(R.string.ltv_ch_num_format, channel.channelNumber)
        tvVideoLabel.text = channel.name

        val sameUrl    = app.livePlayerUrl     == channel.streamUrl
        // Reload when the stream URL differs or the player is idle; otherwise the running stream
        // is kept and only re-attached to this surface.
        val needReload = !sameUrl              || p.playbackState == Player.STATE_IDLE

        if (!needReload) {
            // Same stream still loaded: the surface is re-attached and playback resumes without
            // preparing again.
            p.setVideoSurfaceView(surfaceView)
            if (!p.isPlaying) p.play()
            return
        }

        // Neues Recovery-Tracking starten
        tvVideoTitle.text = ""
        tvVideoTime.text  = ""
        setVideoProgressWidth(0)
        streamBufferingView.hide()
        rebufferView.hide()
        hideStreamError()
        // Drops a pending loading overlay from the previous channel so it cannot appear over the
        // new one.
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        app.resetPlaybackStarted()
        app.recoveryManager.onChannelSwitched(channel.streamUrl)

        player = app.livePlayer
        val pp = player ?: return
        // Stored before prepare so the next call compares against this channel's URL.
        app.livePlayerUrl = channel.streamUrl
        pp.setVideoSurfaceView(surfaceView)

        pp.setMediaItem(MediaItem.fromUri(channel.streamUrl))
        pp.prepare()
        pp.playWhenReady = true
    }

    private fun updateVideoOverlay(channel: Channel, now: com.brilato.coldplayer.data.epg.model.EpgProgram?) {
        tvVideoLabel.text = channel.name
        if (now != null) {
            tvVideoTitle.text = now.title
            tvVideoTime.text  = "🕐 ${timeFmt.format(Date(now.start))}   ${dateFmt.format(Date(now.start))}"
            val nowMs = System.currentTimeMillis()
            // Example: start 20:00, stop 21:00, now 20:15 gives 15 * 100 / 60 = 25 %. The stop >
            // start check avoids a division by zero, and coerceIn clamps times before start or
            // after stop.
            setVideoProgressWidth(if (now.stop > now.start)
                ((nowMs - now.start) * 100L / (now.stop - now.start)).toInt().coerceIn(0, 100) else 0)
        } else {
            tvVideoTitle.text = ""; tvVideoTime.text = ""; setVideoProgressWidth(0)
        }
    }

    private fun setVideoProgressWidth(percent: Int) {
        // Posted so the parent has been laid out; a parent 400 px wide at 25 % gives 100 px.
        vVideoProgress.post {
            val parent = vVideoProgress.parent as? View ?: return@post
            val lp = vVideoProgress.layoutParams
            lp.width = (parent.width * percent / 100f).toInt().coerceAtLeast(0)
            vVideoProgress.layoutParams = lp
        }
    }

    // ── D-Pad Hauptdispatcher ─────────────────────────────────────────────────

    fun handleDpadKey(keyCode: Int, isRepeat: Boolean = false): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN    -> scrollActivePanel(+1, isRepeat)
        KeyEvent.KEYCODE_DPAD_UP      -> scrollActivePanel(-1, isRepeat)
        KeyEvent.KEYCODE_DPAD_RIGHT   -> {
            movePanelRight()
            true
        }
        KeyEvent.KEYCODE_DPAD_LEFT    -> {
            movePanelLeft()
            true
        }
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER        -> when {
            activePanel == Panel.ICON_BAR -> iconDelegate.handleKey(keyCode)
            // Center or Enter opens fullscreen only from the EPG panel with the video area
            // focused; otherwise false lets the key fall through.
            activePanel == Panel.EPG && videoAreaFocused -> {
                selectedChannel?.let { launchFullscreen(it) }
                true
            }
            else -> false
        }
        else -> false
    }
}
