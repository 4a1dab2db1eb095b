/*
 * Orders channels by name from A to Z, ignoring case by lowercasing both with the root locale.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.Channel

import java.util.Comparator
import java.util.Locale

class VodRecentlyWatchedNameComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
