package com.brilato.coldplayer.ui.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Player
import com.brilato.coldplayer.R

/**
 * Centre overlay over the video for the stream's state: buffering with a percentage, a retry
 * count, or an error text. Hidden otherwise.
 */
class StreamBufferingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(0xB3000000.toInt())
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        isFocusable = false
        visibility = GONE
    }

    /** 0 (or less) shows the text alone, as long as no percentage is known. */
    fun showBuffering(percent: Int) {
        val label = context.getString(R.string.stream_buffering)
        display(if (percent > 0) "$label ${percent.coerceAtMost(100)}%" else label)
    }

    fun show(player: Player) = showBuffering(player.bufferedPercentage)

    fun showRetry(attempt: Int, maxAttempts: Int) =
        display("${context.getString(R.string.stream_retrying)} ($attempt/$maxAttempts)")

    fun showError(message: String) = display(message)

    fun showCodecError(message: String, videoWidth: Int, videoHeight: Int) =
        display(if (videoWidth > 0 && videoHeight > 0) "$message (${videoWidth}x$videoHeight)" else message)

    fun hide() {
        visibility = GONE
    }

    private fun display(value: String) {
        text = value
        visibility = VISIBLE
    }
}
