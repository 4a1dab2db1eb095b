package com.brilato.coldplayer.data.playlist.model

/**
 * Channel category type.
 */
enum class ChannelCategory {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both.
     */
    LIVE_TV,
    MOVIE,
    SERIES,
    RADIO
}
