package com.brilato.coldplayer.ui.vod

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import kotlinx.coroutines.launch

suspend fun addToFavoritesDialog(
    app: ColdPlayerApp,
    selectedPlaylistUrl: String,
    fragment: VodHorizontalFragment,
    channel: Channel
) {
    val lists = app.favoritesRepository.getLists(
        selectedPlaylistUrl, fragment.category
    )
    // When this playlist and category have no lists, only a toast shows and no dialog opens.
    if (lists.isEmpty()) {
        Toast.makeText(
            fragment.requireContext(), R.string.vod_fav_btn, Toast.LENGTH_SHORT
        ).show()
        return
    }
    // The items are built from lists in the same order, so the clicked index selects its list
    // directly.
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.vod_fav_btn)
        .setItems(
            lists.map { it.name }.toTypedArray()
        ) { _: DialogInterface, which: Int ->
            val list = lists[which]
            // The click callback is not a coroutine, so the add runs in the view's lifecycle scope
            // and stops if the view is destroyed.
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                app.favoritesRepository.addToList(
                    list.id, channel.channelNumber
                )
                fragment.refreshData()
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
