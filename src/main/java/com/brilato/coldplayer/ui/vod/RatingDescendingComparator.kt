/*
 * Orders channels by rating, highest first, by comparing b before a.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.Channel

private class RatingDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Missing or unparsable ratings count as 0, so "abc" sorts alongside "0".
        val ra = a.rating?.toFloatOrNull() ?: 0f
        val rb = b.rating?.toFloatOrNull() ?: 0f
        return rb.compareTo(ra)
    }
}
