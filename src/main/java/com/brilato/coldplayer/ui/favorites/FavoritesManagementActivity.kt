/*
 * Runs a two-column favorites editor driven by a remote: favorite lists on the left, the selected
 * list's channels on the right, and an icon bar beside them. The activePanel field records which
 * column the D-pad keys act on. Key events pass through dispatchKeyEvent, which splits OK into
 * short and long presses, then through handleKey and handleLongOk. These move the focus indexes,
 * open context dialogs or switch the channel column into reorder mode. Adapter callbacks and the
 * drag helper change the same state for touch input. Each change to stored data is launched in
 * lifecycleScope through ColdPlayerApp.
 */
package com.brilato.coldplayer.ui.favorites

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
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
 * Several views and state fields are internal rather than private, which lets module code handed
 * this activity, as in the loadData and loadChannelsForList calls, read and set them.
 */
class FavoritesManagementActivity : LocaleAwareActivity() {

    companion object {
        /**
         * Read in onCreate; when the extra is absent, playlistUrl stays empty and is still passed
         * to favoritesRepository.getLists.
         */
        const val EXTRA_PLAYLIST_URL = "playlist_url"
        const val EXTRA_CATEGORY     = "category"
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    internal lateinit var rvLists: RecyclerView
    private   lateinit var rvChannels: RecyclerView
    internal lateinit var tvSelectedList: TextView
    internal lateinit var tvReorderHint: TextView
    internal lateinit var tvEmpty: TextView
    private   lateinit var tvHintChannels: TextView

    // ── Adapters ──────────────────────────────────────────────────────────────
    internal lateinit var listAdapter: FavListAdapter
    internal lateinit var channelAdapter: FavChannelAdapter

    // ── State ─────────────────────────────────────────────────────────────────
    internal var allLists: List<FavoriteList> = emptyList()
    /**
     * Null while no list exists; the adapter move callbacks, deleteChannelAtIndex,
     * moveChannelUp/Down and persistChannelOrder skip their store call when it is null.
     */
    internal var selectedList: FavoriteList?  = null
    internal var allChannels: List<Channel>   = emptyList()
    /**
     * Index of the focused row in rvLists; LEFT from the channels and RIGHT from the icon bar
     * return focus to this row, and reloadLists clamps it to the adapter's row count.
     */
    internal var listFocusIdx  = 0
    /**
     * Reset to 0 when a list is opened through the list callback, and taken from the return value
     * of moveUp/moveDown so focus follows a moved channel.
     */
    internal var chFocusIdx    = 0
    // Panel, in dem OK gedrückt wurde (für den Long-Press-Check).
    private   var okDownPanel: Panel? = null
    // true, sobald der lange OK-Druck ausgelöst wurde (dann kein Short-Click beim Loslassen).
    private   var okLongDone = false
    /**
     * Set by a long OK, the channel menu's first option, the adapter's second callback or a drag;
     * OK, the adapter's first callback and the end of a drag clear it.
     */
    internal var isReordering  = false   // true = Pfeiltasten verschieben Sender statt Panel zu wechseln
    /**
     * Starts on LISTS, so the first UP/DOWN scrolls the lists; only the list callback and the
     * LEFT/RIGHT branches of handleKey change it.
     */
    internal var activePanel: Panel = Panel.LISTS
    internal var playlistUrl   = ""
    /**
     * Its callback finishes the activity; it is attached in bindViews and detached in onDestroy
     * before super.onDestroy runs.
     */
    private  val iconDelegate  = IconBarDelegate({ finish() })

    /**
     * ICON_BAR is entered only by LEFT from LISTS and left only by RIGHT back to LISTS; CHANNELS
     * is entered by RIGHT only when the channel adapter has rows, but the list callback enters it
     * unconditionally.
     */
    enum class Panel { ICON_BAR, LISTS, CHANNELS }

    // ─────────────────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites_management)
        playlistUrl = intent.getStringExtra(EXTRA_PLAYLIST_URL) ?: ""
        // Views must be bound before setupAdapters assigns adapters to them, and both steps must
        // finish before loading starts, since reading an unset lateinit field throws.
        bindViews()
        setupAdapters()
        loadData()
    }

