/*
 * Defines three fixed Media3 buffer configurations, growing from FAST_SWITCH to ROBUST, each with
 * a display label. toLoadControl builds a fresh DefaultLoadControl from a profile's four
 * durations.
 */
package com.brilato.coldplayer.player

import androidx.media3.exoplayer.DefaultLoadControl

/**
 * Buffer-Profile mit festen Puffergrenzen fuer den Player.
 */
enum class BufferProfile(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val label: String,
) {
    /** Kleinster Buffer fuer schnellen Kanalwechsel. */
    FAST_SWITCH(
        minBufferMs = 1_500,
        maxBufferMs = 5_000,
        bufferForPlaybackMs = 1_000,
        bufferForPlaybackAfterRebufferMs = 1_500,
        label = "Schnell",
    ),

    /** Mittlerer Buffer. */
    NORMAL(
        minBufferMs = 5_000,
        maxBufferMs = 10_000,
        bufferForPlaybackMs = 2_500,
        bufferForPlaybackAfterRebufferMs = 5_000,
        label = "Normal",
    ),

    /** Groesster Buffer. */
    ROBUST(
        minBufferMs = 10_000,
        maxBufferMs = 50_000,
        bufferForPlaybackMs = 5_000,
        bufferForPlaybackAfterRebufferMs = 10_000,
        label = "Robust",
    ),
    ;

    /**
     * Erzeugt eine [DefaultLoadControl] mit diesem Buffer-Profil.
     */
    fun toLoadControl(): DefaultLoadControl {
        // Arguments go in min, max, playback, after-rebuffer order. Media3 requires each playback
        // threshold to be at most minBufferMs, and every profile keeps that rule; for example,
        // ROBUST uses 5000 and 10000 against a minimum of 10000.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            .build()
    }
}
