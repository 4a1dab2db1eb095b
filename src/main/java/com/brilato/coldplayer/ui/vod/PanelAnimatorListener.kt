/*
 * Finishes a left-panel width animation: if the run ends uncancelled and its target width is not
 * above zero, the panel is hidden, its width is reset to wrap content and its content offset is
 * cleared.
 */
package com.brilato.coldplayer.ui.vod

import android.view.View
import android.view.ViewGroup

class PanelAnimatorListener(
    private val targetWidth: Float,
    private val fragment: VodHorizontalFragment
) : android.animation.AnimatorListenerAdapter() {
    /**
     * Set once and never cleared, so each instance suits one run.
     */
    private var cancelled = false
    override fun onAnimationCancel(animation: android.animation.Animator) {
        cancelled = true
    }
    override fun onAnimationEnd(animation: android.animation.Animator) {
        if (!cancelled && !(targetWidth > 0f)) {
            fragment.leftPanel.visibility = View.GONE
            fragment.leftPanel.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            fragment.leftPanelContent.translationX = 0f
        }
    }
}
