/*
 * Saves one category's hidden flag, reloads the shared hidden-name set from the repository and
 * restyles that row's name, eye icon and background to match. It then runs the change callback and
 * moves focus to the next row, so the user can toggle rows in sequence.
 */
package com.brilato.coldplayer.ui.settings

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.CategorySettingsRepository
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlin.jvm.internal.Ref

internal suspend fun applyHiddenToggle(
    nowHidden: Boolean,
    repository: CategorySettingsRepository,
    playlistUrl: String,
    category: ChannelCategory,
    catName: String,
    hiddenNames: Ref.ObjectRef<Set<String>>,
    nameView: TextView,
    eyeView: TextView,
    row: LinearLayout,
    density: Float,
    onChanged: () -> Unit,
    index: Int,
    categoryNames: List<String>,
    hideShowContainer: LinearLayout,
) {
    repository.setHidden(playlistUrl, category, catName, nowHidden)
    // The set is read back from the repository instead of being edited locally, so callers holding
    // the same reference see the stored state.
    hiddenNames.element = repository.getHiddenNames(playlistUrl, category)

    nameView.setTextColor(Color.parseColor(if (nowHidden) "#66FFFFFF" else "#FFFFFF"))
    eyeView.text = if (nowHidden) "👁\u200D🔭" else "👁"
    eyeView.setTextColor(Color.parseColor(if (nowHidden) "#66FFFFFF" else "#FF5412"))

    if (nowHidden) {
        CategorySettingsDialog.applyHiddenRowStyle(row, density)
    } else {
        row.isSelected = false
        row.isActivated = false
        row.setBackgroundResource(R.drawable.bg_season_btn)
    }

    onChanged()

    // Focus moves one row down, or stays put on the last row. For example, with 5 names, index 4
    // stays at 4. Rows in the container are assumed to share indices with categoryNames.
    val nextIndex = if (index < categoryNames.lastIndex) index + 1 else index
    hideShowContainer.getChildAt(nextIndex)?.requestFocus()
}
