/*
 * Fetches VOD categories and VOD streams for one set of credentials at the same time and returns
 * them as a pair, with categories first.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamVodStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Film kategorilerini ve filmleri paralel yükle.
 */
suspend fun kotlinx.coroutines.CoroutineScope.loadVodCategoriesAndStreams(
    creds: XtreamCredentials
): Pair<List<XtreamCategory>, List<XtreamVodStream>> = coroutineScope {
    val catDef = async { XtreamApi.fetchVodCategories(creds) }
    val streamDef = async { XtreamApi.fetchVodStreams(creds) }
    // Awaiting the categories first does not delay the streams, which are already loading; an
    // exception from either fetch cancels the other.
    catDef.await() to streamDef.await()
}
