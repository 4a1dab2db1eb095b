package com.brilato.coldplayer.ui.livetv

import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.StreamBufferingView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    private val viewModel: FullscreenPlayerViewModel by viewModels()

    // ── ExoPlayer ──────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null

    // ── Views ──────────────────────────────────────────────────────────────────
    private lateinit var surfaceView: SurfaceView
    private lateinit var bufferingView: StreamBufferingView
    private lateinit var rebufferView: BufferPercentageView
    private lateinit var tvResolution: TextView
    private lateinit var rvChannelList: RecyclerView
    private lateinit var vCurrentTimeLine: View
    private lateinit var tvCurrentTime: TextView
    private lateinit var fsEpgInfoPanel: View
    private lateinit var tvInfoEpgTitle: TextView
    private lateinit var tvInfoEpgTime: TextView
    private lateinit var tvInfoEpgDesc: TextView

    // ── Adapters ───────────────────────────────────────────────────────────────
    private lateinit var epgAdapter: FullscreenEpgAdapter

    // ── State ──────────────────────────────────────────────────────────────────
    private var aspectMode = AspectMode.AUTO
    private var favListId = -1
    private var videoWidth = 0
    private var videoHeight = 0
    private val initialLoadingHandler = Handler(Looper.getMainLooper())
    private val initialLoadingRunnable = Runnable { initialLoadingRunnableLambda1(this@FullscreenPlayerActivity) }

    // ── Listeners ──────────────────────────────────────────────────────────────
    private var videoSizeListener:  Player.Listener? = null
    private val epgScrollCoordinator = EpgScrollCoordinator()
    private var epgAutoScrollJob: Job? = null
    private var epgWindowStartMs     = 0L
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ── EPG auto-scroll ────────────────────────────────────────────────────────

    private fun scrollToCurrentTime() {
        val now = System.currentTimeMillis()
        val density = resources.displayMetrics.density
        val pxPerMinute = 4f * density
        // The current-time line sits 45 minutes into the visible window
        val lineOffsetPx = (45f * pxPerMinute).toInt()
        // At 4 dp per minute and density 2 there are 8 px per minute, so the line sits 360 px from
        // the left. If now is 120 minutes after the window start, nowOffsetPx is 960 and scrollX
        // is 600. During the first 45 minutes the result is clamped to 0.
        val nowOffsetPx = ((now - epgWindowStartMs) / 60_000f * pxPerMinute).toInt()
        val scrollX = (nowOffsetPx - lineOffsetPx).coerceAtLeast(0)
        // Sets the floor and the target to the same value, so the grid opens with the current time
        // under the line.
        epgScrollCoordinator.setMinScrollX(scrollX)
        epgScrollCoordinator.scrollTo(scrollX)
        vCurrentTimeLine.visibility = View.VISIBLE
        val lp = vCurrentTimeLine.layoutParams as FrameLayout.LayoutParams
        lp.leftMargin = lineOffsetPx
        vCurrentTimeLine.layoutParams = lp
    }

    private fun startEpgAutoScroll() {
        epgAutoScrollJob?.cancel()
        epgAutoScrollJob = lifecycleScope.launch {
            // Waits a minute before the first step, so the first refresh comes 60 seconds after
            // start. The line margin stays fixed; only the scroll moves. The loop ends when the
            // job is cancelled or lifecycleScope is destroyed.
            while (true) {
                delay(60_000)
                val now = System.currentTimeMillis()
                val density = resources.displayMetrics.density
                val pxPerMinute = 4f * density
                val lineOffsetPx = (45f * pxPerMinute).toInt()
                val nowOffsetPx = ((now - epgWindowStartMs) / 60_000f * pxPerMinute).toInt()
                val scrollX = (nowOffsetPx - lineOffsetPx).coerceAtLeast(0)
                epgScrollCoordinator.setMinScrollX(scrollX)
                epgScrollCoordinator.scrollTo(scrollX)
                // timeFmt is not thread-safe. Here it runs only on the main thread, because
                // lifecycleScope dispatches to Main.
                tvCurrentTime.text = timeFmt.format(Date())
            }
        }
    }

    private fun stopEpgAutoScroll() {
        epgAutoScrollJob?.cancel()
        epgAutoScrollJob = null
        epgScrollCoordinator.clear()
        epgAdapter.clearEpgFocus()
        epgAdapter.submitRows(emptyList())
        vCurrentTimeLine.visibility = View.GONE
        // Lets focus reach the channel rows again once the EPG grid is emptied.
        rvChannelList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        tvInfoEpgTitle.text = ""
        tvInfoEpgTime.text = ""
        tvInfoEpgDesc.text = ""
        // INVISIBLE rather than GONE keeps the panel's space in the layout.
        fsEpgInfoPanel.visibility = View.INVISIBLE
    }


    private fun initPlayer() {
        val app = application as ColdPlayerApp
        player  = app.livePlayer
        surfaceView.holder.addCallback(surfaceCallback)
        // Posted so the aspect mode is applied after layout, when the surface has a size.
        surfaceView.post { applyAspectMode() }
        applySubtitles()

        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are skipped so the stored size and the label keep the last real
                // value.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    videoWidth  = videoSize.width
                    videoHeight = videoSize.height
                    tvResolution.text = "${videoSize.width}×${videoSize.height}"
                    if (aspectMode == AspectMode.AUTO) applyAspectMode()
                }
            }
        }
        player?.addListener(listener)
        videoSizeListener = listener

        lifecycleScope.launch {
            val hasVideo = app.streamRemoveManager.hasLiveChannels()
            if (!hasVideo) {
                bufferingView.hide()
            }
            // Playback is already running from elsewhere. The shared player is reused without
            // re-preparing, so the stream keeps playing.
            if (app.isPlaybackActive && app.livePlayer?.playbackState != Player.STATE_IDLE) {
                player = app.livePlayer
                val url = app.livePlayerUrl
                val matched = if (url != null) {
                    app.streamRemoveManager.findChannelByUrl(this@FullscreenPlayerActivity, url)
                } else null
                if (matched != null) {
                    playChannelInternal(matched)
                    startAdapters()
                    return@launch
                }
                val favRepo = app.favoritesRepository
                val defaultFavList = favRepo.getDefaultFavoriteListNow()
                if (defaultFavList != null) {
                    val defaultId = defaultFavList.id
                    favListId = defaultId
                    val channels = viewModel.channels.first()
                    val currentIdx = channels.indexOfFirst { it.streamUrl == app.livePlayerUrl }
                    // The group is changed at once only when the playing URL is among the loaded
                    // channels and the group differs. Otherwise the change is retried after 300
                    // ms.
                    if (currentIdx >= 0 && defaultId != viewModel.selectedGroupId.value) {
                        viewModel.setGroup(defaultId)
                    } else {
                        lifecycleScope.launch {
                            delay(300)
                            // Skipped if favListId changed or the group was set in the meantime.
                            if (favListId == defaultId && viewModel.selectedGroupId.value != defaultId) {
                                viewModel.setGroup(defaultId)
                            }
                        }
                    }
                }
                lifecycleScope.launch {
                    // Adapters start 50 ms later, after any group change above has been issued.
                    delay(50)
                    startAdapters()
                }
                return@launch
            }
            app.resetPlaybackStarted()
            val prefs = LastPlayedPrefs.load(this@FullscreenPlayerActivity)
            player = app.livePlayer
            if (prefs != null && hasVideo) {
                // Clears the group so the lookup searches all channels.
                viewModel.setGroup(null)
                val allChannels = viewModel.channels.first()
                val idx = allChannels.indexOfFirst {
                    // The last-played channel is matched by number and group title, not by URL.
                    it.channelNumber == prefs.channelNumber && it.groupTitle == prefs.groupTitle
                }
                if (idx >= 0) {
                    pendingStartIndex = idx
                    val ch = allChannels[idx]
                    player?.let { p ->
                        val streamUrl = ch.streamUrl
                        app.livePlayerUrl = streamUrl
                        LastPlayedPrefs.save(this@FullscreenPlayerActivity, ch.channelNumber, ch.groupTitle ?: "", favListId)
                        // Repeat is off so a live stream that ends is not replayed from the start.
                        p.repeatMode = androidx.media3.common.Player.REPEAT_MODE_OFF
                        p.setVideoSurfaceView(surfaceView)
                        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(streamUrl))
                        p.prepare()
                        p.playWhenReady = true
                        app.recoveryManager.onChannelSwitched(streamUrl)
                    }
                    startAdapters()
                } else {
                    player?.let { p ->
                        p.repeatMode = androidx.media3.common.Player.REPEAT_MODE_OFF
                        p.setVideoSurfaceView(surfaceView)
                        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(""))
                        p.prepare()
                    }
                    startAdapters()
                }
            } else if (hasVideo) {
                startAdapters()
            } else if (app.streamRemoveManager.hasLiveM3u()) {
                startAdapters()
            }
        }
    }

    private fun playChannel(channel: Channel) {
        val app = application as ColdPlayerApp
        // Allowed and OfflineAllowed both play. Blocked shows a toast, notifies the license
        // manager and leaves the player untouched.
        when (app.licenseManager.currentPermission) {
            is PlaybackPermission.Allowed,
            is PlaybackPermission.OfflineAllowed -> {}
            is PlaybackPermission.Blocked -> {
                Toast.makeText(this, R.string.license_blocked, Toast.LENGTH_LONG).show()
                lifecycleScope.launch { app.licenseManager.refreshAndShowActivationDialogIfNeeded(this@FullscreenPlayerActivity) }
                return
            }
        }
        playChannelInternal(channel)
    }

    private fun playChannelInternal(channel: Channel) {
        val app = application as ColdPlayerApp
        player  = app.livePlayer
        // Without a shared player nothing is saved or played.
        player ?: return
        // Saved even when the channel is already playing, so reselecting it still records the last
        // channel and list.
        LastPlayedPrefs.save(this, channel.channelNumber, channel.groupTitle ?: "", favListId)
        // Same stream: only the surface is rebound and playback resumed. There is no prepare, so
        // no rebuffer.
        if (app.livePlayerUrl == channel.streamUrl) {
            player?.setVideoSurfaceView(surfaceView)
            if (player?.isPlaying == false) player?.play()
            return
        }
        bufferingView.hide()
        rebufferView.hide()
        // Cancels the pending loading callback so it does not fire for the previous stream.
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        app.resetPlaybackStarted()
        app.recoveryManager.onChannelSwitched(channel.streamUrl)
        player = app.livePlayer
        player?.let { p ->
            val streamUrl = channel.streamUrl
            // The URL is stored before prepare so the same-stream check and the resume branch in
            // initPlayer see the new channel.
            app.livePlayerUrl = streamUrl
            p.setVideoSurfaceView(surfaceView)
            p.setMediaItem(MediaItem.fromUri(streamUrl))
            p.prepare()
            p.playWhenReady = true
        }
    }


}
