/*
 * Builds an audio sink whose processor chain converts decoded audio to 48000 Hz with Sonic after
 * an optional silence-skipping stage. All other renderer creation is inherited from the default
 * factory, with extension renderers preferred.
 */
package com.brilato.coldplayer.player

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor

// Ses çıkışını SonicAudioProcessor ile 48000 Hz'e resample eden renderers factory.
class ResamplingAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {

    init {
        // Extension renderer'ları varsa MediaCodec renderer'larına tercih et.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
    }

    @OptIn(UnstableApi::class)
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Sonic is the last processor in the chain, so audio reaches the output at 48000 Hz
        // whatever rate the decoder produced.
        val sonic = SonicAudioProcessor().apply {
            setOutputSampleRateHz(48000)
        }
        // The first argument adds no extra processors. The silence-skipping processor only acts
        // when the player turns silence skipping on.
        val chain = DefaultAudioSink.DefaultAudioProcessorChain(
            emptyArray(),
            SilenceSkippingAudioProcessor(),
            sonic,
        )
        // Apart from the processor chain, the builder keeps its default settings.
        return DefaultAudioSink.Builder(context)
            .setAudioProcessorChain(chain)
            .build()
    }
}
