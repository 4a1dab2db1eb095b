/*
 * Moves a web page's fullscreen video view into the trailer root and back, hiding the normal
 * trailer container meanwhile. Showing saves the trailer dialog window's system UI flags, goes
 * immersive and fills the screen; hiding removes the view, restores those flags and shrinks the
 * window to 75% of the display.
 */
package com.brilato.coldplayer.ui.vod

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * WebChromeClient that handles fullscreen trailer playback.
 */
class VodPlayerTrailerWebChromeClient(
    private val trailerContainer: View,
    private val trailerRoot: ViewGroup,
    private val activity: VodPlayerActivity
) : WebChromeClient() {

    /**
     * Null when no fullscreen view is attached; hiding removes only this view.
     */
    private var customView: View? = null
    /**
     * Written only when showing finds a dialog window, so it stays 0 until then.
     */
    private var originalSystemUi = 0

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customView = view
        trailerContainer.visibility = View.GONE
        trailerRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = activity.trailerDialog
        dialog?.window?.let { w ->
            @Suppress("DEPRECATION")
            originalSystemUi = w.decorView.systemUiVisibility
            w.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            w.setGravity(android.view.Gravity.CENTER)
        }
    }

    override fun onHideCustomView() {
        customView?.let { trailerRoot.removeView(it) }
        customView = null
        trailerContainer.visibility = View.VISIBLE
        val dialog = activity.trailerDialog
        dialog?.window?.let { w ->
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = originalSystemUi
            // A 1080x1920 display gives an 810x1440 window.
            val w75 = (activity.resources.displayMetrics.widthPixels * 0.75).toInt()
            val h75 = (activity.resources.displayMetrics.heightPixels * 0.75).toInt()
            w.setLayout(w75, h75)
            w.setGravity(android.view.Gravity.CENTER)
        }
    }
}
