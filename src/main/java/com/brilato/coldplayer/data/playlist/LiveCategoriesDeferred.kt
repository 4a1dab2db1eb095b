/*
 * Starts an async fetch of live categories on this scope; the credentials are read from the shared
 * reference when the coroutine body runs, not at call time.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal fun CoroutineScope.liveCategoriesDeferred(effectiveCreds: Ref.ObjectRef<XtreamCredentials>) =
    async {
        XtreamApi.fetchLiveCategories(effectiveCreds.element)
    }
