/*
 * Drives a D-pad search screen. When the trimmed input reaches two characters, a coroutine loads
 * suggestions, matching channels and hidden group titles in parallel, then fills a horizontal
 * suggestions row and up to three result sections split by channel category. Key events go through
 * handleKey to a per-panel handler chosen by activePanel, and each results panel keeps its own
 * focus index, which every search resets. Panels follow the order INPUT, SUGGESTIONS, LIVE_TV,
 * MOVIES, SERIES, and moving between them skips any panel whose view is not VISIBLE, so the
 * visibility set by performSearch also serves as navigation state. onViewCreated must run before
 * any key or text handling, because every view and adapter is lateinit.
 */
package com.brilato.coldplayer.ui.search

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Search UI – focus panels navigated via D-pad:
 *
 *   INPUT  →  SUGGESTIONS  →  LIVE_TV | MOVIES | SERIES
 */
class SearchFragment : Fragment() {

    // ── Panels ─────────────────────────────────────────────────────────────────

    private enum class Panel { INPUT, SUGGESTIONS, LIVE_TV, MOVIES, SERIES }

    /**
     * Which panel owns D-pad input; handleKey reads it to dispatch, and switchPanel uses it to
     * clear the old panel's highlight before replacing it.
     */
    private var activePanel = Panel.INPUT
    /**
     * Focused item index for each results panel. A value of -1 means the panel has no results.
     * performSearch sets it back to 0 whenever results arrive, and switchPanel raises it from -1
     * to 0 on entry.
     */
    private var liveTvFocusIdx = -1
    private var moviesFocusIdx = -1
    private var seriesFocusIdx = -1

    // ── Search state ───────────────────────────────────────────────────────────

    internal var searchCategories: List<ChannelCategory> = emptyList()
    /**
     * The coroutine of the latest search. It is cancelled on every text change, so only the newest
     * query can reach the views.
     */
    private var searchJob: Job? = null
    /**
     * Query of the last launched search, used to skip relaunching identical text. It is cleared
     * when input drops below two characters, so retyping the same text searches again.
     */
    private var lastSearchedQuery = ""
    /**
     * Keeps the text watcher inert until onViewCreated has finished wiring views and adapters.
     */
    private var isReady = false

    /**
     * An empty filter enables every category; otherwise only the listed ones are enabled. For
     * example, arguments [MOVIE] give showLiveTv false, showMovies true and showSeries false.
     */
    internal val showLiveTv: Boolean get() = searchCategories.isEmpty() || ChannelCategory.LIVE_TV in searchCategories
    internal val showMovies: Boolean get() = searchCategories.isEmpty() || ChannelCategory.MOVIE   in searchCategories
    internal val showSeries: Boolean get() = searchCategories.isEmpty() || ChannelCategory.SERIES  in searchCategories

    // ── Views ──────────────────────────────────────────────────────────────────

    private lateinit var etSearch: EditText
    private lateinit var btnClose: TextView
    /**
     * Hidden at start and whenever the query falls below two characters.
     */
    internal lateinit var pbLoading: ProgressBar

    // Suggestions panel
    private lateinit var llSuggestionsRow: LinearLayout

    private lateinit var rvSuggestions: RecyclerView
    private lateinit var dividerSuggestions: View

    // Results panels
    private lateinit var tvNoResults: TextView
    /**
     * Section containers whose visibility isPanelVisible reads to decide which result panels the
     * D-pad can reach.
     */
    private lateinit var sectionLiveTv: LinearLayout
    private lateinit var sectionMovies: LinearLayout
    private lateinit var sectionSeries: LinearLayout
    private lateinit var rvLiveTvResults: RecyclerView
    private lateinit var rvMoviesResults: RecyclerView
    private lateinit var rvSeriesResults: RecyclerView
    private lateinit var tvSectionLiveTv: TextView
    private lateinit var tvSectionMovies: TextView
    private lateinit var tvSectionSeries: TextView
    /**
     * Outer scroller that holds every section. scrollItemIntoView moves this view, not the inner
     * RecyclerViews.
     */
    private lateinit var svResults: NestedScrollView

    // ── Adapters ───────────────────────────────────────────────────────────────

