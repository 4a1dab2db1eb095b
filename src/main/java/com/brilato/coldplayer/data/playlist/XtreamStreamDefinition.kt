package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamLiveStream

/**
 * Canlı TV stream listesini çeker.
 */
suspend fun fetchXtreamStreamDefinition(
    effectiveCreds: XtreamCredentials,
): List<XtreamLiveStream> = XtreamApi.fetchLiveStreams(effectiveCreds)
