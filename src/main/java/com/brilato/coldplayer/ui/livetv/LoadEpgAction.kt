package com.brilato.coldplayer.ui.livetv

import android.util.Log
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * LoadEpgAction — die `loadEpg`-Logik von LiveTvFragment.
 *
 * Holt EPG-Daten für [epgId] des Kanals [channel] und befüllt das
 * epgAdapter des Fragments mit dem Sendungsfenster. Wenn [updateOverlay]
 * true ist, wird danach auch das Video-Overlay aktualisiert.
 */
class LoadEpgAction(
    private val fragment: LiveTvFragment,
    private val app: ColdPlayerApp,
    private val epgId: String,
    private val channel: Channel,
    private val updateOverlay: Boolean
) {

    suspend fun load() {
        // Captured once so the EPG window and the progress bars refer to the same instant.
        val nowMs = System.currentTimeMillis()
        // 1min zurück + 4h voraus
        val programs = app.epgRepository.getProgramsInWindow(
            epgId, nowMs - 60_000L, nowMs + 4 * 60 * 60_000L
        )
        val current = app.epgRepository.getCurrentProgram(epgId)
        Log.d("ColdPlayer/EPG", "loadEpg: ${channel.name} → ${programs.size} Sendungen im Fenster, aktuell=${current?.title ?: "null"}")

        fragment.epgAdapter.submitList(programs.map { p ->
            val isCurrent = current != null && p.id == current.id
            // Only the current program gets a percentage, and stop > start avoids division by
            // zero. Multiplying by 100 before dividing keeps integer precision: 15 of 60 minutes
            // elapsed gives 25.
            val progress = if (isCurrent && p.stop > p.start) {
                ((nowMs - p.start) * 100 / (p.stop - p.start)).toInt().coerceIn(0, 100)
            } else {
                0
            }
            EpgAdapter.EpgItem(p, isCurrent, progress)
        })

        if (updateOverlay) {
            fragment.updateVideoOverlay(channel, current)
        }
    }
}
