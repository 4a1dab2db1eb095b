package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

/** Öncelikli grubun kanallarını çek */
suspend fun priorityDeferredCoroutine(
    app: ColdPlayerApp,
    priorityGroup: String,
): List<Channel> =
    app.playlistRepository.getChannelsByGroupTitle(priorityGroup)
