package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView for the episode list that prevents cross-view key event interference.
 *
 * Two scenarios handled:
 *   1. At the boundaries (first/last episode), key events are NOT consumed,
 *      so they can be handled further up the dispatch chain.
 *
 *   2. For vertical scroll, requestDisallowInterceptTouchEvent is used
 *      to prevent parent touch interception during scrolling.
 */
class EpisodeRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    private var touchStartY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = e.rawY
                // Claims the gesture as soon as a finger goes down, so the parent cannot take over
                // the scroll before the touch slop is reached.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaY = e.rawY - touchStartY
                // Asserts the claim again once the drag passes the touch slop. For example, with a
                // slop of 8 px a 10 px vertical move qualifies.
                if (kotlin.math.abs(deltaY) > ViewConfiguration.get(context).scaledTouchSlop) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Released when the gesture ends, so the next gesture starts with parent
                // interception allowed again.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    /**
     * Intercepts DPAD key events on the item that currently has focus.
     * Only consumes UP/DOWN when the current item is NOT at a boundary.
     * At boundaries, returns false so the event is left unhandled here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key presses are steered here; key releases take the default path.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        val lm = layoutManager as? LinearLayoutManager ?: return super.dispatchKeyEvent(event)
        val focused = findFocus() ?: return super.dispatchKeyEvent(event)
        val vh = findContainingViewHolder(focused) ?: return super.dispatchKeyEvent(event)
        val pos = vh.adapterPosition
        // NO_POSITION while an adapter update is pending, so focus handling falls back to the
        // default.
        if (pos == RecyclerView.NO_POSITION) return super.dispatchKeyEvent(event)

        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (pos > 0) {
                    val targetPos = pos - 1
                    // If the neighbour is already laid out, focus moves to it directly.
                    val targetView = lm.findViewByPosition(targetPos)
                    if (targetView != null) {
                        targetView.requestFocus()
                        true
                    } else {
                        // Otherwise the row is scrolled into layout and focused on the next frame.
                        // Returning true keeps the default focus search from also moving focus.
                        // The posted step is skipped if the view has been detached by then.
                        scrollToPosition(targetPos)
                        post {
                            if (!isAttachedToWindow) return@post
                            @Suppress("DEPRECATION")
                            lm.findViewByPosition(targetPos)?.requestFocus()
                        }
                        true
                    }
                } else {
                    // Boundary: first episode → not consumed
                    false
                }
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Without an adapter the last position is unknown, so the key is left to the
                // default handling.
                val adapter = adapter ?: return super.dispatchKeyEvent(event)
                // With itemCount 5, positions 0–3 move down and 4 is the boundary.
                if (pos < adapter.itemCount - 1) {
                    val targetPos = pos + 1
                    val targetView = lm.findViewByPosition(targetPos)
                    if (targetView != null) {
                        targetView.requestFocus()
                        true
                    } else {
                        scrollToPosition(targetPos)
                        post {
                            if (!isAttachedToWindow) return@post
                            @Suppress("DEPRECATION")
                            lm.findViewByPosition(targetPos)?.requestFocus()
                        }
                        true
                    }
                } else {
                    // Boundary: last episode → not consumed
                    false
                }
            }

            else -> super.dispatchKeyEvent(event)
        }
    }
}
