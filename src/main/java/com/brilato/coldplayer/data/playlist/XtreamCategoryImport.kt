/*
 * Fetches series categories and the series list concurrently in the caller's scope and returns
 * them as a pair once both finish.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/** Loads categories and series in parallel and returns both once each has finished. */
private suspend fun CoroutineScope.importXtreamCategoryAndSeries(effectiveCreds: Ref.ObjectRef<XtreamCredentials>): Pair<List<XtreamCategory>, List<XtreamSeries>> {
    // Both requests start before either is awaited, so they overlap; each reads the Ref's
    // credentials when its coroutine runs.
    val catDef = async { XtreamApi.fetchSeriesCategories(effectiveCreds.element) }
    val seriesDef = async { XtreamApi.fetchSeries(effectiveCreds.element) }

    // A failure in either async fails this scope.
    val seriesCategories = catDef.await()
    val seriesList = seriesDef.await()
    return Pair(seriesCategories, seriesList)
}
