/*
 * Asks for a name for a new Live TV favourite list, pre-filled with a numbered default, and on
 * confirm hands the name to createFavoriteListAndAdd. An empty or blank entry falls back to the
 * default name.
 */
package com.brilato.coldplayer.ui.livetv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.launch

suspend fun FullscreenPlayerActivity.showNewFavoriteListDialog(
    app: com.brilato.coldplayer.ColdPlayerApp,
    playlistUrl: String,
    channel: Channel
) {
    val category = ChannelCategory.LIVE_TV
    val existingLists = app.favoritesRepository.getLists(playlistUrl, category)
    // The number is one past the current count; with two existing lists, the default is built with
    // 3.
    val defaultName = getString(R.string.fs_fav_default_name, existingLists.size + 1)
    val editText = EditText(this).apply {
        setText(defaultName)
        // Selecting the whole text lets the first keystroke replace the default.
        selectAll()
    }

    AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
        .setTitle(getString(R.string.fs_fav_new_list_title))
        .setView(editText)
        .setPositiveButton(getString(R.string.fs_fav_create)) { _, _ ->
            val name = editText.text.toString().trim().ifBlank { defaultName }
            // The button callback isn't suspending, so the creation is launched on the activity's
            // lifecycle scope.
            lifecycleScope.launch {
                createFavoriteListAndAdd(app, playlistUrl, name, channel)
            }
        }
        .setNegativeButton(getString(R.string.fav_cancel), null)
        .show()
}
