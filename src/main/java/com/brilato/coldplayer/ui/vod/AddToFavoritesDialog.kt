package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import kotlinx.coroutines.launch

object AddToFavoritesDialog {

    /**
     * Lists the favourite lists of the channel's category; the chosen one gets the channel and
     * [onAdded] receives its name. [context] is the screen's activity, whose lifecycle runs the add.
     */
    suspend fun show(
        context: Context,
        app: ColdPlayerApp,
        selectedPlaylistUrl: String,
        channel: Channel,
        onAdded: (listName: String) -> Unit,
    ) {
        val lists = app.favoritesRepository.getLists(
            selectedPlaylistUrl, channel.category
        )
        // When this playlist and category have no lists, only a toast shows and no dialog opens.
        if (lists.isEmpty()) {
            Toast.makeText(
                context, R.string.vod_fav_btn, Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The items are built from lists in the same order, so the clicked index selects its list
        // directly.
        AlertDialog.Builder(context)
            .setTitle(R.string.vod_fav_btn)
            .setItems(
                lists.map { it.name }.toTypedArray()
            ) { _: DialogInterface, which: Int ->
                val list = lists[which]
                // The click callback is not a coroutine, so the add runs in the screen's lifecycle
                // scope and stops if the screen is destroyed.
                (context as LifecycleOwner).lifecycleScope.launch {
                    app.favoritesRepository.addToList(
                        list.id, channel.channelNumber
                    )
                    onAdded(list.name)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
