package com.brilato.coldplayer.ui.livetv

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * HorizontalScrollView that reports its scroll position to an [EpgScrollCoordinator], which moves
 * the other linked views along.
 */
class SyncHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    private var coordinator: EpgScrollCoordinator? = null

    fun setCoordinator(coordinator: EpgScrollCoordinator?) {
        this.coordinator = coordinator
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        coordinator?.onScroll(this, l)
    }
}
