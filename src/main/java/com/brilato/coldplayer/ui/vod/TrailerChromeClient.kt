/*
 * Handles WebView fullscreen video requests for the trailer dialog. The player view takes the
 * place of the trailer container, and the dialog window switches to immersive full screen. When
 * fullscreen ends, the saved system UI flags come back and the window returns to 75% of the
 * display.
 */
package com.brilato.coldplayer.ui.vod

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

// Shows the trailer WebView's fullscreen video inside the trailer dialog.

class TrailerChromeClient(
    private val trailerContainer: View,
    private val trailerRoot: ViewGroup,
    private val owner: VodFragment
) : WebChromeClient() {

    private var customView: View? = null
    /**
     * System UI flags saved by onShowCustomView and restored by onHideCustomView; this stays 0 if
     * hide comes without a prior show.
     */
    private var originalSystemUi: Int = 0

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        customView = view
        trailerContainer.visibility = View.GONE
        // -1 is MATCH_PARENT for both width and height, so the video fills the root.
        trailerRoot.addView(view, -1, -1)

        owner.trailerDialog?.window?.also { window ->
            originalSystemUi = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
        }
    }

    override fun onHideCustomView() {
        // Removes only the view added in onShowCustomView; a second call finds null and does
        // nothing.
        customView?.let { trailerRoot.removeView(it) }
        customView = null
        trailerContainer.visibility = View.VISIBLE

        owner.trailerDialog?.window?.also { window ->
            window.decorView.systemUiVisibility = originalSystemUi
            val dm = owner.resources.displayMetrics
            // For a 1920×1080 display this gives 1440×810.
            window.setLayout(
                (dm.widthPixels * 0.75).toInt(),
                (dm.heightPixels * 0.75).toInt()
            )
            window.setGravity(Gravity.CENTER)
        }
    }
}
