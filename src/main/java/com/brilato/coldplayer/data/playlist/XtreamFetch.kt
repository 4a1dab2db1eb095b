/*
 * Loads the full Xtream catalog for one set of credentials in a single suspend call. Category
 * lists become id-to-name maps, and stream lists pass through unchanged.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Tüm 3 catalog endpoint'inden category + stream bilgilerini async çeker,
 * PlaylistRepository.XtreamFetchResult'a paketler. Altı çağrı paralel başlatılır,
 * sonuçlar sırayla beklenir.
 */
internal suspend fun fetchXtreamFetchResult(
    effectiveCreds: XtreamCredentials,
): PlaylistRepository.XtreamFetchResult = coroutineScope {
    // Because these run inside coroutineScope, if any of the six requests throws, the rest are
    // cancelled and the exception leaves this function.
    val liveCatDef     = async { XtreamApi.fetchLiveCategories(effectiveCreds)   }
    val vodCatDef      = async { XtreamApi.fetchVodCategories(effectiveCreds)    }
    val seriesCatDef   = async { XtreamApi.fetchSeriesCategories(effectiveCreds) }
    val liveStreamDef  = async { XtreamApi.fetchLiveStreams(effectiveCreds)      }
    val vodStreamDef   = async { XtreamApi.fetchVodStreams(effectiveCreds)       }
    val seriesDef      = async { XtreamApi.fetchSeries(effectiveCreds)           }

    // The arguments are positional, so live, VOD and series must stay in the constructor's order.
    // When a categoryId repeats, associate keeps the last name.
    PlaylistRepository.XtreamFetchResult(
        liveCatDef.await().associate   { it.categoryId to it.categoryName },
        vodCatDef.await().associate    { it.categoryId to it.categoryName },
        seriesCatDef.await().associate { it.categoryId to it.categoryName },
        liveStreamDef.await(),
        vodStreamDef.await(),
        seriesDef.await(),
    )
}
