/*
 * Reloads watch progress for the channels last shown, keyed by channel number, and redraws the
 * covers of the focused group.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp

internal suspend fun refreshProgress(app: ColdPlayerApp, fragment: VodFragment) {
    val plUrl = app.playlistRepository.playlistUrl ?: ""
    val progressList = app.watchProgressRepository.getForChannels(
        plUrl, fragment.lastChannelNumbers,
    )
    fragment.progressMap = progressList.associateBy { it.channelNumber }
    fragment.showCoversForGroup(fragment.groupFocusIdx)
}
