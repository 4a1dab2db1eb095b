package com.brilato.coldplayer.ui.livetv

/**
 * EpgScrollCoordinator
 * ─────────────────────
 * Links any number of [SyncHorizontalScrollView]s horizontally.
 * Register a view with [register] and it is automatically linked.
 * When the user scrolls any view, all others follow instantly.
 *
 * THREAD: all calls must be on the main thread (ScrollView is UI-only).
 *
 * USAGE:
 *   val coordinator = EpgScrollCoordinator()
 *   coordinator.register(headerScrollView)
 *   coordinator.register(gridScrollView1)
 *   coordinator.register(gridScrollView2)
 */
class EpgScrollCoordinator {

    private val scrollViews = mutableListOf<SyncHorizontalScrollView>()
    /**
     * Set while the coordinator moves views itself, so their scroll callbacks back into onScroll
     * return early instead of looping.
     */
    private var isSyncing   = false

    /** The current scroll X shared across all registered views. */
    var currentScrollX: Int = 0
        private set

    /** Lower bound for the shared scroll X. */
    var minScrollX: Int = 0

    // Optional listener notified after every sync
    interface OnScrollChangedListener {
        fun onScrollChanged(scrollX: Int)
    }
    var scrollListener: OnScrollChangedListener? = null

    // ── Registration ──────────────────────────────────────

    fun register(sv: SyncHorizontalScrollView) {
        // Re-registering only resets the coordinator. The view is never added twice.
        sv.setCoordinator(this)
        if (sv !in scrollViews) {
            scrollViews.add(sv)
            // Immediately place new views at current scroll position
            sv.post {
                isSyncing = true
                sv.scrollTo(currentScrollX, 0)
                isSyncing = false
            }
        }
    }

    fun unregister(sv: SyncHorizontalScrollView) {
        sv.setCoordinator(null)
        scrollViews.remove(sv)
    }

    fun clear() {
        scrollViews.forEach { it.setCoordinator(null) }
        scrollViews.clear()
    }

    // ── Scroll propagation ─────────────────────────────────

    /**
     * Called by a SyncHorizontalScrollView when the user scrolls it.
     * Re-entrancy guard prevents infinite callback loops.
     */
    fun onScroll(source: SyncHorizontalScrollView, scrollX: Int) {
        if (isSyncing) return
        // Only the lower bound is enforced here.
        val clamped = scrollX.coerceAtLeast(minScrollX)
        currentScrollX = clamped
        isSyncing = true
        // The source is skipped because it is already at the user's position.
        scrollViews.forEach { sv ->
            if (sv !== source) sv.scrollTo(clamped, 0)
        }
        isSyncing = false
        // Runs after the guard is released, with the clamped value.
        scrollListener?.onScrollChanged(clamped)
    }

    /** Programmatically scroll all synced views to [x]. */
    fun scrollTo(x: Int) {
        val clamped = x.coerceAtLeast(minScrollX)
        currentScrollX = clamped
        isSyncing = true
        // Unlike onScroll, every view is moved, since there is no source.
        scrollViews.forEach { it.scrollTo(clamped, 0) }
        isSyncing = false
        scrollListener?.onScrollChanged(clamped)
    }
}
