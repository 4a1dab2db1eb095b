/*
 * Rebuilds the categories, then reselects and shows the previously focused one, clamped to the new
 * last index.
 */
package com.brilato.coldplayer.ui.livetv

internal suspend fun refreshCategorySelection(fragment: LiveTvFragment) {
    fragment.rebuildCategories()
    val prevIdx = fragment.catFocusIdx.coerceAtMost(fragment.catAdapter.itemCount - 1)
    fragment.catAdapter.setSelected(prevIdx)
    fragment.showChannelsForFocusedCategory(prevIdx)
}
