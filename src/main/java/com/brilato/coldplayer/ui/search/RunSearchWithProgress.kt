/*
 * Shows the loading bar while performSearch runs after a 300 ms pause, and hides it again even if
 * the search throws.
 */
package com.brilato.coldplayer.ui.search

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runSearchWithProgress(
    fragment: SearchFragment,
    query: String
) {
    // Debounce input before searching
    delay(300)
    // Stop here if the scope was cancelled during the pause.
    if (!isActive) return

    fragment.pbLoading.visibility = View.VISIBLE
    try {
        fragment.performSearch(query)
    } finally {
        // Hide the bar only while the fragment still has a view.
        if (fragment.view != null) {
            fragment.pbLoading.visibility = View.GONE
        }
    }
}
