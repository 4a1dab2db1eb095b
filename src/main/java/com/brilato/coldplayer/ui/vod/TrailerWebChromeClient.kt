/*
 * Swaps the trailer dialog between its normal layout and a fullscreen view supplied by the web
 * page. onShowCustomView hides trailerContainer, adds the page's view to trailerRoot, saves the
 * decor's UI flags and stretches the window, and onHideCustomView undoes each step. The two calls
 * share customView and originalSystemUi, so a hide is expected to follow a show.
 */
package com.brilato.coldplayer.ui.vod

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * WebChromeClient that handles fullscreen custom views within the trailer dialog.
 */
class TrailerWebChromeClient(
    private val trailerContainer: View,
    private val trailerRoot: ViewGroup,
    private val helper: VodDetailDialogHelper
) : WebChromeClient() {

    private var customView: View? = null
    /**
     * Stays 0 until a show runs, so a hide before any show writes 0 back to the decor.
     */
    private var originalSystemUi = 0

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customView = view
        trailerContainer.visibility = View.GONE
        trailerRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val window = helper.trailerDialog?.window
        if (window != null) {
            originalSystemUi = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            window.setGravity(Gravity.CENTER)
        }
    }

    override fun onHideCustomView() {
        customView?.let { trailerRoot.removeView(it) }
        customView = null
        trailerContainer.visibility = View.VISIBLE

        val window = helper.trailerDialog?.window
        if (window != null) {
            window.decorView.systemUiVisibility = originalSystemUi
            // Resizes to three quarters of the screen rather than to the size held before the
            // show, so a 1080x1920 pixel display gives 810x1440.
            window.setLayout(
                (helper.context.resources.displayMetrics.widthPixels * 0.75).toInt(),
                (helper.context.resources.displayMetrics.heightPixels * 0.75).toInt()
            )
            window.setGravity(Gravity.CENTER)
        }
    }
}
