package com.brilato.coldplayer.ui.vod

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Horizontal layout of one cover row in the horizontal VOD mode.
 */
class CoverRowLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

    /**
     * Scrolls so that the cover at [position] starts at the row's left edge; near the end of the
     * row the list stops at its last cover instead.
     */
    fun scrollToCoverLeftEdge(position: Int) = scrollToPositionWithOffset(position, 0)
}
