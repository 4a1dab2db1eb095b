/*
 * Orders server info newest first by comparing createdAt strings with the arguments swapped.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.PlaylistServerInfo
import kotlin.comparisons.compareValues

/** Sort server info DESC by createdAt. */
class PlaylistServerInfoComparator : Comparator<PlaylistServerInfo> {
    /**
     * A null createdAt is compared as an empty string, so it sorts last.
     */
    override fun compare(a: PlaylistServerInfo, b: PlaylistServerInfo): Int =
        compareValues(b.createdAt ?: "", a.createdAt ?: "")
}
