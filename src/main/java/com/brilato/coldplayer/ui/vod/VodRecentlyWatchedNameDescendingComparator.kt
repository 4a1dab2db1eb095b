/*
 * Orders channels by name from Z to A, ignoring case by lowercasing both names with the root
 * locale.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.Channel

import java.util.Comparator
import java.util.Locale

class VodRecentlyWatchedNameDescendingComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(b.name.lowercase(Locale.ROOT), a.name.lowercase(Locale.ROOT))
}
