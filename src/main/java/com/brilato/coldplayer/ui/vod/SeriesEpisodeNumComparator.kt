/*
 * Orders episodes by ascending episode number, using that number's own compareTo.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.XtreamEpisode

private class SeriesEpisodeNumComparator : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode) = a.episodeNum.compareTo(b.episodeNum)
}
