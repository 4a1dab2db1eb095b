/*
 * Reloads the ordered pin list and then walks every row of the pin container, setting each row's
 * pin icon, colour and background from whether its category name is pinned. Afterwards it switches
 * the dialog to panel 2.
 */
package com.brilato.coldplayer.ui.settings

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.CategorySettingsRepository
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlin.jvm.internal.Ref

internal suspend fun refreshPinnedRows(
    pinnedNames: Ref.ObjectRef<List<String>>,
    repository: CategorySettingsRepository,
    playlistUrl: String,
    category: ChannelCategory,
    categoryNames: List<String>,
    pinContainer: LinearLayout,
    density: Float,
    currentPanel: Ref.IntRef,
    placeholderText: TextView,
    hideShowContainer: LinearLayout,
    filterNewlyAddedContainer: LinearLayout,
    filterTopRatedContainer: LinearLayout,
    rightPanel: LinearLayout,
) {
    pinnedNames.element = repository.getPinnedNamesOrdered(playlistUrl, category)
    // Rows are matched to names by position, so row i must belong to categoryNames[i].
    for (i in categoryNames.indices) {
        // A missing child or a child that is not a LinearLayout is skipped instead of failing.
        val row = pinContainer.getChildAt(i) as? LinearLayout ?: continue
        val catName = categoryNames[i]
        // This is a linear search of the list for each row.
        val isPinned = pinnedNames.element.contains(catName)
        // Rows whose first two children are not both TextViews are left unstyled.
        val nameView = row.getChildAt(0) as? TextView ?: continue
        val pinIcon = row.getChildAt(1) as? TextView ?: continue
        pinIcon.text = if (isPinned) "📌" else ""
        pinIcon.setTextColor(Color.parseColor(if (isPinned) "#FF5412" else "#FFFFFF"))
        // These are the same styling branches that applyPinToggle uses for a single row.
        if (isPinned) CategorySettingsDialog.applyPinnedRowStyle(row, density)
        else {
            row.isSelected = false
            row.isActivated = false
            row.setBackgroundResource(R.drawable.bg_season_btn)
        }
    }
    CategorySettingsDialog.showPanel(
        currentPanel, placeholderText,
        hideShowContainer, pinContainer,
        filterNewlyAddedContainer, filterTopRatedContainer, rightPanel, 2
    )
}
