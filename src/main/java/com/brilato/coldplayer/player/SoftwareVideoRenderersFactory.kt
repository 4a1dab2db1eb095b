/*
 * Asks the resampling audio factory for its full renderer set, then drops every
 * MediaCodecVideoRenderer. Video can then be decoded only by a remaining renderer, such as an
 * extension decoder, while audio keeps the 48000 Hz sink and the other renderers are returned
 * unchanged.
 */
package com.brilato.coldplayer.player

import android.content.Context
import android.os.Handler

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

// MediaCodecVideoRenderer'ı çıkarır; video yalnızca kalan (software/extension)
// renderer'larla çözülür.
@OptIn(UnstableApi::class)
class SoftwareVideoRenderersFactory(context: Context) : RenderersFactory {

    /**
     * Composition rather than subclassing, so the delegate's extension preference and audio sink
     * are reused as they are.
     */
    private val delegate: DefaultRenderersFactory = ResamplingAudioRenderersFactory(context)

    override fun createRenderers(
        eventHandler: Handler,
        videoListener: VideoRendererEventListener,
        audioListener: AudioRendererEventListener,
        textRendererOutput: TextOutput,
        metadataRendererOutput: MetadataOutput,
    ): Array<Renderer> {
        val default = delegate.createRenderers(
            eventHandler,
            videoListener,
            audioListener,
            textRendererOutput,
            metadataRendererOutput,
        )
        // MediaCodecVideoRenderer'ı çıkar → software decoder kullanılsın.
        return default.filterNot { it is MediaCodecVideoRenderer }.toTypedArray()
    }
}
