/*
 * Asks the user for a name, then creates a new favourites list for the current playlist and
 * category, names it and adds the current channel. The list count is read in a coroutine before
 * the dialog opens. The save handler starts a second coroutine for the repository writes, then
 * relabels the favourites button and shows a toast.
 */
package com.brilato.coldplayer.ui.vod

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.launch

/** Zeigt einen Dialog, in dem der Nutzer einen Namen für eine neue Liste eingibt.
 *  Die Liste wird erstellt, bei Bedarf umbenannt und der aktuelle Eintrag wird hinzugefügt. */
internal fun VodPlayerActivity.createAndAddToNewList(
    app: ColdPlayerApp,
    cat: ChannelCategory,
    btnFavorites: TextView,
) {
    lifecycleScope.launch {
        // With two existing lists, count is 3 and the suggested name becomes "Favoriten 3".
        val count = app.favoritesRepository.getLists(playlistUrl, cat).size + 1
        val defaultName = "Favoriten $count"

        val et = EditText(this@createAndAddToNewList).apply {
            setText(defaultName)
            selectAll()
        }

        AlertDialog.Builder(this@createAndAddToNewList, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.fav_rename_title)
            .setView(et)
            .setPositiveButton(R.string.fav_save) { _, _ ->
                val name = et.text.toString().trim().ifBlank { defaultName }

                lifecycleScope.launch {
                    val newList = app.favoritesRepository.createList(playlistUrl, cat)
                    // The list is renamed only when the chosen name differs from the name the
                    // repository assigned.
                    if (name != newList.name)
                        app.favoritesRepository.renameList(newList.id, name)
                    app.favoritesRepository.addToList(newList.id, channelNumber)

                    // The series name is used when present, with the channel name as the fallback.
                    val label = seriesName.ifBlank { channelName }
                    btnFavorites.text = getString(R.string.vod_fav_delete_from_list)
                    Toast.makeText(
                        this@createAndAddToNewList,
                        getString(R.string.fav_added_to, label, name),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            .setNegativeButton(R.string.fav_cancel, null)
            .show()
    }
}
