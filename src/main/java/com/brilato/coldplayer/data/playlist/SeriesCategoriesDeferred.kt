/*
 * Starts an async fetch of series categories on this scope; the credentials are read from the
 * shared reference when the coroutine body runs, not at call time.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal fun CoroutineScope.seriesCategoriesDeferred(effectiveCreds: Ref.ObjectRef<XtreamCredentials>) =
    async {
        XtreamApi.fetchSeriesCategories(effectiveCreds.element)
    }
