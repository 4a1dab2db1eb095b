/*
 * Shows one category of on-demand content, movies or series, as vertical rows of horizontal cover
 * strips, with a left panel that slides open to list the same rows as categories next to an icon
 * bar. onViewCreated wires the views and adapters, then loadContent fetches through
 * VodContentLoader and gives the same row list to both rowAdapter and categoryAdapter, so index i
 * means the same group in both. Key handling (handleKey), the focus helpers and the panel
 * animation all share activePanel, currentRowIdx, categoryFocusIdx and coverFocusIdxByRow.
 * Activating a cover opens a VodDetailDialogHelper. Playback, search and favorites management run
 * through activity-result launchers, and on return the player and favorites launchers reload the
 * content.
 */
package com.brilato.coldplayer.ui.vod

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import com.brilato.coldplayer.ui.favorites.VodFavoritesManagementActivity
import com.brilato.coldplayer.ui.search.SearchActivity
import com.brilato.coldplayer.ui.settings.CategorySettingsDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Implements VodKeyHost through handleKey, which makes every D-pad, OK and BACK decision for this
 * screen.
 */
class VodHorizontalFragment : Fragment(), VodKeyHost {

    companion object {
        /**
         * Holds the enum constant's name, written by newInstance and turned back into a
         * ChannelCategory with valueOf in onCreate.
         */
        const val ARG_CATEGORY = "arg_vod_category"
        /**
         * Slide-in and slide-out durations for the left panel's width animation, in milliseconds.
         */
        private const val PANEL_ANIM_IN_MS = 250L
        private const val PANEL_ANIM_OUT_MS = 200L
        /**
         * How long the left panel stays open in the one-time peek after the first successful load,
         * before it closes by itself.
         */
        private const val PEEK_DURATION_MS = 2_500L

        fun newInstance(category: ChannelCategory): VodHorizontalFragment =
            VodHorizontalFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY, category.name)
                }
            }
    }

    private lateinit var rvRows: RecyclerView
    /**
     * Its layout width is animated between 0 and panelWidth. leftPanelContent is shifted
     * horizontally in step with it, so the content appears to slide in rather than be squeezed.
     */
    internal lateinit var leftPanel: FrameLayout
    private lateinit var rvCategories: RecyclerView
    private lateinit var tvBadge: TextView
    private lateinit var tvCurrentGroup: TextView
    private lateinit var tvCurrentGroupCount: TextView
    private lateinit var tvPlaylistInfo: TextView
    private lateinit var tvNoContent: TextView
    private lateinit var loadingOverlay: PlaylistLoadingView
    private lateinit var previewSection: View
    private lateinit var previewBinder: VodDetailPreviewBinder
    /**
     * At most one detail dialog is kept. Opening another dismisses the previous one first, and it
     * is set to null on dismiss and in onDestroyView.
     */
    private var detailDialogHelper: VodDetailDialogHelper? = null
    private val iconDelegate = IconBarDelegate(
        onExit = { requireActivity().finish() },
        onFavorites = { openVodFavoritesManagement() },
        onSearch = { openSearch() },
        onSettings = { openCategorySettings() }
    )

    private lateinit var rowAdapter: VodRowAdapter
    private lateinit var categoryAdapter: VodGroupAdapter

    /**
     * Only a default. onCreate replaces it from the arguments before any view exists.
     */
    private var category: ChannelCategory = ChannelCategory.MOVIE
    /**
     * The last result of VodContentLoader.load, null until the first load finishes. Progress
     * lookups, favorite-list lookups, search navigation and category settings all read from it.
     */
    private var loaded: VodContentLoader.LoadedContent? = null

    /**
     * Says which area owns the D-pad: the icon bar, the category list, or the cover rows.
     */
    private var activePanel = Panel.ROWS
    /**
     * Index into rowAdapter.currentList. Because the category list is built from the same rows, it
     * also serves as a category index.
     */
    private var currentRowIdx = 0
    private var focusedChannel: Channel? = null
    /**
     * Makes sure the menu peek plays only once per fragment instance, even across later reloads.
     */
    private var peekPlayed = false
    /**
     * The pending auto-hide from the peek. showLeftPanel and hideLeftPanel both remove it, so a
     * user-driven panel change is not undone later.
     */
    private var peekHideRunnable: Runnable? = null
    private val panelHandler = Handler(Looper.getMainLooper())

    private var panelAnimator: ValueAnimator? = null
    /**
     * Measured width of the left panel, cached after the first successful measure. A value of 0
     * means it is still unknown, and animation is skipped in that case.
     */
    private var panelWidth = 0f
    internal lateinit var leftPanelContent: View

    private var categoryFocusIdx = 0
    private var consumeNextOkUp = false
    private var consumeNextBackUp = false
    private var okLongPressHandled = false

    /**
     * Remembers the focused cover index for each row, so returning to a row restores its position.
     * Rows with no entry read as 0.
     */
    private val coverFocusIdxByRow = SparseIntArray()
    /**
     * Two-step wrap flags: the first fresh press at an edge only sets the flag, and a second fresh
     * press wraps around to the other end.
     */
    private var rowsAtBoundary = false
    private var categoryAtBoundary = false

    /**
     * Favorite channel numbers from the last load, passed to rowAdapter so it can mark covers.
     */
    private var favoriteNumbers: Set<Int> = emptySet()
    /** Zaman göstergesi. */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * On return from the player, the release of the key that closed it can arrive here. Both flags
     * swallow the rest of an OK/BACK press up to and including its ACTION_UP, so that release does
     * not reopen a dialog or the category panel. A fresh press clears them.
     */
    private val playerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        consumeNextOkUp = true
        consumeNextBackUp = true
        // Reloads without initialLoad, so no loading overlay is shown and no peek runs.
        refreshData()
    }

    private val searchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing result or extra yields -1, which fails the channelNum > 0 test below.
            val channelNum = result.data?.getIntExtra("result_channel_number", -1) ?: -1
            val cat = result.data?.getStringExtra("result_category")
            // Only search hits in the movie or series categories are navigated to here.
            if (channelNum > 0 && (cat == "MOVIE" || cat == "SERIES")) {
                navigateToChannel(channelNum)
            }
        }
    }

    /**
     * Reloads whatever the result code is, because favorites may have changed in the management
     * screen.
     */
    private val vodFavLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ -> refreshData() }

    enum class Panel { ICON_BAR, CATEGORIES, ROWS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to MOVIE when there are no arguments. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        category = ChannelCategory.valueOf(arguments?.getString(ARG_CATEGORY) ?: ChannelCategory.MOVIE.name)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_vod_horizontal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvRows = view.findViewById(R.id.rv_h_rows)
        leftPanel = view.findViewById(R.id.left_panel)
        rvCategories = view.findViewById(R.id.rv_h_categories)
        tvBadge = view.findViewById(R.id.tv_vod_badge)
        tvCurrentGroup = view.findViewById(R.id.tv_vod_current_group)
        tvCurrentGroupCount = view.findViewById(R.id.tv_vod_current_group_count)
        tvPlaylistInfo = view.findViewById(R.id.tv_vod_playlist_info)
        tvNoContent = view.findViewById(R.id.tv_h_no_content)
        loadingOverlay = view.findViewById(R.id.loading_overlay)
        previewSection = view.findViewById(R.id.vod_preview_section)

        leftPanelContent = view.findViewById(R.id.left_panel_content)

        tvBadge.text = getString(
            if (category == ChannelCategory.SERIES) R.string.vod_badge_series
            else R.string.vod_badge_movies
        )

        // All three callbacks receive the row's adapter position along with the cover's channel.
        rowAdapter = VodRowAdapter(
            onCoverFocus = { rowIdx, ch -> onCoverFocused(rowIdx, ch) },
            onCoverSelect = { rowIdx, ch -> onCoverActivated(rowIdx, ch) },
            onCoverLongPress = { _, ch -> showContextMenu(ch) }
        )
        rvRows.layoutManager = LinearLayoutManager(requireContext())
        rvRows.itemAnimator = null
        rvRows.adapter = rowAdapter

        // Clicking a category jumps to the row at the same index, which works because categories
        // mirror the rows one to one.
        categoryAdapter = VodGroupAdapter { idx, _ ->
            selectCategory(idx)
        }
        rvCategories.layoutManager = LinearLayoutManager(requireContext())
        rvCategories.itemAnimator = null
        rvCategories.adapter = categoryAdapter

        val app = requireActivity().application as ColdPlayerApp
        // Binds the preview section to the currently focused cover. Its work runs in the
        // view-lifecycle scope, so it stops with the view.
        previewBinder = VodDetailPreviewBinder(
            rootView = view,
            app = app,
            scope = viewLifecycleOwner.lifecycleScope,
            strings = VodDetailPreviewBinder.VodPreviewStrings(
                noDescription = getString(R.string.vod_preview_no_description),
                noRating = getString(R.string.vod_preview_no_rating),
                ratingFormat = getString(R.string.vod_preview_rating_format),
                watchedPercent = getString(R.string.vod_detail_watched_percent)
            )
        )
        // Ortak üst aksiyon çubuğu IconBarDelegate üzerinden kurulur.

        iconDelegate.attach(view)

        updateTimeDisplay()
        // The first load shows the loading overlay and is allowed to start the menu peek.
        loadContent(initialLoad = true)
    }

    override fun onResume() {
        super.onResume()
        updateTimeDisplay()
        // Posted so that focus is restored after the view is laid out again. The row branch is
        // skipped when no rows are loaded.
        view?.post {
            when {
                activePanel == Panel.ROWS && rowAdapter.itemCount > 0 -> focusRow(currentRowIdx)
                activePanel == Panel.ICON_BAR -> iconDelegate.updateFocus()
                activePanel == Panel.CATEGORIES -> {
                    categoryAdapter.setPanelActive(true)
                    categoryAdapter.setActivated(categoryFocusIdx)
                    focusCategoryItem(categoryFocusIdx)
                }
            }
        }
    }

    /**
     * Removes the pending peek hide and any other messages on panelHandler, cancels the panel
     * animation (its end listener then does nothing), and closes the preview work and the dialog,
     * so nothing touches the destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        panelHandler.removeCallbacksAndMessages(null)
        peekHideRunnable = null
        panelAnimator?.cancel()
        panelAnimator = null
        previewBinder.cancel()
        detailDialogHelper?.dismiss()
        detailDialogHelper = null
        iconDelegate.detach()
    }

    /**
     * Loads in the view-lifecycle scope. initialLoad controls whether the overlay is shown and
     * whether the one-time peek may start. An empty result clears both lists and hides the overlay
     * even on a reload. Otherwise it submits the rows, and then category items that match them
     * index for index.
     */
    private fun loadContent(initialLoad: Boolean = false) {
        val app = requireActivity().application as ColdPlayerApp
        if (initialLoad) loadingOverlay.startAnimation()

        viewLifecycleOwner.lifecycleScope.launch {
            val content = VodContentLoader.load(requireContext(), app, category)
            loaded = content

            if (content.isEmpty) {
                tvNoContent.visibility = View.VISIBLE
                rowAdapter.submitList(emptyList())
                categoryAdapter.submitList(emptyList())
                loadingOverlay.stopAndHide()
                return@launch
            }

            tvNoContent.visibility = View.GONE
            favoriteNumbers = content.favoriteNumbers
            rowAdapter.updateFavorites(favoriteNumbers)

            val rows = VodContentLoader.buildRows(requireContext(), content)
            // The commit callback runs once the new list is applied, so focusRow sees the new item
            // count and views.
            rowAdapter.submitList(rows) {
                if (rows.isNotEmpty()) {
                    // Keeps the row index valid after the list shrinks: if row 7 was current and
                    // only 5 rows come back, focus moves to row 4.
                    currentRowIdx = currentRowIdx.coerceAtMost(rows.size - 1)
                    view?.post { focusRow(currentRowIdx) }
                    if (initialLoad) maybeStartMenuPeek()
                }
            }

            // Each category item mirrors one row: its title, its item count and a flag for its
            // special kind. Row i and category i therefore always describe the same group.
            categoryAdapter.submitList(rows.map { row ->
                VodGroupAdapter.Item(
                    displayName = row.title,
                    count = row.items.size,
                    isRecentlyWatched = row.kind == VodRowAdapter.RowKind.RECENTLY_WATCHED,
                    isNewlyAdded = row.kind == VodRowAdapter.RowKind.NEWLY_ADDED,
                    isTopRated = row.kind == VodRowAdapter.RowKind.TOP_RATED
                )
            })

            if (initialLoad) loadingOverlay.stopAndHide()
        }
    }

    /**
     * Public entry point for a reload that shows no overlay and starts no peek.
     */
    fun refreshData() {
        loadContent()
    }

    // ── Kapak odak değişimi → üst info panel ─────────────────────────────────

    private fun onCoverFocused(rowPos: Int, channel: Channel) {
        currentRowIdx = rowPos
        focusedChannel = channel

        val rows = rowAdapter.currentList
        tvCurrentGroup.text = rows.getOrNull(rowPos)?.title ?: ""
        tvCurrentGroupCount.text = rows.getOrNull(rowPos)?.let {
            getString(R.string.ltv_channel_count, it.items.size)
        } ?: ""

        val progress = loaded?.progressMap?.get(channel.channelNumber)
        previewBinder.bind(channel, progress)
    }

    /**
     * Chooses the dialog from this fragment's category. The row position is not used.
     */
    private fun onCoverActivated(rowPos: Int, channel: Channel) {
        focusedChannel = channel
        if (category == ChannelCategory.SERIES) openSeriesDialog(channel) else openMovieDialog(channel)
    }

    // ── Dialog ────────────────────────────────────────────────────────────────

    /** İki dialog yolu (film/dizi) da aynı [VodDetailDialogHelper] sınıfını kullanır. */
    private fun createDetailDialogHelper(): VodDetailDialogHelper {
        val app = requireActivity().application as ColdPlayerApp
        return VodDetailDialogHelper(
            context = requireContext(),
            app = app,
            scope = viewLifecycleOwner.lifecycleScope,
            strings = VodDetailDialogHelper.Strings(
                seasonLabel = getString(R.string.series_season_label),
                seasonFormat = getString(R.string.series_season_format),
                episodeLabel = getString(R.string.series_episodes_label),
                episodesLoading = getString(R.string.series_episodes_loading),
                noEpisodes = getString(R.string.series_no_episodes),
                close = getString(R.string.vod_detail_close),
                noRating = getString(R.string.vod_detail_no_rating),
                noDescription = getString(R.string.vod_detail_no_description),
                ratingFormat = getString(R.string.vod_detail_rating_format),
                watchedPercent = getString(R.string.vod_detail_watched_percent),
                addToFav = getString(R.string.vod_fav_btn),
                removeFromFav = getString(R.string.vod_fav_delete_from_list)
            ),
            callbacks = object : VodDetailDialogHelper.Callbacks {
                override fun onPlayMovie(ch: Channel) = openPlayer(ch)
                override fun onPlayEpisode(ch: Channel, episode: XtreamEpisode, streamUrl: String) =
                    openEpisodePlayer(ch, episode, streamUrl)
                override fun onAddToFavorites(ch: Channel) = showAddToFavoritesDialog(ch)
                override fun onRemoveFromFavorites(ch: Channel, favListId: Int) =
                    removeFromFavorites(ch, favListId)
                // Clears the reference first, so a later dismiss call does not reach a dialog that
                // is already closed.
                override fun onDismiss() {
                    detailDialogHelper = null
                    activePanel = Panel.ROWS
                    focusRow(currentRowIdx)
                }
            }
        )
    }

    /**
     * The favorite list ID is the key of the first entry in favoriteChannelsByListId whose
     * channels include this channel number. It is null when no list holds the channel, and the
     * dialog receives that null.
     */
    private fun openMovieDialog(channel: Channel) {
        detailDialogHelper?.dismiss()
        val helper = createDetailDialogHelper()
        detailDialogHelper = helper
        val progress = loaded?.progressMap?.get(channel.channelNumber)
        val favListId = loaded?.favoriteChannelsByListId
            ?.entries?.firstOrNull { (_, chs) -> chs.any { it.channelNumber == channel.channelNumber } }?.key
        helper.showMovieDialog(channel, progress, favListId)
    }

    /**
     * Same lookup as for movies, but no progress is passed, because the series dialog takes only
     * the channel and the list ID.
     */
    private fun openSeriesDialog(channel: Channel) {
        detailDialogHelper?.dismiss()
        val helper = createDetailDialogHelper()
        detailDialogHelper = helper
        val favListId = loaded?.favoriteChannelsByListId
            ?.entries?.firstOrNull { (_, chs) -> chs.any { it.channelNumber == channel.channelNumber } }?.key
        helper.showSeriesDialog(channel, favListId)
    }

    /**
     * Passes the movie's metadata as extras. A missing year or playlist URL becomes an empty
     * string, and groupTitle is sent both as genres and as group title.
     */
    private fun openPlayer(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        val year = app.metadataRepository.extractYear(channel.name) ?: ""
        val intent = Intent(requireContext(), VodPlayerActivity::class.java).apply {
            putExtra("extra_vod_ch_num", channel.channelNumber)
            putExtra("extra_vod_ch_name", channel.name)
            putExtra("extra_vod_stream", channel.streamUrl)
            putExtra("extra_vod_playlist", app.playlistRepository.getPlaylistUrl() ?: "")
            putExtra("extra_vod_category", channel.category.name)
            putExtra("extra_vod_year", year)
            putExtra("extra_vod_genres", channel.groupTitle ?: "")
            putExtra("extra_vod_group_title", channel.groupTitle ?: "")
        }
        playerLauncher.launch(intent)
    }

    private fun openEpisodePlayer(channel: Channel, episode: XtreamEpisode, streamUrl: String) {
        val app = requireActivity().application as ColdPlayerApp
        // For season 2, episode 5, titled "Pilot", the ID is "S2E5" and the label is "S2E5 -
        // Pilot". With no title, the label is just "S2E5".
        val episodeId = "S${episode.seasonNumber}E${episode.episodeNum}"
        val episodeLabel = "S${episode.seasonNumber}E${episode.episodeNum}${episode.title?.let { " - $it" } ?: ""}"
        // Takes the last path segment of the series stream URL as a number: ".../123" gives 123,
        // and a non-numeric segment gives 0.
        val seriesId = channel.streamUrl.substringAfterLast("/").toIntOrNull() ?: 0

        val intent = Intent(requireContext(), VodPlayerActivity::class.java).apply {
            putExtra("extra_vod_ch_num", channel.channelNumber)
            putExtra(
                "extra_vod_ch_name",
                episode.title ?: "${channel.name} S${episode.seasonNumber}E${episode.episodeNum}"
            )
            putExtra("extra_vod_stream", streamUrl)
            putExtra("extra_vod_playlist", app.playlistRepository.getPlaylistUrl() ?: "")
            putExtra("extra_vod_episode_id", episodeId)
            putExtra("extra_vod_category", channel.category.name)
            putExtra("extra_vod_episode_label", episodeLabel)
            // Dizi içerikleri için: kategori başlığı + seriesId + dizi adı.
            putExtra("extra_vod_group_title", channel.groupTitle ?: "")
            putExtra("extra_vod_series_id", seriesId)
            putExtra("extra_vod_series_name", channel.name)
        }
        playerLauncher.launch(intent)
    }

    // ── Context menu (DPAD_CENTER long press) ─────────────────────────────────

    private fun showContextMenu(channel: Channel) {
        val items = listOf(
            getString(R.string.vod_ctx_reset_watched),
            getString(R.string.vod_ctx_bookmark),
            getString(R.string.vod_ctx_rate)
        )
        showColdPlayerDialog(requireContext(), channel.name, items) { which ->
            when (which) {
                0 -> resetWatchedStatus(channel)
                1 -> showAddToFavoritesDialog(channel)
                else -> Toast.makeText(requireContext(), getString(R.string.vod_ctx_coming_soon), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun resetWatchedStatus(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            // Clears the title's and its episodes' progress, then reloads.
            resetWatchedStatus(app, channel, this@VodHorizontalFragment)
            Toast.makeText(requireContext(), getString(R.string.ltv_progress_reset), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAddToFavoritesDialog(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        // Does nothing when no playlist URL is set. The same guard is used in the other favorites
        // and settings actions.
        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // On a successful add, shows the list name and reloads so the favorite marks and list
            // IDs update.
            AddToFavoritesDialog.show(requireContext(), app, playlistUrl, channel) { listName ->
                Toast.makeText(requireContext(), getString(R.string.vod_fav_added_to, listName), Toast.LENGTH_SHORT).show()
                loadContent()
            }
        }
    }

    private fun removeFromFavorites(channel: Channel, favListId: Int) {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            // Reloads only through onRemoved, so the rows change only after a removal has
            // happened.
            RemoveFromFavoritesAction.execute(
                app = app,
                context = requireContext(),
                favListId = favListId,
                channel = channel,
                onRemoved = { loadContent() }
            )
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private fun openVodFavoritesManagement() {
        // Opens favorites management for this playlist and category. The launcher reloads on
        // return.
        val app = requireActivity().application as ColdPlayerApp
        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: return
        vodFavLauncher.launch(
            Intent(requireContext(), VodFavoritesManagementActivity::class.java).apply {
                putExtra("playlist_url", playlistUrl)
                putExtra("category", category.name)
            }
        )
    }

    private fun openSearch() {
        // Restricts search to the movie and series categories, which matches the check in the
        // search result callback.
        searchLauncher.launch(
            Intent(requireContext(), SearchActivity::class.java).apply {
                putExtra("search_categories", arrayOf("MOVIE", "SERIES"))
            }
        )
    }

    // ── Search sonucu → ilgili satıra geç ─────────────────────────────────────

    private fun navigateToChannel(channelNumber: Int) {
        // Does nothing before the first load. A channel outside this fragment's category is looked
        // up in the other category and only its dialog is opened, with no row move. The return
        // inside the run block leaves navigateToChannel at once, while that lookup finishes later
        // in the coroutine.
        val content = loaded ?: return
        val channel = content.allChannels.find { it.channelNumber == channelNumber } ?: run {
            // Aktif kategoride değil → diğer kategoride ara ve detayını aç
            viewLifecycleOwner.lifecycleScope.launch {
                val repo = (requireActivity().application as ColdPlayerApp).playlistRepository
                val otherCategory = if (category == ChannelCategory.MOVIE) ChannelCategory.SERIES else ChannelCategory.MOVIE
                repo.getChannels(otherCategory).find { it.channelNumber == channelNumber }?.let { openDetailFor(it) }
            }
            return
        }

        val rows = rowAdapter.currentList
        // Stops at the first row, in list order, that contains the channel, even if the same
        // channel appears in other rows too.
        for ((rowIdx, row) in rows.withIndex()) {
            val itemIdx = row.items.indexOfFirst { it.channel.channelNumber == channelNumber }
            if (itemIdx >= 0) {
                currentRowIdx = rowIdx
                coverFocusIdxByRow.put(rowIdx, itemIdx)
                // Focus is posted, but the dialog below opens right away in the same call.
                view?.post { focusRow(rowIdx, itemIdx) }
                break
            }
        }

        openDetailFor(channel)
    }

    /**
     * Chooses the dialog from the channel's own category, because search can return a channel from
     * the other category.
     */
    private fun openDetailFor(channel: Channel) {
        if (channel.category == ChannelCategory.SERIES) openSeriesDialog(channel)
        else openMovieDialog(channel)
    }

    private fun openCategorySettings() {
        val app = requireActivity().application as ColdPlayerApp
        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: return
        // Offers the non-blank group names, sorted, from the last load. This is empty before any
        // load. No hidden groups and no manual order are passed, and any change reloads the
        // content.
        val groups = loaded?.channelsByGroup?.keys
            ?.filter { it.isNotBlank() }
            ?.sorted()
            ?: emptyList()
        CategorySettingsDialog.show(
            context = requireContext(),
            playlistUrl = playlistUrl,
            category = category,
            allGroups = groups,
            hiddenGroups = emptySet(),
            manualOrderSnapshot = emptyList(),
            onChanged = { loadContent() }
        )
    }

    // ── Satıra ve kapağa focus ────────────────────────────────────────────────

    private fun focusRow(rowIdx: Int, coverIdx: Int = coverFocusIdxByRow.get(rowIdx, 0)) {
        if (rowIdx < 0 || rowIdx >= rowAdapter.itemCount) return

        (rvRows.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(rowIdx, 0)

        rvRows.post { focusCoverInRow(rowIdx, coverIdx, 0) }
    }

    /**
     * Tries up to four times (retryCount 0 to 3), posting again each time the row's view holder or
     * cover adapter is not ready or has no covers. After that it gives up quietly.
     */
    private fun focusCoverInRow(rowIdx: Int, coverIdx: Int, retryCount: Int) {
        if (retryCount > 3) return

        val rowVh = rvRows.findViewHolderForAdapterPosition(rowIdx) as? VodRowAdapter.RowVH
        val coverAdapter = rowAdapter.coverAdapterAt(rowIdx)

        if (rowVh != null && coverAdapter != null && coverAdapter.itemCount > 0) {
            // Clamps a remembered index that is too large: a stored 9 with 4 covers becomes 3.
            // Only a negative input stays negative, and then the method stops.
            val safeCoverIdx = coverIdx.coerceAtMost(coverAdapter.itemCount - 1)
            if (safeCoverIdx < 0) return

            coverFocusIdxByRow.put(rowIdx, safeCoverIdx)
            coverAdapter.setFocused(safeCoverIdx)

            val rvCovers = rowVh.itemView.findViewById<RecyclerView>(R.id.rv_row_covers)
            val lm = rvCovers?.layoutManager as? CoverRowLayoutManager
            if (lm != null && rvCovers != null) {
                // Kartı sol kenar pozisyonuna göre kaydır
                if (lm.itemCount > 1) {
                    // A single cover is not scrolled. With more than one, the chosen cover is
                    // aligned to the left edge.
                    lm.scrollToCoverLeftEdge(safeCoverIdx)
                }

                // Requests focus just before the next draw, after the scroll has been laid out, so
                // findViewByPosition can return the scrolled-to view.
                OneShotPreDrawListener.add(rvCovers) {
                    lm.findViewByPosition(safeCoverIdx)?.requestFocus()
                }
            }
        } else {
            rvRows.post { focusCoverInRow(rowIdx, coverIdx, retryCount + 1) }
        }
    }

    // ── Left panel ────────────────────────────────────────────────────────────

    private fun showLeftPanel() {
        // Cancels any pending peek hide, so an explicit open is not closed by the timer.
        peekHideRunnable?.let { panelHandler.removeCallbacks(it); peekHideRunnable = null }

        // When the panel is already visible, possibly part way through hiding, it is animated back
        // to full width instead of starting again from 0.
        if (leftPanel.visibility == View.VISIBLE) {
            if (panelWidth > 0) animatePanelTo(panelWidth, PANEL_ANIM_IN_MS)
            return
        }

        // Measures only once: up to the parent's width, at the parent's exact height. If the
        // parent is not laid out yet, or the panel measures 0 wide, the panel is just made visible
        // with no animation, and panelWidth stays 0.
        if (panelWidth <= 0f) {
            val parent = leftPanel.parent as? View
            if (parent == null || parent.width == 0 || parent.height == 0) {
                leftPanel.visibility = View.VISIBLE
                return
            }
            leftPanel.measure(
                View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.EXACTLY)
            )
            panelWidth = leftPanel.measuredWidth.toFloat()
            if (panelWidth <= 0f) {
                leftPanel.visibility = View.VISIBLE
                return
            }
        }

        // Starts collapsed, with the content pushed fully off to the left, so the animation below
        // grows it from width 0.
        leftPanel.layoutParams.width = 0
        leftPanelContent.translationX = -panelWidth
        leftPanel.visibility = View.VISIBLE
        animatePanelTo(panelWidth, PANEL_ANIM_IN_MS)
    }

    private fun hideLeftPanel() {
        peekHideRunnable?.let { panelHandler.removeCallbacks(it); peekHideRunnable = null }
        // Without a known width there is nothing to animate, so the panel is hidden immediately.
        if (leftPanel.visibility != View.VISIBLE) return
        if (panelWidth <= 0f) {
            leftPanel.visibility = View.GONE
            return
        }
        animatePanelTo(0f, PANEL_ANIM_OUT_MS)
    }

    /**
     * Animates the layout width from its current value to the target, and moves the content by v -
     * w. With w = 300 and v = 150 the content sits at -150, so it slides in as the panel widens.
     */
    private fun animatePanelTo(targetWidth: Float, durationMs: Long) {
        val w = panelWidth
        if (w <= 0f) return
        val targetPx = targetWidth
        // Non-positive layout widths, such as MATCH_PARENT (-1) and WRAP_CONTENT (-2), are treated
        // as 0.
        val startPx = if (leftPanel.layoutParams.width > 0) leftPanel.layoutParams.width.toFloat() else 0f
        // Skips the work when the panel is already at the target and no animation is running.
        if (startPx == targetPx && panelAnimator == null) return
        panelAnimator?.cancel()
        panelAnimator = ValueAnimator.ofFloat(startPx, targetPx).apply {
            duration = durationMs
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val v = anim.animatedValue as Float
                leftPanel.layoutParams.width = v.toInt()
                leftPanelContent.translationX = v - w
                leftPanel.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                // On Android, cancel also calls onAnimationEnd. The flag stops a replaced
                // animation from overwriting the new animation's width and visibility, and from
                // clearing panelAnimator.
                override fun onAnimationCancel(a: Animator) { cancelled = true }
                override fun onAnimationEnd(a: Animator) {
                    if (cancelled) return
                    leftPanel.layoutParams.width = targetPx.toInt()
                    // Visibility is settled only at the end, so a panel animating to width 0 is
                    // hidden only once it is fully collapsed.
                    leftPanel.visibility = if (targetPx <= 0f) View.GONE else View.VISIBLE
                    panelAnimator = null
                }
            })
        }
        panelAnimator!!.start()
    }

    /**
     * Runs once, and only with rows loaded. It opens the panel in passive mode with the current
     * row highlighted, then closes it after PEEK_DURATION_MS, but only if the rows still own the
     * keys. If the user has entered the panel by then, it stays open.
     */
    private fun maybeStartMenuPeek() {
        if (peekPlayed) return
        if (rowAdapter.itemCount == 0) return
        peekPlayed = true
        categoryAdapter.setPanelActive(false)
        categoryAdapter.setHighlighted(currentRowIdx)
        showLeftPanel()
        peekHideRunnable = Runnable {
            peekHideRunnable = null
            if (activePanel == Panel.ROWS) hideLeftPanel()
        }
        panelHandler.postDelayed(peekHideRunnable!!, PEEK_DURATION_MS)
    }

    // ── Panel geçişleri ───────────────────────────────────────────────────────

    private fun switchPanel(panel: Panel) {
        // Set first, so that anything reading activePanel during the transition sees the new
        // owner.
        activePanel = panel
        when (panel) {
            Panel.ICON_BAR -> {
                showLeftPanel()
                categoryAdapter.setPanelActive(false)
                iconDelegate.updateFocus()
            }
            // Activating categoryFocusIdx keeps the highlight and the focused item in agreement.
            // Callers set that index before switching.
            Panel.CATEGORIES -> {
                showLeftPanel()
                iconDelegate.clearFocus()
                categoryAdapter.setPanelActive(true)
                categoryAdapter.setActivated(categoryFocusIdx)
                focusCategoryItem(categoryFocusIdx)
            }
            Panel.ROWS -> {
                hideLeftPanel()
                iconDelegate.clearFocus()
                categoryAdapter.setPanelActive(false)
                focusRow(currentRowIdx)
            }
        }
    }

    /**
     * The category index doubles as the row index. The row restarts at its first cover. Setting
     * consumeNextOkUp stops the release of the OK press that chose the category from also opening
     * that first cover.
     */
    private fun selectCategory(idx: Int) {
        activePanel = Panel.ROWS
        hideLeftPanel()
        categoryFocusIdx = idx
        currentRowIdx = idx
        coverFocusIdxByRow.put(idx, 0)
        iconDelegate.clearFocus()
        categoryAdapter.setPanelActive(false)
        focusRow(idx, 0)
        consumeNextOkUp = true
    }

    private fun focusCategoryItem(idx: Int) {
        // Posted so the scroll is applied before the item's view holder is looked up. If it is
        // still unbound, no focus request is made.
        rvCategories.post {
            val lm = rvCategories.layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(idx, 0)
            rvCategories.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
        }
    }

    // ── Key handling ──────────────────────────────────────────────────────────

    override fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        // A swallowed BACK stays consumed until its ACTION_UP, including repeats. A fresh DOWN
        // is a new press and clears it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumeNextBackUp = false
        // Checked before anything else, so a swallowed BACK never opens the category panel.
        if (keyCode == KeyEvent.KEYCODE_BACK && consumeNextBackUp) {
            if (event.action == KeyEvent.ACTION_UP) consumeNextBackUp = false
            return true
        }

        // BACK opens the categories only while the rows have focus and the panel is hidden. It is
        // consumed on both DOWN and UP. During the peek, with the panel visible, BACK falls
        // through and the handlers below return false for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && activePanel == Panel.ROWS &&
            leftPanel.visibility != View.VISIBLE && categoryAdapter.itemCount > 0
        ) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                categoryFocusIdx = currentRowIdx
                categoryAtBoundary = false
                switchPanel(Panel.CATEGORIES)
            }
            return true
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // A fresh press clears the flag, so a stale flag left from an earlier press cannot
            // swallow a new one.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumeNextOkUp = false
            if (consumeNextOkUp) {
                if (event.action == KeyEvent.ACTION_UP) consumeNextOkUp = false
                return true
            }
            // In the rows, OK is handled on both DOWN and UP, to tell a tap from a long press. In
            // the other panels only its DOWN goes on to the panel handlers.
            if (activePanel == Panel.ROWS) return handleRowsOkKey(event)
        }

        // Every branch below reacts only to key-down events, repeats included.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val isRepeat = event.repeatCount > 0

        return when (activePanel) {
            Panel.ICON_BAR -> {
                when {
                    // The icon delegate gets the key first. DPAD_RIGHT moves into the categories
                    // only when the delegate does not consume it.
                    iconDelegate.handleKey(keyCode) -> true
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> { switchPanel(Panel.CATEGORIES); true }
                    else -> false
                }
            }
            Panel.CATEGORIES -> handleCategoriesKey(keyCode, isRepeat)
            Panel.ROWS -> handleRowsKey(keyCode, isRepeat)
        }
    }

    /**
     * Up and Down wrap in two steps. With 5 rows on row 0, the first Up leaves focus on row 0 and
     * only sets rowsAtBoundary; a second fresh Up moves to row 4. A held key, which sends repeats,
     * stops at the edge.
     */
    private fun handleRowsKey(keyCode: Int, isRepeat: Boolean): Boolean {
        val rowCount = rowAdapter.itemCount
        if (rowCount == 0) return false

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                val prev = currentRowIdx - 1
                val newRow = when {
                    prev >= 0 -> { rowsAtBoundary = false; prev }
                    rowsAtBoundary && !isRepeat -> { rowsAtBoundary = false; rowCount - 1 }
                    else -> { rowsAtBoundary = true; 0 }
                }
                // Reaching the same row means the edge was hit. The key is still consumed, so
                // focus does not leave the rows.
                if (newRow == currentRowIdx) return true
                currentRowIdx = newRow
                okLongPressHandled = false
                focusRow(currentRowIdx)
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val next = currentRowIdx + 1
                val newRow = when {
                    next < rowCount -> { rowsAtBoundary = false; next }
                    rowsAtBoundary && !isRepeat -> { rowsAtBoundary = false; 0 }
                    else -> { rowsAtBoundary = true; rowCount - 1 }
                }
                if (newRow == currentRowIdx) return true
                currentRowIdx = newRow
                okLongPressHandled = false
                focusRow(currentRowIdx)
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                rowsAtBoundary = false
                okLongPressHandled = false
                // Returns false when the current row has no cover adapter, which lets the host
                // handle the key.
                val coverAdapter = rowAdapter.coverAdapterAt(currentRowIdx) ?: return false
                val curIdx = coverFocusIdxByRow.get(currentRowIdx, 0)

                // Left on the first cover opens the category list, with the current row's category
                // activated.
                if (curIdx > 0) {
                    val newIdx = curIdx - 1
                    coverFocusIdxByRow.put(currentRowIdx, newIdx)
                    coverAdapter.setFocused(newIdx)
                    focusRowCoverOnly(currentRowIdx, newIdx)
                } else {
                    categoryFocusIdx = currentRowIdx
                    categoryAtBoundary = false
                    switchPanel(Panel.CATEGORIES)
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                rowsAtBoundary = false
                okLongPressHandled = false
                val coverAdapter = rowAdapter.coverAdapterAt(currentRowIdx) ?: return false
                val curIdx = coverFocusIdxByRow.get(currentRowIdx, 0)

                // Right on the last cover does nothing but is still consumed, so focus stays on
                // that cover.
                if (curIdx < coverAdapter.itemCount - 1) {
                    val newIdx = curIdx + 1
                    coverFocusIdxByRow.put(currentRowIdx, newIdx)
                    coverAdapter.setFocused(newIdx)
                    focusRowCoverOnly(currentRowIdx, newIdx)
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> true

            else -> false
        }
    }

    /**
     * The first repeat of OK down counts as a long press and opens the context menu once for the
     * focused cover. On release, the cover is activated only if there was no long press and the
     * press was not swallowed. Both flags are then cleared for the next press.
     */
    private fun handleRowsOkKey(event: KeyEvent): Boolean = when (event.action) {
        KeyEvent.ACTION_DOWN -> {
            if (event.repeatCount > 0 && !okLongPressHandled) {
                okLongPressHandled = true
                rowAdapter.coverAdapterAt(currentRowIdx)?.focusedChannel()?.let { showContextMenu(it) }
            }
            true
        }
        KeyEvent.ACTION_UP -> {
            if (!okLongPressHandled && !consumeNextOkUp) {
                rowAdapter.coverAdapterAt(currentRowIdx)?.focusedChannel()
                    ?.let { onCoverActivated(currentRowIdx, it) }
            }
            okLongPressHandled = false
            consumeNextOkUp = false
            true
        }
        else -> false
    }

    /**
     * Uses the same two-step wrap as the rows, with categoryAtBoundary. Left goes to the icon bar,
     * Right returns to the rows without changing the current row, and OK chooses the highlighted
     * category.
     */
    private fun handleCategoriesKey(keyCode: Int, isRepeat: Boolean): Boolean {
        val count = categoryAdapter.itemCount
        if (count == 0) return false

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                val prev = categoryFocusIdx - 1
                val newIdx = when {
                    prev >= 0 -> { categoryAtBoundary = false; prev }
                    categoryAtBoundary && !isRepeat -> { categoryAtBoundary = false; count - 1 }
                    else -> { categoryAtBoundary = true; 0 }
                }
                if (newIdx == categoryFocusIdx) return true
                categoryFocusIdx = newIdx
                categoryAdapter.setActivated(categoryFocusIdx)
                focusCategoryItem(categoryFocusIdx)
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val next = categoryFocusIdx + 1
                val newIdx = when {
                    next < count -> { categoryAtBoundary = false; next }
                    categoryAtBoundary && !isRepeat -> { categoryAtBoundary = false; 0 }
                    else -> { categoryAtBoundary = true; count - 1 }
                }
                if (newIdx == categoryFocusIdx) return true
                categoryFocusIdx = newIdx
                categoryAdapter.setActivated(categoryFocusIdx)
                focusCategoryItem(categoryFocusIdx)
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> { switchPanel(Panel.ICON_BAR); true }

            KeyEvent.KEYCODE_DPAD_RIGHT -> { switchPanel(Panel.ROWS); true }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                selectCategory(categoryFocusIdx)
                true
            }

            else -> false
        }
    }

    /**
     * Moves focus within the current row without scrolling the outer list. Unlike focusCoverInRow
     * it does not retry: if the row's view holder or cover layout is not ready when the post runs,
     * it just returns.
     */
    private fun focusRowCoverOnly(rowIdx: Int, coverIdx: Int) {
        if (rowIdx < 0 || rowIdx >= rowAdapter.itemCount) return
        rvRows.post {
            val rowVh = rvRows.findViewHolderForAdapterPosition(rowIdx) as? VodRowAdapter.RowVH ?: return@post
            val rvCovers = rowVh.itemView.findViewById<RecyclerView>(R.id.rv_row_covers) ?: return@post
            val lm = rvCovers.layoutManager as? CoverRowLayoutManager ?: return@post
            // A row with one cover is not scrolled. Its cover is only focused.
            if (lm.itemCount <= 1) {
                lm.findViewByPosition(coverIdx)?.requestFocus()
                return@post
            }
            // Kartın sol kenarını ekranın soluna sabitle, ardından pre-draw sonrası focus ver.
            lm.scrollToCoverLeftEdge(coverIdx)
            OneShotPreDrawListener.add(rvCovers) {
                lm.findViewByPosition(coverIdx)?.requestFocus()
            }
        }
    }

    private fun updateTimeDisplay() {
        // Shows the current time only when called, from onViewCreated and onResume, and it is not
        // refreshed in between.
        tvPlaylistInfo.text = timeFmt.format(Date())
    }
}
