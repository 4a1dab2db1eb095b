/*
 * Fetches the current hidden names into the shared reference, updates the hide/show rows from them
 * and then switches the dialog to panel 1.
 */
package com.brilato.coldplayer.ui.settings

import android.widget.LinearLayout
import android.widget.TextView
import com.brilato.coldplayer.data.playlist.CategorySettingsRepository
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlin.jvm.internal.Ref

internal suspend fun loadHiddenRows(
    hiddenNames: Ref.ObjectRef<Set<String>>,
    repository: CategorySettingsRepository,
    playlistUrl: String,
    category: ChannelCategory,
    hideShowContainer: LinearLayout,
    categoryNames: List<String>,
    currentPanel: Ref.IntRef,
    placeholderText: TextView,
    pinContainer: LinearLayout,
    filterNewlyAddedContainer: LinearLayout,
    filterTopRatedContainer: LinearLayout,
    rightPanel: LinearLayout,
) {
    // This must run before updateHideShowRows, which is given the freshly loaded set.
    hiddenNames.element = repository.getHiddenNames(playlistUrl, category)
    CategorySettingsDialog.updateHideShowRows(hideShowContainer, hiddenNames.element, categoryNames)
    // This is the same showPanel call that refreshPinnedRows makes, differing only in the final
    // panel argument.
    CategorySettingsDialog.showPanel(
        currentPanel, placeholderText,
        hideShowContainer, pinContainer,
        filterNewlyAddedContainer, filterTopRatedContainer, rightPanel, 1
    )
}