    private fun bindViews() {
        rvLists        = findViewById(R.id.rv_fav_lists)
        rvChannels     = findViewById(R.id.rv_fav_channels)
        tvSelectedList = findViewById(R.id.tv_fav_selected_list)
        tvReorderHint  = findViewById(R.id.tv_fav_reorder_hint)
        tvEmpty        = findViewById(R.id.tv_fav_empty)
        tvHintChannels = findViewById(R.id.tv_fav_hint_channels)
        iconDelegate.attach(window.decorView.rootView)
    }

    override fun onDestroy() { iconDelegate.detach(); super.onDestroy() }

    // ── Adapters ──────────────────────────────────────────────────────────────

    private fun setupAdapters() {
        // The first callback receives an index and a list, the second opens that list's menu, and
        // the third creates a new list. The first one selects the list, loads its channels and
        // moves focus to channel row 0.
        listAdapter = FavListAdapter(
            { index, list ->
                selectedList  = list; listFocusIdx = index
                tvSelectedList.text = list.name
                loadChannelsForList(list)
                // The column switches before the channel load launched above has finished, so
                // index 0 is highlighted and focused on whatever rows rvChannels holds at that
                // moment.
                activePanel = Panel.CHANNELS; chFocusIdx = 0
                channelAdapter.setFocused(0); focusRvItem(rvChannels, 0)
            },
            { list -> showListContextMenu(list) },
            { createNewList() }
        )
        rvLists.layoutManager = LinearLayoutManager(this)
        rvLists.adapter       = listAdapter

        // Five callbacks, each taking a row index. The first ends reorder mode or opens the
        // channel menu, the second starts reorder mode, the third and fourth move a channel, and
        // the fifth deletes it while reordering. The checks against itemCount drop indexes outside
        // the current rows.
        channelAdapter = FavChannelAdapter(
            { index ->
                if (isReordering) {
                    isReordering = false; channelAdapter.exitReorder()
                    tvReorderHint.visibility = View.GONE
                } else if (index in 0 until channelAdapter.itemCount) showChannelContextMenu(index)
            },
            { index ->
                if (!isReordering && index in 0 until channelAdapter.itemCount) {
                    isReordering = true; chFocusIdx = index
                    channelAdapter.enterReorder(index)
                    tvReorderHint.visibility = View.VISIBLE
                }
            },
            { index ->
                if (isReordering && index > 0) {
                    chFocusIdx = channelAdapter.moveUp(index)
                    focusRvItem(rvChannels, chFocusIdx)
                    selectedList?.let { list ->
                        channelAdapter.getItem(chFocusIdx)?.let { ch ->
                            val app = application as ColdPlayerApp
                            lifecycleScope.launch { app.moveChannelUpFromAdapter(list, ch) }
                        }
                    }
                }
            },
            { index ->
                if (isReordering && index < channelAdapter.itemCount - 1) {
                    chFocusIdx = channelAdapter.moveDown(index)
                    focusRvItem(rvChannels, chFocusIdx)
                    selectedList?.let { list ->
                        channelAdapter.getItem(chFocusIdx)?.let { ch ->
                            val app = application as ColdPlayerApp
                            lifecycleScope.launch { app.moveChannelDown(list, ch) }
                        }
                    }
                }
            },
            { index ->
                if (isReordering) {
                    deleteChannelAtIndex(index)
                }
            }
        )
        rvChannels.layoutManager    = LinearLayoutManager(this)
        // With no item animator, rows moved by moveUp, moveDown or a drag are redrawn in place at
        // once.
        rvChannels.itemAnimator     = null
        rvChannels.adapter          = channelAdapter
        setupDragHelper()
    }

