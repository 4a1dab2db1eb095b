/*
 * Saves or clears one category's pin, reloads the ordered pin list into the shared reference and
 * restyles the row's pin icon and background. It then runs the change callback and moves focus to
 * the next row, as the hide toggle does.
 */
package com.brilato.coldplayer.ui.settings

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.CategorySettingsRepository
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlin.jvm.internal.Ref

internal suspend fun applyPinToggle(
    nowPinned: Boolean,
    repository: CategorySettingsRepository,
    playlistUrl: String,
    category: ChannelCategory,
    catName: String,
    pinnedNames: Ref.ObjectRef<List<String>>,
    pinIcon: TextView,
    row: LinearLayout,
    density: Float,
    onChanged: () -> Unit,
    index: Int,
    categoryNames: List<String>,
    pinContainer: LinearLayout,
) {
    // Pinning and unpinning use separate repository calls instead of a boolean setter.
    if (nowPinned) repository.setPinned(playlistUrl, category, catName)
    else repository.unsetPinned(playlistUrl, category, catName)

    // The whole ordered list is replaced, so the pin order comes from the repository and not from
    // this toggle.
    pinnedNames.element = repository.getPinnedNamesOrdered(playlistUrl, category)

    pinIcon.text = if (nowPinned) "📌" else ""
    pinIcon.setTextColor(Color.parseColor(if (nowPinned) "#FF5412" else "#FFFFFF"))

    if (nowPinned) {
        CategorySettingsDialog.applyPinnedRowStyle(row, density)
    } else {
        row.isSelected = false
        row.isActivated = false
        row.setBackgroundResource(R.drawable.bg_season_btn)
    }

    onChanged()

    // This clamps to the last index. For example, index 2 of 3 names keeps focus on 2.
    val nextIndex = if (index < categoryNames.lastIndex) index + 1 else index
    pinContainer.getChildAt(nextIndex)?.requestFocus()
}
