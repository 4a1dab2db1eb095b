package com.brilato.coldplayer.data.playlist.model

// ── Xtream Codes API Data Models ────────────────────────────────────────

data class XtreamCategory(
    val categoryId: String,
    val categoryName: String,
    val parentId: String? = null
)
