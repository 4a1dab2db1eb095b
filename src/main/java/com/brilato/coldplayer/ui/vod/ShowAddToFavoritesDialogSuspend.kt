/*
 * Shows a dialog of the playlist's favorites lists for this category, marking the lists that
 * already hold the current channel, plus a final create-new row. Picking a row adds the channel to
 * that list or creates a new list.
 */
package com.brilato.coldplayer.ui.vod

import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.launch

internal suspend fun VodPlayerActivity.showAddToFavoritesDialogSuspend(
    app: ColdPlayerApp,
    cat: ChannelCategory,
    btnFavorites: TextView
) {
    val lists = app.favoritesRepository.getLists(playlistUrl, cat)
    val inListIds = app.favoritesRepository.getListIdsForChannel(playlistUrl, cat, channelNumber)

    // Each row starts with a check mark if its list holds the channel, else blank padding. For
    // example, a list named Movies with 3 channels that holds it renders as '✓  Movies  (3)'.
    val items = lists.map { list ->
        val prefix = if (list.id in inListIds) "✓  " else "     "
        "$prefix${list.name}  (${list.channelCount})"
    } + listOf("     " + getString(R.string.fav_create_new))

    // A non-blank series name wins over the channel name, in both the dialog title and the success
    // toast.
    val channelNameForDialog = if (seriesName.isNotBlank()) seriesName else channelName

    showColdPlayerDialog(
        this,
        "${getString(R.string.fav_add_title)}\n$channelNameForDialog",
        items
    ) { which ->
        // The last item is the "create new list" entry
        if (which < lists.size) {
            val list = lists[which]
            if (list.id in inListIds) {
                Toast.makeText(
                    this,
                    getString(R.string.fav_already_in, list.name),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // The add runs in the lifecycle scope because the dialog callback does not
                // suspend, and the label changes only after the add returns.
                this.lifecycleScope.launch {
                    app.favoritesRepository.addToList(list.id, channelNumber)
                    btnFavorites.text = getString(R.string.vod_fav_delete_from_list)
                    Toast.makeText(
                        this@showAddToFavoritesDialogSuspend,
                        getString(R.string.fav_added_to, channelNameForDialog, list.name),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            createAndAddToNewList(btnFavorites)
        }
    }
}
