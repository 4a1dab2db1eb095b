/*
 * Shows the VOD favorite lists for one playlist and category in three panels: an icon bar, a
 * column of lists and a grid of covers. Every key goes through dispatchKeyEvent, which sends it to
 * the panel named by activePanel and tells a short OK press, handled on release, from a long one,
 * handled on repeat or MENU. Loading, creating, renaming, deleting and saving are handed to helper
 * objects that run in lifecycleScope and receive this activity. selectedList, listFocusIdx and
 * coverFocusIdx link the list column to the grid. While isReordering is set, D-pad keys move the
 * focused cover and each move saves the new order; a touch drag saves when it ends.
 */
package com.brilato.coldplayer.ui.favorites

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.launch

/**
 * Fullscreen Fav-Liste-Verwaltung für VOD.
 * IconBar links, Listen-Panel (mittig), Cover-Panel (rechts).
 *
 * Navigation wie in einer normalen Liste: DPAD_CENTER → Bearbeiten-Menü (Umbenennen/Löschen).
 * Sortieren per DPAD_L/D/U/R im Bearbeiten-Modus.
 *
 * Listenauswahl: Im Listen-Panel passt die markierte Zeile direkt zur angezeigten TextView.
 *
 * Extras: [EXTRA_PLAYLIST_URL], [EXTRA_CATEGORY] (Standard: MOVIE).
 */
class VodFavoritesManagementActivity : LocaleAwareActivity() {

    lateinit var rvLists: RecyclerView
    private lateinit var rvCovers: RecyclerView
    lateinit var tvSelectedList: TextView
    lateinit var tvEmpty: TextView
    lateinit var tvReorderHint: TextView

    lateinit var listAdapter: FavListAdapter
    lateinit var coverAdapter: FavCoverAdapter

    private val iconDelegate = IconBarDelegate(onExit = { finish() })

    /**
     * Falls back to an empty string when the extra is missing; reloadLists uses it with category
     * to fetch the lists.
     */
    var playlistUrl = ""
    var category = ChannelCategory.MOVIE
    /**
     * Rows of listAdapter can go beyond this list. listFocusIdx can then point past its end,
     * getOrNull returns null, and OK on that row creates a new list.
     */
    var allLists: List<FavoriteList> = emptyList()
    var allChannels: List<Channel> = emptyList()
    /**
     * The list whose covers are shown. While it is null, persistCoverOrder and deleteCoverAtIndex
     * do nothing.
     */
    var selectedList: FavoriteList? = null

    enum class Panel { ICON_BAR, LISTS, COVERS }

    /**
     * Decides which panel the D-pad keys act on. It starts on the list column.
     */
    var activePanel = Panel.LISTS

    private lateinit var tvHintCovers: TextView

