/*
 * Fetches live categories and live streams for one set of credentials at the same time and returns
 * both as a pair, with categories first.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamLiveStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Canlı TV kategorilerini ve kanallarını paralel yükle.
 */
suspend fun kotlinx.coroutines.CoroutineScope.loadLiveCategoriesAndStreams(
    creds: XtreamCredentials
): Pair<List<XtreamCategory>, List<XtreamLiveStream>> = coroutineScope {
    val catDef = async { XtreamApi.fetchLiveCategories(creds) }
    val streamDef = async { XtreamApi.fetchLiveStreams(creds) }
    // Both requests overlap because each async starts before either await; if either fetch throws,
    // coroutineScope cancels the other and rethrows.
    catDef.await() to streamDef.await()
}
