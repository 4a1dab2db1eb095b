package com.brilato.coldplayer.ui.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository

/**
 * Full-screen overlay for playlist and EPG loading: a spinner while the work has no known size,
 * a progress bar with the received bytes while a download reports its size.
 */
class PlaylistLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    var isAnimating = false
        private set

    private val spinner = ProgressBar(context)
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
    }

    init {
        setBackgroundColor(0xCC000000.toInt())
        isClickable = true
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val w = (360 * resources.displayMetrics.density).toInt()
            addView(spinner)
            addView(bar, LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(label)
        }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
    }

    fun startAnimation() {
        isAnimating = true
        spinner.visibility = VISIBLE
        bar.visibility = GONE
        label.text = context.getString(R.string.loading_playlist)
        visibility = VISIBLE
    }

    fun stopAndHide() {
        isAnimating = false
        visibility = GONE
    }

    /** Routes one import event: parsing keeps the spinner with a count, a download shows its bar. */
    fun setProgress(progress: PlaylistRepository.ImportProgress) {
        when (progress) {
            is PlaylistRepository.ImportProgress.Downloading -> updateProgress(progress)
            is PlaylistRepository.ImportProgress.Parsing -> {
                if (!isAnimating) startAnimation()
                setParsingText("${context.getString(R.string.loading_channels)} ${progress.channelCount}")
            }
            else -> {}
        }
    }

    /** Shows the determinate display; a download without a known size keeps the bar empty. */
    fun updateProgress(progress: PlaylistRepository.ImportProgress) {
        isAnimating = false
        spinner.visibility = GONE
        bar.visibility = VISIBLE
        visibility = VISIBLE
        when (progress) {
            is PlaylistRepository.ImportProgress.Downloading -> {
                val total = progress.totalBytes
                val percent = if (total > 0) (progress.bytesReceived * 100 / total).toInt() else 0
                bar.progress = percent
                val mb = progress.bytesReceived / (1024 * 1024)
                label.text = "${context.getString(R.string.loading_playlist)} $mb MB" +
                    if (total > 0) " ($percent%)" else ""
            }
            is PlaylistRepository.ImportProgress.Parsing ->
                label.text = "${context.getString(R.string.loading_channels)} ${progress.channelCount}"
            else -> bar.progress = 100
        }
    }

    fun setParsingText(text: String) {
        label.text = text
    }

    /** While the EPG refreshes the overlay shows (with the spinner if asked); afterwards it hides. */
    fun applyEpgState(refreshing: Boolean, withAnimation: Boolean) {
        if (!refreshing) { stopAndHide(); return }
        if (withAnimation) startAnimation() else { spinner.visibility = GONE; bar.visibility = GONE; visibility = VISIBLE }
        label.text = context.getString(R.string.fs_epg_loading)
    }
}