    private fun setupDragHelper() {
        // Allows vertical drags only; the swipe directions are 0, so swiping is disabled and
        // onSwiped has nothing to do.
        val cb = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // ItemTouchHelper calls this for each step of a drag and uses the adapter's boolean to
            // decide whether the move happened.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
                channelAdapter.onItemMove(vh.adapterPosition, target.adapterPosition)
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
                super.onSelectedChanged(vh, state)
                // Picking up a row shows the same hint as the key-driven reorder mode, but calls
                // no enterReorder.
                if (state == ItemTouchHelper.ACTION_STATE_DRAG) {
                    isReordering = true
                    tvReorderHint.visibility = View.VISIBLE
                }
            }
            // Runs when the dragged row is released. It ends reorder mode and writes the full
            // resulting order once, rather than once per onMove step.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                isReordering = false
                channelAdapter.exitReorder()
                tvReorderHint.visibility = View.GONE
                persistChannelOrder()
            }
        }
        ItemTouchHelper(cb).attachToRecyclerView(rvChannels)
    }

    /**
     * Sends the adapter's channel numbers in their current row order for the selected list; with
     * no selected list nothing is written.
     */
    private fun persistChannelOrder() {
        val list = selectedList ?: return
        val numbers = channelAdapter.getChannelNumbers()
        val app = application as ColdPlayerApp
        lifecycleScope.launch { app.persistChannelOrder(list, numbers) }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private fun loadData() {
        val app = application as ColdPlayerApp
        // Calls the four-argument-free loadData overload that takes the app and this activity.
        // Running in lifecycleScope cancels the work when the activity is destroyed.
        lifecycleScope.launch { loadData(app, this@FavoritesManagementActivity) }
    }

    /**
     * showFocus defaults to true. scrollLists passes false while stepping through the lists, and
     * the other callers use the default.
     */
    internal fun loadChannelsForList(list: FavoriteList, showFocus: Boolean = true) {
        val app = application as ColdPlayerApp
        lifecycleScope.launch { loadChannelsForList(app, this@FavoritesManagementActivity, list, showFocus) }
    }

    /**
     * Re-reads the LIVE_TV lists for playlistUrl and keeps the previous selection by id, falling
     * back to index 0. Example: with lists of ids 5 and 7 and 7 selected, newSelIdx is 1; once 7
     * is deleted, indexOfFirst gives -1 and it becomes 0.
     */
    internal fun reloadLists() {
        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            allLists = app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            val prevId = selectedList?.id
            listAdapter.submitList(allLists)
            val newSelIdx = allLists.indexOfFirst { it.id == prevId }.takeIf { it >= 0 } ?: 0
            if (allLists.isNotEmpty()) {
                selectedList = allLists.getOrNull(newSelIdx) ?: allLists.first()
                listAdapter.setSelected(newSelIdx)
                // listFocusIdx moves only when the selected id changed, so focus stays put when
                // the same list is still selected.
                if (selectedList!!.id != prevId) listFocusIdx = newSelIdx
                tvSelectedList.text = selectedList!!.name
                loadChannelsForList(selectedList!!)
            } else {
                // With no lists, the selection is cleared, the channel column is emptied and the
                // empty-state text is shown.
                selectedList = null; channelAdapter.submitList(emptyList()); tvEmpty.visibility = View.VISIBLE
            }
            // Keeps focus inside the adapter's row range after rows were removed. Example: focus 4
            // with 3 rows becomes 2.
            listFocusIdx = listFocusIdx.coerceIn(0, listAdapter.itemCount - 1)
        }
    }

    // ── Mutations ─────────────────────────────────────────────────────────────

    private fun createNewList() {
        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            // Suggests a name numbered one past the current count; with 2 lists the default is
            // "Favoriten 3".
            val defaultName = "Favoriten ${allLists.size + 1}"
            val input = EditText(this@FavoritesManagementActivity).apply { setText(defaultName); selectAll() }
            AlertDialog.Builder(this@FavoritesManagementActivity, R.style.ThemeOverlay_ColdPlayer_Dialog)
                .setTitle(R.string.fav_rename_title).setView(input)
                .setPositiveButton(R.string.fav_save) { _, _ ->
                    val name = input.text.toString().trim().ifBlank { defaultName }
                    // A blank or space-only entry falls back to the suggested name. A new
                    // coroutine is launched because the button callback is not a suspend context.
                    lifecycleScope.launch {
                        createNewList(app, this@FavoritesManagementActivity, name)
                    }
                }.setNegativeButton(R.string.fav_cancel, null).show()
        }
    }

    // ── Dialogs ───────────────────────────────────────────────────────────────

    private fun showChannelContextMenu(index: Int) {
        // Returns silently for an index with no channel. Otherwise it records the index as focus,
        // so a following move or delete acts on this row.
        val ch = channelAdapter.getItem(index) ?: return
        chFocusIdx = index  // Fokus auf den ausgewählten Sender setzen
        // Option 0 starts reorder mode at this row; option 1 deletes the channel at once, without
        // the confirmation used for whole lists.
        showColdPlayerDialog(this, ch.name, listOf(getString(R.string.fav_move), getString(R.string.fav_delete_list))) { which ->
            when (which) {
                0 -> { isReordering = true; channelAdapter.enterReorder(index); tvReorderHint.visibility = View.VISIBLE }
                1 -> deleteChannelAtIndex(index)
            }
        }
    }

    private fun showListContextMenu(list: FavoriteList) {
        // Option 0 opens the rename dialog; option 1 asks for confirmation before deleting the
        // list.
        showColdPlayerDialog(this, list.name, listOf(getString(R.string.fav_rename), getString(R.string.fav_delete_list))) { which ->
            when (which) { 0 -> showRenameDialog(list); 1 -> showDeleteConfirmDialog(list) }
        }
    }

    private fun showRenameDialog(list: FavoriteList) {
        val input = EditText(this).apply { setText(list.name); selectAll() }
        // Prefilled with the current name and fully selected, so typing replaces it. A blank entry
        // after trimming keeps the old name.
        AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.fav_rename_title).setView(input)
            .setPositiveButton(R.string.fav_save) { _, _ ->
                val newName = input.text.toString().trim().ifBlank { list.name }
                val app = application as ColdPlayerApp
                lifecycleScope.launch {
                    app.renameList(list, newName, this@FavoritesManagementActivity)
                }
            }.setNegativeButton(R.string.fav_cancel, null).show()
    }

    private fun showDeleteConfirmDialog(list: FavoriteList) {
        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(getString(R.string.fav_delete_confirm, list.name))
            .setPositiveButton(R.string.fav_delete_list) { _, _ ->
                val app = application as ColdPlayerApp
                lifecycleScope.launch {
                    app.deleteList(list, this@FavoritesManagementActivity)
                }
            }
            .setNegativeButton(R.string.fav_cancel, null)
            .show()
        // getButton is called after show(), when the dialog's buttons exist, and focuses Delete so
        // OK on the remote confirms right away.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * The channel is looked up before launching, so the store call gets the channel that sat at
     * index when the request was made. Nothing happens with no selected list or no channel at that
     * index.
     */
    private fun deleteChannelAtIndex(index: Int) {
        val ch   = channelAdapter.getItem(index) ?: return
        val list = selectedList ?: return
        val app  = application as ColdPlayerApp
        lifecycleScope.launch { deleteChannelAtIndex(app, list, ch, this@FavoritesManagementActivity, index) }
    }

    // ── D-Pad ─────────────────────────────────────────────────────────────────

    private fun moveChannelUp() {
        val list = selectedList ?: return
        val ch   = channelAdapter.getItem(chFocusIdx) ?: return
        val app  = application as ColdPlayerApp
        // ch was read before the move, so it is the channel that sat on the focused row; moveUp's
        // return value becomes the new focus.
        chFocusIdx = channelAdapter.moveUp(chFocusIdx)
        focusRvItem(rvChannels, chFocusIdx)
        lifecycleScope.launch { app.moveChannelUp(list, ch) }
    }

    /**
     * Same order as moveChannelUp: read the focused channel, move it in the adapter, refocus, then
     * store.
     */
    private fun moveChannelDown() {
        val list = selectedList ?: return
        val ch   = channelAdapter.getItem(chFocusIdx) ?: return
        val app  = application as ColdPlayerApp
        chFocusIdx = channelAdapter.moveDown(chFocusIdx)
        focusRvItem(rvChannels, chFocusIdx)
        lifecycleScope.launch { app.moveChannelDown(list, ch) }
    }

    /**
     * In LISTS and CHANNELS, OK is held back until release, so a long press can open a menu or
     * start reorder mode instead of the short action. In ICON_BAR the press reaches handleKey at
     * once. Example: holding OK on a channel gives a down event with repeat 0, which is swallowed.
     * The first repeat calls handleLongOk and sets okLongDone, and the up event then skips the
     * short action.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isOkKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER

        // OK gedrückt: Panel merken
        if (event.action == KeyEvent.ACTION_DOWN && isOkKey && event.repeatCount == 0) {
            okDownPanel = activePanel
            okLongDone = false
            // In the list and channel panels the short action runs on release, so a long press
            // can take over.
            if (activePanel != Panel.ICON_BAR) return true
        }

        // Long-Press → Kontextmenu
        if (event.action == KeyEvent.ACTION_DOWN && isOkKey && event.repeatCount >= 1) {
            // okLongDone makes the long action run once per press, while the remaining repeats are
            // still swallowed.
            if (okDownPanel != null && okDownPanel != Panel.ICON_BAR) {
                if (!okLongDone) okLongDone = handleLongOk()
                return true
            }
            // Reached for ICON_BAR or when no press was recorded. handleLongOk returns false for
            // ICON_BAR, so the repeat falls through to handleKey below.
            if (handleLongOk()) return true // Event verschlucken — kein Short-Click danach
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            // Menu-Taste wie langes OK behandeln
            if (event.keyCode == KeyEvent.KEYCODE_MENU && handleLongOk()) return true
            // Every other key-down goes to handleKey, including OK in the icon bar; repeatCount >
            // 0 marks a held key.
            if (handleKey(event.keyCode, event.repeatCount > 0)) return true
        }

        // OK beim Loslassen: zurücksetzen und ggf. Short-Click ausführen
        if (event.action == KeyEvent.ACTION_UP && isOkKey) {
            // Only a press recorded in LISTS or CHANNELS is deferred. okDownPanel is cleared here
            // even when the short action is skipped.
            val deferred = okDownPanel != null && okDownPanel != Panel.ICON_BAR
            okDownPanel = null
            // A short press runs the OK branch of handleKey on release; the up event is consumed
            // either way.
            if (deferred) { if (!okLongDone) handleKey(event.keyCode, false); return true }
        }

        return super.dispatchKeyEvent(event)
    }

    // Returnt true = Event verschlucken (kein Short-Click), false = durchlassen.
    private fun handleLongOk(): Boolean {
        // The menu key records no panel, so with no OK press in progress the active panel decides.
        val downPanel = okDownPanel ?: activePanel
        return when (downPanel) {
            Panel.LISTS -> {
                allLists.getOrNull(listFocusIdx)?.let { showListContextMenu(it) }
                    ?: return false
                true
            }
            Panel.CHANNELS -> {
                // Langer Druck = Verschiebe-Modus
                if (!isReordering && channelAdapter.itemCount > 0) {
                    isReordering = true
                    channelAdapter.enterReorder(chFocusIdx)
                    tvReorderHint.visibility = View.VISIBLE
                }
                true
            }
            // Icon-Buttons: keine Kontextmenus — Event durchlassen
            Panel.ICON_BAR -> false
        }
    }

    /**
     * Returns true when the key was handled, so dispatchKeyEvent consumes it; false passes it on
     * to the default dispatch.
     */
    private fun handleKey(keyCode: Int, isRepeat: Boolean): Boolean = when (keyCode) {

        KeyEvent.KEYCODE_DPAD_UP -> when {
            activePanel == Panel.ICON_BAR           -> iconDelegate.handleKey(keyCode)
            activePanel == Panel.LISTS              -> scrollLists(-1, isRepeat)
            // In reorder mode, UP moves the focused channel itself instead of the focus.
            activePanel == Panel.CHANNELS && isReordering -> { moveChannelUp(); true }
            activePanel == Panel.CHANNELS           -> scrollChannels(-1, isRepeat)
            else -> false
        }
        KeyEvent.KEYCODE_DPAD_DOWN -> when {
            activePanel == Panel.ICON_BAR           -> iconDelegate.handleKey(keyCode)
            activePanel == Panel.LISTS              -> scrollLists(1, isRepeat)
            activePanel == Panel.CHANNELS && isReordering -> { moveChannelDown(); true }
            activePanel == Panel.CHANNELS           -> scrollChannels(1, isRepeat)
            else -> false
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> when {
            // LEFT is ignored while reordering, so the channel column stays active during a move.
            // Leaving the column clears its highlight with setFocused(-1).
            activePanel == Panel.CHANNELS && !isReordering -> {
                activePanel = Panel.LISTS; channelAdapter.setFocused(-1)
                focusRvItem(rvLists, listFocusIdx); true
            }
            activePanel == Panel.LISTS -> {
                activePanel = Panel.ICON_BAR; iconDelegate.updateFocus(); true
            }
            else -> false
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> when {
            activePanel == Panel.ICON_BAR -> {
                activePanel = Panel.LISTS; iconDelegate.clearFocus()
                focusRvItem(rvLists, listFocusIdx); true
            }
            activePanel == Panel.LISTS -> {
                // RIGHT into an empty channel column returns false. Otherwise chFocusIdx is reused
                // from the last visit.
                if (channelAdapter.itemCount > 0) {
                    activePanel = Panel.CHANNELS; channelAdapter.setFocused(chFocusIdx)
                    focusRvItem(rvChannels, chFocusIdx); true
                } else false
            }
            else -> false
        }
        // Branch order matters: the icon bar is checked first, then reorder mode, so OK during
        // reorder only ends the mode and opens no menu.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when {
            // ICON_BAR: OK → Button-Klick
            activePanel == Panel.ICON_BAR -> iconDelegate.handleKey(keyCode)
            // Verschieben-Modus: OK beendet Verschieben
            isReordering -> { isReordering = false; channelAdapter.exitReorder(); tvReorderHint.visibility = View.GONE; true }
            // LISTS: Kontextmenü der Liste (oder neue Liste anlegen)
            activePanel == Panel.LISTS -> {
                // When getOrNull finds no list at the focus index, a new list is created instead
                // of opening a menu.
                allLists.getOrNull(listFocusIdx)?.let { showListContextMenu(it) } ?: createNewList(); true
            }
            // CHANNELS: Kontextmenü des Senders
            activePanel == Panel.CHANNELS && channelAdapter.itemCount > 0 -> {
                showChannelContextMenu(chFocusIdx)
                true
            }
            else -> false
        }
        KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> {
            // Delete keys act only in reorder mode on the channel column, and remove the focused
            // channel without a dialog.
            if (isReordering && activePanel == Panel.CHANNELS) {
                deleteChannelAtIndex(chFocusIdx); true
            } else false
        }
        else -> false
    }

    /**
     * Returns true even at the ends or with no rows, so UP/DOWN never leave the column. Example:
     * focus 0 with delta -1 clamps to 0 and nothing reloads; focus 0 with delta 1 selects list 1
     * and loads its channels.
     */
    private fun scrollLists(delta: Int, isRepeat: Boolean = false): Boolean {
        val count = listAdapter.itemCount
        if (count == 0) return true
        val new = (listFocusIdx + delta).coerceIn(0, count - 1)
        if (new == listFocusIdx) return true
        listFocusIdx = new
        focusRvItem(rvLists, listFocusIdx)
        allLists.getOrNull(listFocusIdx)?.let { list ->
            selectedList = list; listAdapter.setSelected(listFocusIdx)
            tvSelectedList.text = list.name; loadChannelsForList(list, false)
        }
        return true
    }

    /**
     * Uses the same clamping as scrollLists, but only moves the highlight and loads no data.
     */
    private fun scrollChannels(delta: Int, isRepeat: Boolean = false): Boolean {
        val count = channelAdapter.itemCount
        if (count == 0) return true
        val new = (chFocusIdx + delta).coerceIn(0, count - 1)
        if (new == chFocusIdx) return true
        chFocusIdx = new; channelAdapter.setFocused(chFocusIdx)
        focusRvItem(rvChannels, chFocusIdx)
        return true
    }

    /**
     * Scrolls the row to a quarter of the view's height from the top, then requests focus in a
     * posted runnable, because the row's view holder may exist only after the next layout pass. An
     * index with no holder simply gets no focus.
     */
    internal fun focusRvItem(rv: RecyclerView, index: Int) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        lm.scrollToPositionWithOffset(index, rv.height / 4)
        rv.post { rv.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
    }

}
