package com.brilato.coldplayer.ui.livetv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import kotlinx.coroutines.launch

class LiveTvFragment : Fragment() {

    /**
     * Favorites are stored per playlist URL, so while this is empty every favorites action returns
     * without doing anything.
     */
    private var playlistUrl: String = ""

    // ---- Category adapter ----
    private lateinit var catAdapter: CategoryAdapter

    // ---- Channel adapter ----
    private lateinit var chAdapter: ChannelAdapter

    // ---- Focus tracking ----
    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }
    private var activePanel = Panel.CATEGORIES

    /** Last focused category index. */
    private var catFocusIdx = 0
    /** Last focused channel index. */
    private var chFocusIdx  = 0

    // ---- Favorites state ----
    private var allFavoriteLists: List<FavoriteList> = emptyList()
    private var favoriteNumbers = setOf<Int>()   // channel numbers marked as favorite


    /**
     * Handles a long OK press by offering to add the focused channel to favorites.
     * Returns true if handled (channel panel was in focus).
     */
    fun handleLongOk(): Boolean {
        // Returns false so the caller can still handle the key in other panels.
        if (activePanel != Panel.CHANNELS) return false
        // Returns false when there is no item at the focused channel index.
        val item = chAdapter.getItem(chFocusIdx) ?: return false
        showAddToFavoritesDialog(item)
        return true
    }

    private fun showAddToFavoritesDialog(channel: Channel) {
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            addChannelToFavorites(app, this@LiveTvFragment, channel)
        }
    }

    /** Asks for a name, then creates a new favorites list with the channel. */
    internal fun createAndAddToNewList(channel: Channel) {
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // Numbered one past the current list count, e.g. two lists give "Favoriten 3". It is
            // also used when the entered name is blank.
            val defaultName = "Favoriten ${allFavoriteLists.size + 1}"
            val editText = EditText(ctx).apply {
                setText(defaultName)
                selectAll()
            }
            AlertDialog.Builder(ctx, R.style.ThemeOverlay_ColdPlayer_Dialog)
                .setTitle(R.string.fav_rename_title)
                .setView(editText)
                .setPositiveButton(R.string.fav_save) { _, _ ->
                    val name = editText.text.toString().trim().ifBlank { defaultName }
                    // The button callback is not a coroutine, so the suspend call needs its own
                    // launch.
                    viewLifecycleOwner.lifecycleScope.launch {
                        addNewFavoriteList(app, this@LiveTvFragment, name, channel, ctx)
                    }
                }
                .setNegativeButton(R.string.fav_cancel, null)
                .show()
        }
    }

    internal fun reloadFavorites() {
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            allFavoriteLists = app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            buildFavoriteChannelsMap(app)
            chAdapter.updateFavorites(favoriteNumbers)
            // Rebuild categories, then restore the previous selection
            val prevSelItem = catAdapter.getItem(catAdapter.selectedIndex)
            rebuildCategories()
            // Restore selection
            val newSelIdx = prevSelItem?.let { prev ->
                (0 until catAdapter.itemCount).firstOrNull { i ->
                    val item = catAdapter.getItem(i)
                    // Favorite-list entries are matched by favListId and other categories by name,
                    // because rebuilding can shift indexes. If nothing matches, for example when
                    // the list is gone, selection falls back to index 0.
                    if (item?.favListId != null) item?.favListId == prev.favListId
                    else item?.name == prev.name
                }
            } ?: 0
            catAdapter.setSelected(newSelIdx)
            showChannelsForFocusedCategory(catFocusIdx)
        }
    }

}
