/*
 * Orders arbitrary values by episode number after casting both to XtreamEpisode, so null or other
 * types fail the cast.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.XtreamEpisode

internal class EpisodeNumComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as XtreamEpisode).episodeNum, (b as XtreamEpisode).episodeNum)
}
