/*
 * Fetches series categories and the series list for one set of credentials at the same time,
 * pairing categories first with series second.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamSeries

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Dizi kategorilerini ve dizileri paralel yükle.
 */
internal suspend fun CoroutineScope.loadSeriesCategoriesAndSeries(
    creds: XtreamCredentials
): Pair<List<XtreamCategory>, List<XtreamSeries>> = coroutineScope {
    val catDef = async { XtreamApi.fetchSeriesCategories(creds) }
    // Both requests run at once because this starts before any await, and the function returns
    // only after both lists arrive.
    val seriesDef = async { XtreamApi.fetchSeries(creds) }
    catDef.await() to seriesDef.await()
}
