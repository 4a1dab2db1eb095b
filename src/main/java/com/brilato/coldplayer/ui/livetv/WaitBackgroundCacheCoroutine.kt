package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import kotlinx.coroutines.flow.first

/** Fallback: canlı TV cache'i arka planda bitince tetiklenir. */
suspend fun waitBackgroundCacheCoroutine(app: ColdPlayerApp, fragment: LiveTvFragment) {
    app.playlistRepository.backgroundCacheReady.first()
    // first() suspends until the cache emits once; a fragment detached meanwhile is not updated.
    if (!fragment.isAdded) return

    // Skeleton fazından çık
    fragment.isSkeletonPhase = false
    fragment.loadChannels(true, false)
}
