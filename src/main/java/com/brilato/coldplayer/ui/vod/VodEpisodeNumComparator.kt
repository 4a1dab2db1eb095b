package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.XtreamEpisode

private class VodEpisodeNumComparator : Comparator<XtreamEpisode> {
    /**
     * Ascending by episode number; ties return 0, so stable sorts keep input order.
     */
    override fun compare(a: XtreamEpisode, b: XtreamEpisode) = a.episodeNum.compareTo(b.episodeNum)
}