    private lateinit var suggestionAdapter: SearchSuggestionAdapter
    /**
     * Live TV uses a vertical list, while movies and series use COVER_SPAN-column grids. Their key
     * handlers therefore step by one and by COVER_SPAN respectively.
     */
    private lateinit var liveTvAdapter: SearchResultAdapter
    private lateinit var moviesAdapter: SearchCoverAdapter
    private lateinit var seriesAdapter: SearchCoverAdapter

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_search, container, false)

    /**
     * Reads the category filter, wires views, adapters and listeners, then opens on the INPUT
     * panel with the keyboard shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Search categories passed via fragment arguments; unknown names are skipped
        val catNames = arguments?.getStringArrayList(ARG_SEARCH_CATEGORIES) ?: emptyList()
        // runCatching absorbs the IllegalArgumentException from valueOf, so an unknown name drops
        // out instead of crashing; for example ["MOVIE", "foo"] becomes [MOVIE].
        searchCategories = catNames.mapNotNull { runCatching { ChannelCategory.valueOf(it) }.getOrNull() }

        // Order matters: setupAdapters needs the RecyclerViews found by initViews, and the text
        // watcher uses the adapters.
        initViews(view)
        setupAdapters()
        setupSearchInput()
        setupCloseButton()

        // Set only after setup, so the watcher ignores any earlier text change.
        isReady = true
        etSearch.requestFocus()
        showKeyboard()
    }

    // ── Init ───────────────────────────────────────────────────────────────────

    private fun initViews(view: View) {
        etSearch           = view.findViewById(R.id.et_search_input)
        btnClose           = view.findViewById(R.id.btn_search_close)

        llSuggestionsRow   = view.findViewById(R.id.ll_suggestions_row)
        rvSuggestions      = view.findViewById(R.id.rv_suggestions)
        dividerSuggestions = view.findViewById(R.id.divider_suggestions)

        tvNoResults        = view.findViewById(R.id.tv_no_results)

        sectionLiveTv      = view.findViewById(R.id.section_live_tv)
        sectionMovies      = view.findViewById(R.id.section_movies)
        sectionSeries      = view.findViewById(R.id.section_series)

        rvLiveTvResults    = view.findViewById(R.id.rv_live_tv_results)
        rvMoviesResults    = view.findViewById(R.id.rv_movies_results)
        rvSeriesResults    = view.findViewById(R.id.rv_series_results)

        tvSectionLiveTv    = view.findViewById(R.id.tv_section_live_tv)
        tvSectionMovies    = view.findViewById(R.id.tv_section_movies)
        tvSectionSeries    = view.findViewById(R.id.tv_section_series)

        svResults          = view.findViewById(R.id.sv_results)
        pbLoading          = view.findViewById(R.id.pb_search_loading)
        // Starts hidden.
        pbLoading.visibility = View.GONE
    }

    private fun setupAdapters() {
        // Choosing a suggestion rewrites the input, which fires the text watcher and starts a new
        // search.
        suggestionAdapter = SearchSuggestionAdapter { word -> onSuggestionSelected(word) }
        rvSuggestions.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvSuggestions.adapter = suggestionAdapter

        liveTvAdapter = SearchResultAdapter { onChannelSelected(it) }
        rvLiveTvResults.layoutManager = LinearLayoutManager(requireContext())
        rvLiveTvResults.adapter = liveTvAdapter

        // Both cover grids use SearchCoverAdapter and differ only by badge text. Their column
        // count must match the index math in handleMoviesKey and handleSeriesKey.
        moviesAdapter = SearchCoverAdapter(getString(R.string.vod_badge_movies)) { onChannelSelected(it) }
        rvMoviesResults.layoutManager = GridLayoutManager(requireContext(), COVER_SPAN)
        rvMoviesResults.adapter = moviesAdapter

        seriesAdapter = SearchCoverAdapter(getString(R.string.vod_badge_series)) { onChannelSelected(it) }
        rvSeriesResults.layoutManager = GridLayoutManager(requireContext(), COVER_SPAN)
        rvSeriesResults.adapter = seriesAdapter
    }

    // ── Search input ───────────────────────────────────────────────────────────

    private fun setupSearchInput() {
        // Only afterTextChanged acts; TextWatcher requires the other two callbacks.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!isReady) return
                // The text is trimmed, so "  ab " counts as two characters and whitespace-only
                // input resets the screen.
                val query = s?.toString()?.trim().orEmpty()

                // Captured before the cancel, so an identical query whose search was still running
                // gets relaunched rather than left half-finished.
                val wasRunning = searchJob?.isActive == true
                searchJob?.cancel()

                // Below two characters, for example "a", the screen resets and no search runs.
                if (query.length < 2) {
                    hideAllResults()
                    suggestionAdapter.submitList(emptyList())
                    llSuggestionsRow.visibility = View.GONE
                    dividerSuggestions.visibility = View.GONE
                    tvNoResults.visibility = View.GONE
                    pbLoading.visibility = View.GONE
                    lastSearchedQuery = ""
                    return
                }

                // The same trimmed text with a finished search keeps the current results; for
                // example, going from "ab" to "ab " does nothing.
                if (query == lastSearchedQuery && !wasRunning) return
                lastSearchedQuery = query

                // Launched in the view lifecycle scope, so destroying the view cancels it.
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    performSearch(query)
                }
            }
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun setupCloseButton() {
        // The host activity must be SearchActivity; the cast throws otherwise.
        btnClose.setOnClickListener {
            (requireActivity() as SearchActivity).onCancel()
        }
    }

    // ── Search execution ───────────────────────────────────────────────────────

    internal suspend fun performSearch(query: String) {
        // Resets the screen for a blank query. The text watcher itself only passes queries of at
        // least two trimmed characters.
        if (query.isBlank()) {
            hideAllResults()
            suggestionAdapter.submitList(emptyList())
            llSuggestionsRow.visibility = View.GONE
            dividerSuggestions.visibility = View.GONE
            tvNoResults.visibility = View.GONE
            return
        }

        // The cast requires the application class to be ColdPlayerApp.
        val app = requireActivity().application as ColdPlayerApp

        // coroutineScope runs the three loads concurrently and waits for them. If searchJob is
        // cancelled meanwhile, the isActive checks stop before any view changes, so a stale query
        // cannot overwrite newer results.
        coroutineScope {
            val suggestionsDeferred = async { loadSuggestions(app, this@SearchFragment, query) }
            val resultsDeferred     = async { loadSearchResults(app, this@SearchFragment, query) }
            // Destructured below into three collections of group titles, for live, movies and
            // series, whose channels are left out of results.
            val hiddenDef           = async { loadHiddenCategories(app, this@SearchFragment) }

            val suggestions = suggestionsDeferred.await()
            if (!isActive) return@coroutineScope

            val allResults  = resultsDeferred.await()
            if (!isActive) return@coroutineScope
            val (hiddenLive, hiddenMovies, hiddenSeries) = hiddenDef.await()
            if (!isActive) return@coroutineScope

            // Update suggestions
            suggestionAdapter.submitList(suggestions)
            // The suggestions row and its divider show and hide together, and isPanelVisible reads
            // the row's visibility.
            val hasSuggestions = suggestions.isNotEmpty()
            llSuggestionsRow.visibility = if (hasSuggestions) View.VISIBLE else View.GONE
            dividerSuggestions.visibility = if (hasSuggestions) View.VISIBLE else View.GONE

            // Partition results by category
            val liveTvResults  = mutableListOf<Channel>()
            val movieResults   = mutableListOf<Channel>()
            val seriesResults  = mutableListOf<Channel>()

            // Each channel lands in at most one list. Its category must be enabled by the filter,
            // and its groupTitle must be absent from that category's hidden set; channels of other
            // categories are dropped. For example, a MOVIE in hidden group "X" is skipped.
            for (channel in allResults) {
                when (channel.category) {
                    ChannelCategory.LIVE_TV -> if (showLiveTv && channel.groupTitle !in hiddenLive) liveTvResults.add(channel)
                    ChannelCategory.MOVIE   -> if (showMovies && channel.groupTitle !in hiddenMovies) movieResults.add(channel)
                    ChannelCategory.SERIES  -> if (showSeries && channel.groupTitle !in hiddenSeries) seriesResults.add(channel)
                    else -> {}
                }
            }

            // A section with results shows its count in the title and resets focus to its first
            // item. An empty section hides and sets focus to -1, so navigation skips it.
            if (liveTvResults.isNotEmpty()) {
                sectionLiveTv.visibility = View.VISIBLE
                tvSectionLiveTv.text = getString(R.string.search_section_live_tv, liveTvResults.size)
                liveTvFocusIdx = 0
                liveTvAdapter.submitList(liveTvResults)
            } else {
                sectionLiveTv.visibility = View.GONE
                liveTvFocusIdx = -1
                liveTvAdapter.submitList(emptyList())
            }

            if (movieResults.isNotEmpty()) {
                sectionMovies.visibility = View.VISIBLE
                tvSectionMovies.text = getString(R.string.search_section_movies, movieResults.size)
                moviesFocusIdx = 0
                moviesAdapter.submitList(movieResults)
            } else {
                sectionMovies.visibility = View.GONE
                moviesFocusIdx = -1
                moviesAdapter.submitList(emptyList())
            }

            if (seriesResults.isNotEmpty()) {
                sectionSeries.visibility = View.VISIBLE
                tvSectionSeries.text = getString(R.string.search_section_series, seriesResults.size)
                seriesFocusIdx = 0
                seriesAdapter.submitList(seriesResults)
            } else {
                sectionSeries.visibility = View.GONE
                seriesFocusIdx = -1
                seriesAdapter.submitList(emptyList())
            }

            // The no-results message shows only when all three lists are empty after filtering.
            val hasResults = liveTvResults.isNotEmpty() || movieResults.isNotEmpty() || seriesResults.isNotEmpty()
            tvNoResults.visibility = if (hasResults) View.GONE else View.VISIBLE
        }
    }

    /**
     * Leaves the suggestions row alone; callers hide it separately.
     */
    private fun hideAllResults() {
        sectionLiveTv.visibility = View.GONE
        sectionMovies.visibility = View.GONE
        sectionSeries.visibility = View.GONE
        tvNoResults.visibility = View.GONE
    }

    /**
     * setText fires the watcher, which searches for the word. The cursor then moves to the end,
     * and focus moves to the first results section that is visible at that moment.
     */
    private fun onSuggestionSelected(word: String) {
        etSearch.setText(word)
        etSearch.setSelection(word.length)
        hideKeyboard()
        switchToFirstResultsPanel()
    }

    /**
     * Passes id, channel number and category name to the host SearchActivity.
     */
    private fun onChannelSelected(channel: Channel) {
        (requireActivity() as SearchActivity)
            .onResultSelected(channel.id, channel.channelNumber, channel.category.name)
    }

    // ── D-pad navigation ───────────────────────────────────────────────────────

    // Moves focus to the first visible results panel after the suggestions row
    private fun switchToFirstResultsPanel() {
        // Nothing changes when no results section is visible.
        val next = nextPanelAfter(Panel.SUGGESTIONS) ?: return
        when (next) {
            // The target's focus resets to its first item before switching.
            Panel.LIVE_TV -> liveTvFocusIdx = 0
            Panel.MOVIES  -> moviesFocusIdx = 0
            Panel.SERIES  -> seriesFocusIdx = 0
            else -> {}
        }
        switchPanel(next)
    }

    /**
     * Handles a D-pad key event for the search panels.
     * Returns true if the event was consumed.
     */
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        // For the four arrows, key-up and other non-down actions report true so the caller treats
        // them as handled; every other non-down key returns false.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                   keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                   keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                   keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        }
        return when (activePanel) {
            // In the input only DOWN is taken, moving to suggestions if visible and otherwise to
            // the first visible results section. LEFT and RIGHT stay with the EditText for cursor
            // movement.
            Panel.INPUT -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    nextPanelAfter(Panel.INPUT)?.let { switchPanel(it) }
                    true
                }
                else -> false // let EditText handle typing keys
            }
            Panel.SUGGESTIONS -> handleSuggestionsKey(keyCode)
            Panel.LIVE_TV     -> handleLiveTvKey(keyCode)
            Panel.MOVIES      -> handleMoviesKey(keyCode)
            Panel.SERIES      -> handleSeriesKey(keyCode)
        }
    }

    // ── Suggestions panel keys ─────────────────────────────────────────────────

    private fun handleSuggestionsKey(keyCode: Int): Boolean {
        // With no suggestions the key is not consumed.
        val count = suggestionAdapter.itemCount
        if (count == 0) return false
        // Index of the focused suggestion, used to move focus one step left or right.
        val focusedIdx = rvSuggestions.getChildAdapterPosition(rvSuggestions.focusedChild)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                switchPanel(Panel.INPUT)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                nextPanelAfter(Panel.SUGGESTIONS)?.let { switchPanel(it) }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // At the first item LEFT is consumed but does nothing, and RIGHT behaves the same
                // at the last item. If the neighbour has no laid-out view holder, focus stays put.
                if (focusedIdx > 0) {
                    rvSuggestions.findViewHolderForAdapterPosition(focusedIdx - 1)
                        ?.itemView?.requestFocus()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (focusedIdx < count - 1) {
                    rvSuggestions.findViewHolderForAdapterPosition(focusedIdx + 1)
                        ?.itemView?.requestFocus()
                }
                true
            }
            else -> false
        }
    }

    // ── Live TV panel keys ─────────────────────────────────────────────────────

    private fun handleLiveTvKey(keyCode: Int): Boolean {
        // An empty list leaves the key unconsumed, so no index is touched while liveTvFocusIdx is
        // -1.
        val count = liveTvAdapter.itemCount
        if (count == 0) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // UP moves within the list until index 0 and then leaves for the previous visible
                // panel. DOWN mirrors this at count - 1, moving on toward the next panel.
                if (liveTvFocusIdx > 0) {
                    liveTvFocusIdx--
                    liveTvAdapter.setFocused(liveTvFocusIdx)
                    scrollItemIntoView(rvLiveTvResults, liveTvFocusIdx)
                } else {
                    prevPanelBefore(Panel.LIVE_TV)?.let { switchPanel(it) }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (liveTvFocusIdx < count - 1) {
                    liveTvFocusIdx++
                    liveTvAdapter.setFocused(liveTvFocusIdx)
                    scrollItemIntoView(rvLiveTvResults, liveTvFocusIdx)
                } else {
                    nextPanelAfter(Panel.LIVE_TV)?.let { switchPanel(it) }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Selects the highlighted item; a null from getItem is ignored.
                liveTvAdapter.getItem(liveTvFocusIdx)?.let { onChannelSelected(it) }
                true
            }
            else -> false
        }
    }

    // ── Movies grid keys ───────────────────────────────────────────────────────

    private fun handleMoviesKey(keyCode: Int): Boolean {
        val count = moviesAdapter.itemCount
        if (count == 0) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Grid rows are COVER_SPAN wide. With 5 columns, UP from index 7 goes to 2, and UP
                // from index 2 leaves the panel.
                if (moviesFocusIdx >= COVER_SPAN) {
                    moviesFocusIdx -= COVER_SPAN
                    moviesAdapter.setFocused(moviesFocusIdx)
                    scrollItemIntoView(rvMoviesResults, moviesFocusIdx)
                } else {
                    prevPanelBefore(Panel.MOVIES)?.let { switchPanel(it) }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Start index of the next row; from index 7 with 5 columns it is 10. If that row
                // exists, focus moves straight down, or to the last item when the row is short:
                // with 12 items, index 8 goes to 11. Otherwise focus moves to the next visible
                // panel.
                val nextRowStart = (moviesFocusIdx / COVER_SPAN + 1) * COVER_SPAN
                if (nextRowStart < count) {
                    moviesFocusIdx = if (moviesFocusIdx + COVER_SPAN < count)
                        moviesFocusIdx + COVER_SPAN else count - 1
                    moviesAdapter.setFocused(moviesFocusIdx)
                    scrollItemIntoView(rvMoviesResults, moviesFocusIdx)
                } else {
                    nextPanelAfter(Panel.MOVIES)?.let { switchPanel(it) }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // LEFT and RIGHT stay within the row and never change panels. No scroll is needed
                // because the row does not change.
                if (moviesFocusIdx % COVER_SPAN > 0) {
                    moviesFocusIdx--
                    moviesAdapter.setFocused(moviesFocusIdx)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // RIGHT also stops at the last item of a short row; with 12 items, index 11 cannot
                // move right.
                if (moviesFocusIdx % COVER_SPAN < COVER_SPAN - 1 && moviesFocusIdx + 1 < count) {
                    moviesFocusIdx++
                    moviesAdapter.setFocused(moviesFocusIdx)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Selects the highlighted cover; a null from getItem is ignored.
                moviesAdapter.getItem(moviesFocusIdx)?.let { onChannelSelected(it) }
                true
            }
            else -> false
        }
    }

    // ── Series grid keys ───────────────────────────────────────────────────────

    private fun handleSeriesKey(keyCode: Int): Boolean {
        // Same grid rules as the movies panel, applied to the series list and focus index.
        val count = seriesAdapter.itemCount
        if (count == 0) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (seriesFocusIdx >= COVER_SPAN) {
                    seriesFocusIdx -= COVER_SPAN
                    seriesAdapter.setFocused(seriesFocusIdx)
                    scrollItemIntoView(rvSeriesResults, seriesFocusIdx)
                } else {
                    prevPanelBefore(Panel.SERIES)?.let { switchPanel(it) }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val nextRowStart = (seriesFocusIdx / COVER_SPAN + 1) * COVER_SPAN
                // On the last row DOWN is consumed without moving; SERIES is the last panel in the
                // order.
                if (nextRowStart < count) {
                    seriesFocusIdx = if (seriesFocusIdx + COVER_SPAN < count)
                        seriesFocusIdx + COVER_SPAN else count - 1
                    seriesAdapter.setFocused(seriesFocusIdx)
                    scrollItemIntoView(rvSeriesResults, seriesFocusIdx)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (seriesFocusIdx % COVER_SPAN > 0) {
                    seriesFocusIdx--
                    seriesAdapter.setFocused(seriesFocusIdx)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Column and count bounds as in the movies grid: moves right only within the row
                // and only onto an existing item.
                if (seriesFocusIdx % COVER_SPAN < COVER_SPAN - 1 && seriesFocusIdx + 1 < count) {
                    seriesFocusIdx++
                    seriesAdapter.setFocused(seriesFocusIdx)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Selects the highlighted cover; a null from getItem is ignored.
                seriesAdapter.getItem(seriesFocusIdx)?.let { onChannelSelected(it) }
                true
            }
            else -> false
        }
    }

    // ── Panel navigation helpers ───────────────────────────────────────────────

    private fun switchPanel(panel: Panel) {
        // Clears the old panel's highlight first, then hides the keyboard for every target; the
        // INPUT case reopens it.
        clearPanelFocus(activePanel)
        activePanel = panel
        hideKeyboard()
        when (panel) {
            Panel.LIVE_TV -> {
                // Entering a results panel keeps its previous focus index and only lifts -1 to 0,
                // so returning to a panel restores the last highlighted item.
                if (liveTvAdapter.itemCount > 0) {
                    if (liveTvFocusIdx < 0) liveTvFocusIdx = 0
                    liveTvAdapter.setFocused(liveTvFocusIdx)
                    scrollItemIntoView(rvLiveTvResults, liveTvFocusIdx)
                }
            }
            Panel.MOVIES -> {
                if (moviesAdapter.itemCount > 0) {
                    if (moviesFocusIdx < 0) moviesFocusIdx = 0
                    moviesAdapter.setFocused(moviesFocusIdx)
                    scrollItemIntoView(rvMoviesResults, moviesFocusIdx)
                }
            }
            Panel.SERIES -> {
                if (seriesAdapter.itemCount > 0) {
                    if (seriesFocusIdx < 0) seriesFocusIdx = 0
                    seriesAdapter.setFocused(seriesFocusIdx)
                    scrollItemIntoView(rvSeriesResults, seriesFocusIdx)
                }
            }
            Panel.INPUT -> {
                etSearch.requestFocus()
                showKeyboard()
            }
            Panel.SUGGESTIONS -> {
                if (suggestionAdapter.itemCount > 0) {
                    // SUGGESTIONS always focuses the first chip, which requires its view holder to
                    // be laid out.
                    rvSuggestions.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * Input and suggestions use real view focus, so they have no highlight to clear.
     */
    private fun clearPanelFocus(panel: Panel) {
        when (panel) {
            Panel.LIVE_TV -> liveTvAdapter.setFocused(-1)
            Panel.MOVIES  -> moviesAdapter.setFocused(-1)
            Panel.SERIES  -> seriesAdapter.setFocused(-1)
            else -> {}
        }
    }

    /**
     * Walks the fixed order forward from panel and skips hidden entries. For example, from
     * SUGGESTIONS with only MOVIES visible it returns MOVIES, and from SERIES it returns null.
     */
    private fun nextPanelAfter(panel: Panel): Panel? {
        val order = listOf(Panel.INPUT, Panel.SUGGESTIONS, Panel.LIVE_TV, Panel.MOVIES, Panel.SERIES)
        val idx = order.indexOf(panel)
        for (i in idx + 1 until order.size) {
            if (isPanelVisible(order[i])) return order[i]
        }
        return null
    }

    /**
     * Backward counterpart. INPUT always counts as visible, so this returns null only when called
     * from INPUT.
     */
    private fun prevPanelBefore(panel: Panel): Panel? {
        val order = listOf(Panel.INPUT, Panel.SUGGESTIONS, Panel.LIVE_TV, Panel.MOVIES, Panel.SERIES)
        val idx = order.indexOf(panel)
        for (i in idx - 1 downTo 0) {
            if (isPanelVisible(order[i])) return order[i]
        }
        return null
    }

    /**
     * Reachability depends only on view visibility, which performSearch and the text watcher
     * maintain.
     */
    private fun isPanelVisible(panel: Panel): Boolean = when (panel) {
        Panel.INPUT       -> true
        Panel.SUGGESTIONS -> llSuggestionsRow.visibility == View.VISIBLE
        Panel.LIVE_TV     -> sectionLiveTv.visibility == View.VISIBLE
        Panel.MOVIES      -> sectionMovies.visibility == View.VISIBLE
        Panel.SERIES      -> sectionSeries.visibility == View.VISIBLE
    }

    private fun scrollItemIntoView(rv: RecyclerView, position: Int) {
        // Deferred to a later main-thread message, so measurement happens after the current key
        // handling.
        rv.post {
            val svHeight = svResults.height
            val vh = rv.findViewHolderForAdapterPosition(position)
            if (vh != null) {
                // Primary: item is attached — use exact absolute coordinates and center it if not fully visible
                val loc = IntArray(2)
                val svLoc = IntArray(2)
                vh.itemView.getLocationInWindow(loc)
                svResults.getLocationInWindow(svLoc)

                // Converts window coordinates to content coordinates: the item's offset from the
                // scroller plus the current scroll. For example, an item at window y 900, a
                // scroller at 100 and a scroll of 400 give 1200.
                val itemTopInContent    = (loc[1] - svLoc[1]) + svResults.scrollY
                val itemBottomInContent = itemTopInContent + vh.itemView.height

                val scrollY = svResults.scrollY
                // An item that is already fully visible causes no scroll.
                if (itemTopInContent >= scrollY && itemBottomInContent <= scrollY + svHeight) {
                    return@post
                }

                // Centers the item by taking its midpoint minus half the viewport. For example, an
                // item spanning 1200–1400 in a 600-pixel viewport targets 1000; negative targets
                // clamp to 0.
                val targetScroll = (itemTopInContent + itemBottomInContent) / 2 - svHeight / 2
                svResults.smoothScrollTo(0, targetScroll.coerceAtLeast(0))
            } else {
                // Fallback: item not yet attached — estimate using section top + RV top + row math.
                val section   = rv.parent as? View
                // Treats the RecyclerView's parent as its section, so sectionTop plus rv.top gives
                // the list's offset in the scroll content.
                val sectionTop = section?.top ?: 0
                // Plain lists count as one column, and grids use their span count.
                val spanCount  = (rv.layoutManager as? GridLayoutManager)?.spanCount ?: 1
                val firstVisibleIdx = (rv.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
                // Row height comes from the first visible item; it is 0 when that item has no
                // laid-out view.
                val itemHeight = firstVisibleIdx.let {
                    if (it == -1) 0
                    else rv.findViewHolderForAdapterPosition(it)?.itemView?.height ?: 0
                }

                if (itemHeight > 0) {
                    // For example, position 12 in a 5-column grid is row 2. With 300-pixel rows,
                    // section top 500 and rv top 80, the target is 1180, which centering in a
                    // 600-pixel viewport turns into 1180 + 150 - 300 = 1030.
                    val targetRow = position / spanCount
                    val targetScrollY = sectionTop + rv.top + targetRow * itemHeight
                    val centeredScrollY = targetScrollY + (itemHeight / 2) - (svHeight / 2)
                    svResults.smoothScrollTo(0, centeredScrollY.coerceAtLeast(0))
                } else {
                    // Without a measurable row height, it scrolls to the section's top.
                    svResults.smoothScrollTo(0, sectionTop.coerceAtLeast(0))
                }
            }
        }
    }

    // ── Keyboard helpers ───────────────────────────────────────────────────────

    private fun showKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is a request that the input method may ignore.
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard even if it was shown explicitly.
        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
    }

    // ── Companion ──────────────────────────────────────────────────────────────

    companion object {
        /**
         * Argument key for a string list of ChannelCategory names, read in onViewCreated.
         */
        const val ARG_SEARCH_CATEGORIES = "arg_search_categories"
        /**
         * Column count of both cover grids; the grid key handlers derive row and column from it.
         */
        private const val COVER_SPAN = 5
    }
}
