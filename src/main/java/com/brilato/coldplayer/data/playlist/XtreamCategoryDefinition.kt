package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials

/**
 * Canlı TV kategori listesini çeker.
 */
suspend fun fetchXtreamCategoryDefinition(
    effectiveCreds: XtreamCredentials,
): List<XtreamCategory> = XtreamApi.fetchLiveCategories(effectiveCreds)
