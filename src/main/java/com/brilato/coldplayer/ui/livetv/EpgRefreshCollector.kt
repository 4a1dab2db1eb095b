package com.brilato.coldplayer.ui.livetv

import android.util.Log
import com.brilato.coldplayer.ColdPlayerApp
import kotlinx.coroutines.flow.FlowCollector

/**
 * EpgRefreshCollector — das `collect`-Lambda von
 * [ObserveEpgRefreshAction].
 *
 * Reagiert auf jedes emittierte Refresh-Signal:
 *  - lädt EPG für den aktuellen `epgChannel`
 *  - lädt Programme für alle Kanäle im Kanal-Adapter
 */
internal class EpgRefreshCollector(
    private val fragment: LiveTvFragment,
    private val app: ColdPlayerApp
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        Log.d("ColdPlayer/EPG", "observeEpgRefresh: EPG frisch geladen → lade EPG für ${fragment.epgChannel?.name}")
        val total = app.epgRepository.cachedCount()
        Log.d("ColdPlayer/EPG", "observeEpgRefresh: EPG-Cache enthält $total Sendungen")
        // With no selected channel only the channel list below is refreshed.
        fragment.epgChannel?.let { fragment.loadEpg(it) }
        // mapNotNull drops any position where getItem returns null.
        val chs = (0 until fragment.chAdapter.itemCount).mapNotNull { fragment.chAdapter.getItem(it) }
        fragment.loadChannelPrograms(chs)
    }
}
