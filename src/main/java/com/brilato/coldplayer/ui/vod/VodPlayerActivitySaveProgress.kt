package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp

/** Speichert den aktuellen Wiedergabe-Fortschritt für diesen VOD-Eintrag. */
internal suspend fun VodPlayerActivity.saveProgress(
    app: ColdPlayerApp,
    pos: Long,
    dur: Long,
) {
    // Keyed by playlist, channel number and episode, as in the lookup in checkResume.
    app.watchProgressRepository.save(playlistUrl, channelNumber, pos, dur, episodeId)
}