    /**
     * Index into coverAdapter. onSelect resets it to 0 and the reorder moves update it.
     */
    var coverFocusIdx = 0
    var listFocusIdx = 0
    /**
     * Panel where the OK key went down, or null when OK is not held.
     */
    private var okDownPanel: Panel? = null
    // true, sobald der lange OK-Druck ausgelöst wurde (dann kein Short-Click beim Loslassen).
    private var okLongDone = false
    /**
     * While true, UP/DOWN/LEFT/RIGHT move the focused cover, OK ends the mode and DEL deletes the
     * cover.
     */
    var isReordering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_favorites_management)

        playlistUrl = intent.getStringExtra(EXTRA_PLAYLIST_URL) ?: ""
        val catName = intent.getStringExtra(EXTRA_CATEGORY) ?: ChannelCategory.MOVIE.name
        // valueOf throws IllegalArgumentException if the extra names no ChannelCategory constant.
        category = ChannelCategory.valueOf(catName)

        // Order matters: the adapters need the bound views, and loadData needs the adapters in
        // place.
        bindViews()
        setupAdapters()
        loadData()
    }

    private fun bindViews() {
        rvLists           = findViewById(R.id.rv_vod_fav_lists)
        rvCovers          = findViewById(R.id.rv_vod_fav_covers)
        tvSelectedList    = findViewById(R.id.tv_vod_fav_selected_list)
        tvReorderHint     = findViewById(R.id.tv_vod_fav_reorder_hint)
        tvEmpty           = findViewById(R.id.tv_vod_fav_empty)
        tvHintCovers      = findViewById(R.id.tv_vod_fav_hint_covers)

        iconDelegate.attach(window.decorView.rootView)
    }

    override fun onDestroy() {
        iconDelegate.detach()
        super.onDestroy()
    }

    private fun setupAdapters() {
        // Choosing a list shows its covers and moves focus straight into the grid at its first
        // cover.
        listAdapter = FavListAdapter(
            onSelect = { i, list ->
                selectedList = list
                listFocusIdx = i
                tvSelectedList.text = list.name
                loadCoversForList(list)
                activePanel = Panel.COVERS
                coverFocusIdx = 0
                coverAdapter.setFocused(0)
                focusRvItem(rvCovers, 0)
            },
            onLongClick = { list -> showListContextMenu(list) },
            onAddNew = { createNewList() }
        )

        rvLists.layoutManager = LinearLayoutManager(this)
        rvLists.adapter = listAdapter

        // A click while reordering only ends the mode. Otherwise it opens the cover menu, and only
        // for an index within 0 until itemCount, so -1 is ignored.
        coverAdapter = FavCoverAdapter(
            onClick = { i ->
                when {
                    isReordering -> {
                        isReordering = false
                        coverAdapter.exitReorder()
                        tvReorderHint.visibility = View.GONE
                    }
                    i >= 0 && i < coverAdapter.itemCount -> showCoverContextMenu(i)
                }
            },
            onLongClick = { i ->
                if (!isReordering && i >= 0 && i < coverAdapter.itemCount) {
                    isReordering = true
                    coverFocusIdx = i
                    coverAdapter.enterReorder(i)
                    tvReorderHint.visibility = View.VISIBLE
                }
            },
            onMoveUp     = { i -> if (isReordering) { coverFocusIdx = coverAdapter.moveUp(i);    focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() } },
            onMoveDown   = { i -> if (isReordering) { coverFocusIdx = coverAdapter.moveDown(i);  focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() } },
            onMoveLeft   = { i -> if (isReordering) { coverFocusIdx = coverAdapter.moveLeft(i);  focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() } },
            onMoveRight  = { i -> if (isReordering) { coverFocusIdx = coverAdapter.moveRight(i); focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() } },
            onDelete     = { i -> if (isReordering) deleteCoverAtIndex(i) }
        )
        rvCovers.layoutManager = GridLayoutManager(this, FAV_COVER_SPAN_COUNT)
        rvCovers.itemAnimator = null   // kein Fade/Slide → Karte ist neutral während notifyItemMoved
        rvCovers.adapter = coverAdapter

        setupDragHelper()
    }

    private fun setupDragHelper() {
        // Drag is allowed in all four directions. The swipe flags are 0, so onSwiped has nothing
        // to handle.
        val cb = object : androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(
            androidx.recyclerview.widget.ItemTouchHelper.UP or
            androidx.recyclerview.widget.ItemTouchHelper.DOWN or
            androidx.recyclerview.widget.ItemTouchHelper.LEFT or
            androidx.recyclerview.widget.ItemTouchHelper.RIGHT,
            0
        ) {
            override fun onMove(
                rv: RecyclerView,
                vh: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ) = coverAdapter.onItemMove(vh.adapterPosition, target.adapterPosition)

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                // Starting a drag turns on reorder mode and its hint, just like a long press.
                if (actionState == androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG) {
                    isReordering = true
                    tvReorderHint.visibility = View.VISIBLE
                }
            }

            // Runs when the dragged item is released. It leaves reorder mode and saves the order
            // once for the whole drag.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                isReordering = false
                coverAdapter.exitReorder()
                tvReorderHint.visibility = View.GONE
                persistCoverOrder()
            }
        }
        androidx.recyclerview.widget.ItemTouchHelper(cb).attachToRecyclerView(rvCovers)
    }

    private fun persistCoverOrder() {
        // Does nothing without a selected list. Each call launches its own write with the channel
        // numbers read at that moment.
        val list = selectedList ?: return
        val numbers = coverAdapter.getChannelNumbers()
        val app = application as ColdPlayerApp
        lifecycleScope.launch { persistCoverOrder(app, list, numbers) }
    }

    private fun loadData() {
        val app = application as ColdPlayerApp
        lifecycleScope.launch { DataLoader(app, this@VodFavoritesManagementActivity).execute() }
    }

    /**
     * scrollLists passes showFocus = false. onSelect and reloadLists use the default true.
     */
    fun loadCoversForList(list: FavoriteList, showFocus: Boolean = true) {
        val app = application as ColdPlayerApp
        lifecycleScope.launch { CoversLoader(app, this@VodFavoritesManagementActivity, list, showFocus).execute() }
    }

    /**
     * Fetches the lists again and keeps the previous selection by id. For example, if the selected
     * list was at index 2 and is still there, it stays at 2. If it was deleted, indexOfFirst
     * returns -1 and the first list is taken.
     */
    fun reloadLists() {
        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            allLists = app.favoritesRepository.getLists(playlistUrl, category)
            val prevId = selectedList?.id
            listAdapter.submitList(allLists)
            val newSelIdx = allLists.indexOfFirst { it.id == prevId }.takeIf { it >= 0 } ?: 0
            if (allLists.isNotEmpty()) {
                val sel = allLists.getOrNull(newSelIdx) ?: allLists.first()
                selectedList = sel
                listAdapter.setSelected(newSelIdx)
                // Focus follows the selection only when the selection changed, so focus on the
                // kept list is not moved.
                if (sel.id != prevId) listFocusIdx = newSelIdx
                tvSelectedList.text = sel.name
                loadCoversForList(sel)
            } else {
                selectedList = null
                coverAdapter.submitList(emptyList())
                tvEmpty.visibility = View.VISIBLE
            }
            // Keeps focus within the rows of listAdapter. For example, focus 4 with 3 rows becomes
            // 2.
            listFocusIdx = listFocusIdx.coerceIn(0, listAdapter.itemCount - 1)
        }
    }

    private fun createNewList() {
        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            // The suggested name counts the existing lists. With 3 lists it is "Favoriten 4", and
            // a blank input falls back to it.
            val defaultName = "Favoriten ${allLists.size + 1}"
            val input = EditText(this@VodFavoritesManagementActivity).apply {
                setText(defaultName); selectAll()
            }
            AlertDialog.Builder(this@VodFavoritesManagementActivity, R.style.ThemeOverlay_ColdPlayer_Dialog)
                .setTitle(R.string.fav_rename_title)
                .setView(input)
                .setPositiveButton(R.string.fav_save) { _, _ ->
                    val name = input.text.toString().trim().ifBlank { defaultName }
                    lifecycleScope.launch { NewListCreator(app, this@VodFavoritesManagementActivity, name).execute() }
                }
                .setNegativeButton(R.string.fav_cancel, null)
                .show()
        }
    }

    private fun showCoverContextMenu(index: Int) {
        // Does nothing if the adapter has no item at index. Option 0 starts reorder mode at that
        // cover and option 1 removes it from the list.
        val item = coverAdapter.getItem(index) ?: return
        coverFocusIdx = index
        val options = listOf(getString(R.string.fav_move), getString(R.string.vod_fav_delete_from_list))
        showColdPlayerDialog(this, item.channel.name, options) { which ->
            when (which) {
                0 -> { isReordering = true; coverAdapter.enterReorder(index); tvReorderHint.visibility = View.VISIBLE }
                1 -> deleteCoverAtIndex(index)
            }
        }
    }

    private fun showListContextMenu(list: FavoriteList) {
        val options = listOf(getString(R.string.fav_rename), getString(R.string.fav_delete_list))
        showColdPlayerDialog(this, list.name, options) { which ->
            when (which) {
                0 -> showRenameDialog(list)
                1 -> showDeleteConfirmDialog(list)
            }
        }
    }

    /**
     * A blank entry keeps the old name, and the rename runs only after Save.
     */
    private fun showRenameDialog(list: FavoriteList) {
        val input = EditText(this).apply { setText(list.name); selectAll() }
        AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.fav_rename_title)
            .setView(input)
            .setPositiveButton(R.string.fav_save) { _, _ ->
                val newName = input.text.toString().trim().ifBlank { list.name }
                val app = application as ColdPlayerApp
                lifecycleScope.launch { renameListAndReload(app, list, newName, this@VodFavoritesManagementActivity) }
            }
            .setNegativeButton(R.string.fav_cancel, null)
            .show()
    }

    private fun showDeleteConfirmDialog(list: FavoriteList) {
        AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(getString(R.string.fav_delete_confirm, list.name))
            .setPositiveButton(R.string.fav_delete_list) { _, _ ->
                val app = application as ColdPlayerApp
                lifecycleScope.launch { deleteListAndReload(app, list, this@VodFavoritesManagementActivity) }
            }
            .setNegativeButton(R.string.fav_cancel, null)
            .show()
            .also { it.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus() }
    }

    private fun deleteCoverAtIndex(index: Int) {
        // Needs both a cover at index and a selected list. The index is passed on to CoverDeleter
        // with the item.
        val item = coverAdapter.getItem(index) ?: return
        val list = selectedList ?: return
        val app = application as ColdPlayerApp
        lifecycleScope.launch { CoverDeleter(app, list, item, this@VodFavoritesManagementActivity, index).execute() }
    }

    /**
     * Key-driven versions of the adapter's move callbacks. They act on coverFocusIdx and save
     * after every step.
     */
    private fun moveCoverUp()    { coverFocusIdx = coverAdapter.moveUp(coverFocusIdx);    focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() }
    private fun moveCoverDown()  { coverFocusIdx = coverAdapter.moveDown(coverFocusIdx);  focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() }
    private fun moveCoverLeft()  { coverFocusIdx = coverAdapter.moveLeft(coverFocusIdx);  focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() }
    private fun moveCoverRight() { coverFocusIdx = coverAdapter.moveRight(coverFocusIdx); focusRvItem(rvCovers, coverFocusIdx); persistCoverOrder() }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Remembers the panel where OK was first pressed, so the long press acts on that panel.
            // In the list and cover panels the short action runs on release, so a long press can
            // take over.
            if (isOk && event.repeatCount == 0) {
                okDownPanel = activePanel
                okLongDone = false
                // OK on the icon bar is not held back: it runs on to handleKey below and acts on
                // press.
                if (activePanel != Panel.ICON_BAR) return true
            }
            // Key repeats of a held OK count as a long press, once per press.
            if (isOk && event.repeatCount >= 1 && okDownPanel != null && okDownPanel != Panel.ICON_BAR) {
                if (!okLongDone) okLongDone = handleLongOk()
                return true
            }
            // Reached only for repeats whose first press was not held back. With okDownPanel
            // ICON_BAR, handleLongOk returns false and the repeat goes on to handleKey.
            if (isOk && event.repeatCount >= 1 && handleLongOk()) return true
            // MENU acts as a long press on activePanel, because okDownPanel is null unless OK is
            // held.
            if (keyCode == KeyEvent.KEYCODE_MENU && handleLongOk()) return true
            if (handleKey(keyCode, isRepeat = event.repeatCount > 0)) return true
        }
        // Releasing OK clears the remembered panel, so a later MENU press falls back to
        // activePanel, and runs the short action unless the long press took over.
        if (event.action == KeyEvent.ACTION_UP && isOk) {
            val deferred = okDownPanel != null && okDownPanel != Panel.ICON_BAR
            okDownPanel = null
            // The held-back short press runs on release with the current activePanel.
            if (deferred) { if (!okLongDone) handleKey(keyCode); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns whether the long press was consumed. On the list column, focus past allLists returns
     * false, so okLongDone stays false and release runs the short action, which creates a new
     * list.
     */
    private fun handleLongOk(): Boolean {
        val panel = okDownPanel ?: activePanel
        return when (panel) {
            Panel.ICON_BAR -> false
            Panel.LISTS -> { val list = allLists.getOrNull(listFocusIdx) ?: return false; showListContextMenu(list); true }
            // Returns true even when the grid is empty or reorder mode is already on, so the press
            // is consumed with no effect.
            Panel.COVERS -> { if (!isReordering && coverAdapter.itemCount > 0) { isReordering = true; coverAdapter.enterReorder(coverFocusIdx); tvReorderHint.visibility = View.VISIBLE }; true }
        }
    }

    /**
     * Returns true when the key was consumed. false lets dispatchKeyEvent pass the key to the
     * default handling.
     */
    private fun handleKey(keyCode: Int, isRepeat: Boolean = false): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> when {
                activePanel == Panel.ICON_BAR -> return iconDelegate.handleKey(keyCode)
                activePanel == Panel.LISTS   -> return scrollLists(-1, isRepeat)
                activePanel == Panel.COVERS && isReordering -> { moveCoverUp(); return true }
                activePanel == Panel.COVERS -> return scrollCovers(-1, isRepeat)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                activePanel == Panel.ICON_BAR -> return iconDelegate.handleKey(keyCode)
                activePanel == Panel.LISTS   -> return scrollLists(1, isRepeat)
                activePanel == Panel.COVERS && isReordering -> { moveCoverDown(); return true }
                activePanel == Panel.COVERS -> return scrollCovers(1, isRepeat)
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> when {
                activePanel == Panel.COVERS && isReordering -> { moveCoverLeft(); return true }
                // setFocused(-1) removes the grid highlight before focus goes back to the focused
                // list.
                activePanel == Panel.COVERS && !isReordering -> { activePanel = Panel.LISTS; coverAdapter.setFocused(-1); focusRvItem(rvLists, listFocusIdx); return true }
                activePanel == Panel.LISTS   -> { activePanel = Panel.ICON_BAR; iconDelegate.updateFocus(); return true }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                activePanel == Panel.ICON_BAR -> { activePanel = Panel.LISTS; iconDelegate.clearFocus(); focusRvItem(rvLists, listFocusIdx); return true }
                // The grid can be entered only when it has covers. It resumes at the last
                // coverFocusIdx.
                activePanel == Panel.LISTS && coverAdapter.itemCount > 0 -> { activePanel = Panel.COVERS; coverAdapter.setFocused(coverFocusIdx); focusRvItem(rvCovers, coverFocusIdx); return true }
                activePanel == Panel.COVERS && isReordering -> { moveCoverRight(); return true }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when {
                activePanel == Panel.ICON_BAR -> return iconDelegate.handleKey(keyCode)
                // OK in reorder mode only ends the mode and shows no menu.
                isReordering -> { isReordering = false; coverAdapter.exitReorder(); tvReorderHint.visibility = View.GONE; return true }
                activePanel == Panel.LISTS -> { val list = allLists.getOrNull(listFocusIdx); if (list != null) showListContextMenu(list) else createNewList(); return true }
                // On an empty grid this branch returns nothing, so the key falls through to false.
                activePanel == Panel.COVERS -> { if (coverAdapter.itemCount > 0) { showCoverContextMenu(coverFocusIdx); return true } }
            }
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> {
                // Delete works only in reorder mode with the grid active.
                if (isReordering && activePanel == Panel.COVERS) { deleteCoverAtIndex(coverFocusIdx); return true }
            }
        }
        return false
    }

    /**
     * Moves list focus by delta, clamped to the rows. For example, focus 0 with delta -1 stays 0.
     * The method returns true even at the ends, so the key never reaches default focus handling.
     * Moving also selects that list and loads its covers without taking focus into the grid.
     */
    private fun scrollLists(delta: Int, isRepeat: Boolean = false): Boolean {
        val count = listAdapter.itemCount
        if (count == 0) return true
        val newIdx = (listFocusIdx + delta).coerceIn(0, count - 1)
        if (newIdx == listFocusIdx) return true
        listFocusIdx = newIdx
        focusRvItem(rvLists, listFocusIdx)
        allLists.getOrNull(listFocusIdx)?.let { list ->
            selectedList = list
            listAdapter.setSelected(listFocusIdx)
            tvSelectedList.text = list.name
            loadCoversForList(list, showFocus = false)
        }
        return true
    }

    /**
     * Steps one adapter index, so UP/DOWN move to the previous or next cover in the grid's order.
     * Like scrollLists, it consumes the key at the ends.
     */
    private fun scrollCovers(delta: Int, isRepeat: Boolean = false): Boolean {
        val count = coverAdapter.itemCount
        if (count == 0) return true
        val newIdx = (coverFocusIdx + delta).coerceIn(0, count - 1)
        if (newIdx == coverFocusIdx) return true
        coverFocusIdx = newIdx
        coverAdapter.setFocused(coverFocusIdx)
        focusRvItem(rvCovers, coverFocusIdx)
        return true
    }

    /**
     * Scrolls the item to a quarter of the view height from the top. GridLayoutManager is a
     * subclass of LinearLayoutManager, so the first branch also matches grids.
     */
    fun focusRvItem(rv: RecyclerView, index: Int) {
        val lm = rv.layoutManager ?: return
        when (lm) {
            is LinearLayoutManager -> lm.scrollToPositionWithOffset(index, rv.height / 4)
            is GridLayoutManager   -> lm.scrollToPositionWithOffset(index, rv.height / 4)
        }
        // The view holder may only exist after the scroll is laid out, so the focus request is
        // posted. No focus is requested if no holder is found then.
        rv.post {
            rv.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
        }
    }

    /**
     * Intent extra keys. A missing category means MOVIE, and a missing playlist URL means an empty
     * string.
     */
    companion object {
        const val EXTRA_PLAYLIST_URL = "playlist_url"
        const val EXTRA_CATEGORY = "category"
    }
}
