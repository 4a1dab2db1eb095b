/*
 * Orders channels by rating, highest first; a null rating or one that does not parse as a number
 * counts as 0.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.Channel

import java.util.Comparator

class VodRecentlyWatchedRatingDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(b.rating?.toFloatOrNull() ?: 0f, a.rating?.toFloatOrNull() ?: 0f)
}
