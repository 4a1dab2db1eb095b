package com.brilato.coldplayer.ui.livetv

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.player.PlayerStateEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@UnstableApi

class FullscreenPlayerActivity : AppCompatActivity() {

    private suspend fun collectPlayerStateEvents(app: ColdPlayerApp) {
        app.playerStateEvents.collect { event ->
            when (event) {
                is PlayerStateEvent.BufferingStateChanged -> {
                    if (event.isBuffering) {
                        if (event.isInitial) {
                            initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                            // Repeated initial-buffering events restart the 2000 ms delay, and the
                            // earlier callback is removed first so only one is ever pending. Loads
                            // that end within 2 s never show the initial overlay.
                            initialLoadingHandler.postDelayed(initialLoadingRunnable, 2000L)
                            rebufferView.hide()
                        } else {
                            // Mid-playback buffering replaces the initial overlay, so the pending
                            // initial callback is cancelled too.
                            bufferingView.hide()
                            initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                            rebufferView.show(event.percentage)
                        }
                    } else {
                        bufferingView.hide()
                        rebufferView.hide()
                        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    }
                }
                is PlayerStateEvent.PlayerRebuilt -> {
                    // Remove old listener from the old player before swapping
                    videoSizeListener?.let { player?.removeListener(it) }
                    player = event.newPlayer as ExoPlayer
                    // Re-attach video size listener to the new player
                    val listener = object : Player.Listener {
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            // Media3 reports 0×0 while the size is unknown. Skipping it keeps the
                            // last real dimensions for aspect and resolution display.
                            if (videoSize.width > 0 && videoSize.height > 0) {
                                videoWidth = videoSize.width
                                videoHeight = videoSize.height
                                tvResolution.text = "${videoSize.width}×${videoSize.height}"
                                // Only AUTO depends on the stream's size. Other modes keep their
                                // layout when the resolution changes.
                                if (aspectMode == AspectMode.AUTO) applyAspectMode()
                            }
                        }
                    }
                    player?.addListener(listener)
                    videoSizeListener = listener
                    // Reattach surface to the live player
                    val livePlayer = (application as ColdPlayerApp).livePlayer
                    livePlayer.setVideoSurfaceView(surfaceView)
                    // Resume playback at the current position
                    if (livePlayer.isPlaying || livePlayer.playWhenReady) {
                        // This only runs when playback is active or requested. A paused player is
                        // left where it is.
                        livePlayer.seekTo(livePlayer.currentPosition)
                    }
                }
                is PlayerStateEvent.ErrorOccurred -> {
                    // This cancels the pending initial overlay so it cannot appear over the retry
                    // view 2 s later.
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    bufferingView.showRetry(event.retryCount, event.maxRetries)
                }
                is PlayerStateEvent.RecoveryStarted -> { /* no-op */ }
                is PlayerStateEvent.RecoverySucceeded -> {
                    bufferingView.hide()
                }
                is PlayerStateEvent.RecoveryFailed -> {
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    val msg = event.errorMessage ?: getString(R.string.stream_error)
                    bufferingView.showError(msg)
                }
                is PlayerStateEvent.CodecCapabilityError -> {
                    // Codec not supported on this device — show specific error
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    val msg = event.errorMessage ?: getString(R.string.stream_codec_error)
                    bufferingView.showCodecError(msg, event.videoWidth, event.videoHeight)
                }
                is PlayerStateEvent.SoftwareDecoderFallbackStarted -> {
                    // Software decoder fallback started — show buffering while the player is rebuilt.
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    // Progress starts at 0 because the rebuilt player has loaded nothing yet.
                    bufferingView.showBuffering(0)
                }
            }
        }
    }

    private suspend fun loadEpgRows(
        channels: List<Channel>,
        app: ColdPlayerApp,
        windowStart: Long,
        windowEnd: Long
    ) {
        val rows = channels.map { channel ->
            val epgChId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
            // A channel with no resolvable EPG id still gets a row with no programs, so the grid
            // keeps one row per channel, in input order.
            val programs = if (epgChId != null) {
                app.epgRepository.getProgramsInWindow(epgChId, windowStart, windowEnd)
            } else emptyList()
            FullscreenEpgAdapter.RowData(channel, programs)
        }
        epgAdapter.submitRows(rows, currentChannel?.id ?: -1L)
        showInfoForChannelRow(epgAdapter.selectedChannelIndex)
    }

    private class EpgRefreshCollector(
        private val activity: FullscreenPlayerActivity
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            // With no current channel, neither the overlay nor the grid is refreshed.
            activity.currentChannel?.let { ch ->
                activity.updateOverlayForChannel(ch)
                if (activity.state == FsState.OVERLAY_CHANNEL_LIST) {
                    val navItem = activity.allNavGroups.getOrNull(activity.currentNavGroupIndex)
                    // A favListId of -1 marks a plain group. A favourite list missing from the map
                    // yields an empty grid.
                    val groupChannels = if (navItem != null && navItem.favListId != -1) {
                        activity.favListChannelsMap[navItem.favListId] ?: emptyList()
                    } else {
                        // With no nav item, the empty name matches only channels whose group title
                        // is empty.
                        val groupName = navItem?.displayName ?: ""
                        activity.allChannels.filter { it.groupTitle.equals(groupName, ignoreCase = true) }
                    }
                    activity.loadEpgForGrid(groupChannels)
                }
            }
        }
    }

    private class PlaylistImportCollector(
        private val refreshNotified: Ref.BooleanRef,
        private val activity: FullscreenPlayerActivity
    ) : FlowCollector<PlaylistRepository.ImportProgress> {
        override suspend fun emit(value: PlaylistRepository.ImportProgress) {
            when (value) {
                is PlaylistRepository.ImportProgress.Downloading,
                is PlaylistRepository.ImportProgress.Parsing -> {
                    // Downloading and Parsing can both arrive, possibly many times, so the flag
                    // limits this to one toast per import. Finished resets it so the next import
                    // announces itself again.
                    if (!refreshNotified.element) {
                        refreshNotified.element = true
                        activity.toast(activity.getString(R.string.playlist_updating))
                    }
                }
                is PlaylistRepository.ImportProgress.Finished -> {
                    refreshNotified.element = false
                    val msg = when (val r = value.result) {
                        is PlaylistRepository.ImportResult.Success ->
                            activity.getString(R.string.playlist_update_complete, r.channelCount)
                        is PlaylistRepository.ImportResult.OfflineFallback ->
                            activity.getString(R.string.status_offline_fallback, r.cachedCount, r.reason)
                        is PlaylistRepository.ImportResult.Error ->
                            activity.getString(R.string.status_import_error, r.message)
                    }
                    activity.toast(msg)
                    // This runs for every result, including errors and offline fallback.
                    activity.refreshChannelDataPreservingCurrent()
                }
                is PlaylistRepository.ImportProgress.VodSeriesFinished -> { /* no-op */ }
            }
        }
    }
}
