/*
 * Builds the detail dialogs for video-on-demand items: a movie panel, a series panel and a
 * centered WebView dialog that plays a YouTube trailer. Each show method inflates a layout, wires
 * its buttons to Callbacks, docks the dialog to the screen's end edge and stores it in dialog so
 * dismiss() can close it. It then launches coroutines on the lifecycle scope to fetch metadata
 * and, for series, episodes grouped by season. Those results fill the views only while that dialog
 * is still showing. The series dialog keeps its D-pad state in local variables, which nested
 * functions, season tabs and the key listener all share, and moves highlight and focus among the
 * five SPanel regions.
 */
package com.brilato.coldplayer.ui.vod

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.metadata.MovieMetadata
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.data.prefs.LocaleHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Manages the movie and series detail dialogs for the VOD screen.
 * Handles metadata loading, poster loading, season/episode switching and
 * D-pad key handling for the series dialog panels.
 *
 * @param context  Context for inflating dialog views
 * @param app      Application instance for accessing the MetadataRepository
 * @param scope    Lifecycle scope for launching coroutines
 * @param strings  Localized strings used by the dialogs
 * @param callbacks Callbacks for VOD-specific actions
 */
class VodDetailDialogHelper(
    internal val context: Context,
    internal val app: ColdPlayerApp,
    private val scope: androidx.lifecycle.LifecycleCoroutineScope,
    internal val strings: Strings,
    private val callbacks: Callbacks,
) {
    /**
     * Localized strings used by the dialogs.
     */
    data class Strings(
        val seasonLabel: String,
        val seasonFormat: String,
        val episodeLabel: String,
        val episodesLoading: String,
        val noEpisodes: String,
        val close: String,
        val noRating: String,
        val noDescription: String,
        val ratingFormat: String,
        val watchedPercent: String,
        val addToFav: String,
        val removeFromFav: String,
    )

    /**
     * Callbacks for VOD-specific actions.
     */
    interface Callbacks {
        /** Called when the user presses Play for a movie. */
        fun onPlayMovie(channel: Channel)
        /** Called when the user selects an episode to play. */
        fun onPlayEpisode(channel: Channel, episode: XtreamEpisode, streamUrl: String)
        /** Called when the dialog has been dismissed. */
        fun onDismiss()
        /** Called when the user adds this item to favorites. */
        fun onAddToFavorites(channel: Channel)
        /** Called when the user removes this item from favorites. */
        fun onRemoveFromFavorites(channel: Channel, favListId: Int)
    }

    /**
     * The detail dialog currently open. It is set right after show() and cleared both by dismiss()
     * and by each dialog's dismiss listener, so dismiss() does nothing when no dialog is open.
     */
    private var dialog: Dialog? = null
    /**
     * The trailer dialog is tracked apart from dialog, so a trailer can open over a detail panel
     * without replacing it. Only the trailer dialog's own dismiss listener clears this field.
     */
    internal var trailerDialog: Dialog? = null

    /** The scope the dialogs' loads run in (the extension helpers use it). */
    internal val uiScope get() = scope

    // ── Movie detail dialog ──────────────────────

    /**
     * Shows the movie detail dialog with poster, metadata, progress bar and action buttons.
     *
     * @param channel        The selected movie
     * @param progress       Watch progress from DB, or null
     * @param currentFavListId The favorites list ID if this movie is favorited, or null
     */
    fun showMovieDialog(
        channel: Channel,
        progress: WatchProgressDao.Progress?,
        currentFavListId: Int?,
    ) {
        // The view is inflated with no parent, so the root's XML layout params are not applied.
        // The dialog window's setLayout below gives the real size.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_vod_detail, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.vod_detail_title)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.vod_detail_poster)
        tvTitle.text = channel.name
        // The channel logo fills the poster at first; populateMovieMetadata replaces it if the
        // metadata has a non-blank posterUrl.
        if (!channel.logoUrl.isNullOrBlank()) {
            ivPoster.load(channel.logoUrl) { size(256); crossfade(true) }
        }

        // Progress bar for resume
        val progressSection = dialogView.findViewById<LinearLayout>(R.id.vod_detail_progress_section)
        val progressLabel = dialogView.findViewById<TextView>(R.id.vod_detail_progress_label)
        val progressFill = dialogView.findViewById<View>(R.id.vod_detail_progress_fill)
        // With no progress, or a fraction of 0, the section keeps its layout default. The percent
        // is truncated, not rounded: a fraction of 0.376 shows 37, and 0.999 shows 99.
        if (progress != null && progress.fraction > 0f) {
            progressSection.visibility = View.VISIBLE
            val percent = (progress.fraction * 100).toInt()
            progressLabel.text = String.format(strings.watchedPercent, percent)
            // This is posted because the track has no measured width until layout has run. For
            // example, a 400 px track with a fraction of 0.37 gets a 148 px fill.
            progressFill.post {
                // The fill's direct parent is treated as the full-width track; the cast fails if
                // the parent is not a View.
                val track = progressFill.parent as View
                val lp = progressFill.layoutParams
                lp.width = (track.measuredWidth * progress.fraction).toInt()
                progressFill.layoutParams = lp
            }
        }

        val btnPlay = dialogView.findViewById<TextView>(R.id.vod_detail_btn_play)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.vod_detail_btn_trailer)
        val btnFavorites = dialogView.findViewById<TextView>(R.id.vod_detail_btn_favorites)
        val btnClose = dialogView.findViewById<TextView>(R.id.vod_detail_btn_close)
        val btnCloseHeader = dialogView.findViewById<ImageView>(R.id.vod_detail_btn_close_header)

        // The dialog is closed before playback is requested, so onDismiss also runs for this path
        // through the dismiss listener.
        btnPlay.setOnClickListener { dismiss(); callbacks.onPlayMovie(channel) }
        btnTrailer.setOnClickListener { }

        // Removing a favourite closes the dialog. Adding one leaves the dialog open, and the
        // button label stays as it is.
        if (currentFavListId != null) {
            btnFavorites.text = strings.removeFromFav
            btnFavorites.setOnClickListener { callbacks.onRemoveFromFavorites(channel, currentFavListId); dismiss() }
        } else {
            btnFavorites.text = strings.addToFav
            btnFavorites.setOnClickListener { callbacks.onAddToFavorites(channel) }
        }

        btnClose.setOnClickListener { dismiss() }
        btnCloseHeader.setOnClickListener { dismiss() }

        // A full-screen theme is used, then the window is resized to 620 dp wide and full height,
        // docked to the end edge, with a transparent background and the content behind dimmed to
        // half. At density 2.0 the width is 1240 px.
        val dlg = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.setContentView(dialogView)
        dlg.window?.apply {
            setGravity(Gravity.END)
            val w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 620f, context.resources.displayMetrics).toInt()
            setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // A touch outside the panel cancels the dialog, and cancelling also runs the dismiss
        // listener below.
        dlg.setCanceledOnTouchOutside(true)
        // This listener runs however the dialog closes (buttons, back, outside touch or
        // dismiss()), so onDismiss fires once per dialog and the field is cleared each time.
        dlg.setOnDismissListener { callbacks.onDismiss(); dialog = null }
        // Both handled keys act on release only. Their key-down events return false, so the
        // dialog's default handling still sees them. D-pad left always pulls focus back to Play.
        dlg.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> { dismiss(); true }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_UP -> { btnPlay.requestFocus(); true }
                else -> false
            }
        }

        dlg.show()
        dialog = dlg
        // Focus is requested in a post so it runs after the window has been attached and laid out.
        btnPlay.post { btnPlay.requestFocus() }

        // Set up language resolver
        // A local keeps this helper, and with it the screen's context, out of the app-wide resolver.
        val appContext: Context = app
        // The app-wide resolver is replaced each time a dialog opens. It reads the saved language
        // on every call and maps "de" to "de-DE" and "tr" to "tr-TR". Any other or unset value
        // maps to "en-US".
        app.metadataRepository.setLanguageResolver {
            when (LocaleHelper.load(appContext)) { "de" -> "de-DE"; "tr" -> "tr-TR"; else -> "en-US" }
        }

        val loadingBar = dialogView.findViewById<ProgressBar>(R.id.vod_detail_loading)
        val loadingText = dialogView.findViewById<TextView>(R.id.vod_detail_loading_text)

        // Fetch movie metadata
        scope.launch {
            // The metadata is looked up by the channel's display name as a movie. This call
            // suspends while the dialog stays interactive.
            val meta = app.metadataRepository.get(channel.name, isSeries = false)
            // The check is against this dialog instance, not the dialog field. If the dialog was
            // closed during the load, the result is dropped and no views are touched.
            if (!dlg.isShowing) return@launch
            loadingBar.visibility = View.GONE
            loadingText.visibility = View.GONE
            populateMovieMetadata(dialogView, meta)
        }
    }

    /**
     * Populates the movie dialog views with metadata.
     */
    internal fun populateMovieMetadata(dialogView: View, meta: MovieMetadata?) {
        // All views are found by id inside the given root, so this works on any view inflated from
        // dialog_vod_detail.
        val tvRating = dialogView.findViewById<TextView>(R.id.vod_detail_rating)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.vod_detail_btn_trailer)
        val tvYear = dialogView.findViewById<TextView>(R.id.vod_detail_year)
        val tvDesc = dialogView.findViewById<TextView>(R.id.vod_detail_desc)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.vod_detail_poster)
        val genresScroll = dialogView.findViewById<android.widget.HorizontalScrollView>(R.id.vod_detail_genres_scroll)
        val genresContainer = dialogView.findViewById<LinearLayout>(R.id.vod_detail_genres_container)

        // With null metadata only the rating and description get placeholder text. The year,
        // genres and trailer button keep their layout defaults.
        if (meta != null) {
            // The rating is passed to ratingFormat through String.format, which uses the device's
            // default locale.
            tvRating.text = if (meta.rating != null) String.format(strings.ratingFormat, meta.rating) else strings.noRating
            if (!meta.year.isNullOrBlank()) { tvYear.text = meta.year; tvYear.visibility = View.VISIBLE }
            // Only a null description falls back to the placeholder; an empty string is shown as
            // it is.
            tvDesc.text = meta.description ?: strings.noDescription
            // A metadata poster replaces the channel logo loaded when the dialog opened.
            if (!meta.posterUrl.isNullOrBlank()) {
                ivPoster.load(meta.posterUrl) { size(256); crossfade(true) }
            }
            // Populate genre tags
            if (meta.genres.isNotEmpty()) {
                // The container is cleared first, so calling this again does not stack duplicate
                // tags.
                genresContainer.removeAllViews()
                // Density converts dp to pixels. At density 3, each tag gets 24 px horizontal and
                // 9 px vertical padding and an 18 px end margin.
                val dp = context.resources.displayMetrics.density
                meta.genres.forEach { genre ->
                    val tag = TextView(context).apply {
                        text = genre
                        textSize = 11f
                        setTextColor(resources.getColor(R.color.vod_genre_tag_text, null))
                        setBackgroundResource(R.drawable.bg_vod_genre_tag)
                        setPadding((8 * dp).toInt(), (3 * dp).toInt(), (8 * dp).toInt(), (3 * dp).toInt())
                    }
                    // The tag has LinearLayout.LayoutParams only after addView gives them to it,
                    // so the end margin can be set only after this call.
                    genresContainer.addView(tag)
                    // Add spacing between tags
                    (tag.layoutParams as LinearLayout.LayoutParams).marginEnd = (6 * dp).toInt()
                }
                genresScroll.visibility = View.VISIBLE
            }
            // Show trailer button if trailer key is available
            val trailerKey = meta.trailerKey
            // The key is copied to a local so the blank check smart-casts it to non-null inside
            // the click lambda. With no key, the button keeps its layout visibility and its
            // earlier empty listener.
            if (!trailerKey.isNullOrBlank()) {
                btnTrailer.visibility = View.VISIBLE
                // A null metadata name makes the trailer dialog use the generic trailer title
                // string.
                btnTrailer.setOnClickListener { openYouTubeTrailer(trailerKey, meta.name) }
            }
        } else {
            tvRating.text = strings.noRating
            tvDesc.text = strings.noDescription
        }
    }

    /**
     * Opens a YouTube trailer in a WebView dialog.
     */
    private fun openYouTubeTrailer(key: String, title: String?) {
        // The trailer dialog is separate from the detail dialog and is stored in trailerDialog, so
        // both can be open at once.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_trailer, null)
        val webView = dialogView.findViewById<WebView>(R.id.trailer_webview)
        val tvTitle = dialogView.findViewById<TextView>(R.id.trailer_title)
        val btnClose = dialogView.findViewById<ImageView>(R.id.trailer_btn_close)
        val trailerContainer = dialogView.findViewById<View>(R.id.trailer_container)
        val trailerRoot = dialogView.findViewById<ViewGroup>(R.id.trailer_root)

        // The title falls back to the vod_detail_trailer string resource when no name is given.
        tvTitle.text = title ?: context.getString(R.string.vod_detail_trailer)

        // Configure WebView
        webView.settings.apply {
            // The embedded player runs script. The autoplay=1 parameter can start playback without
            // a tap only when the user-gesture requirement is switched off.
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
        }

        // Show the player's fullscreen view in place of the trailer container
        webView.webChromeClient = object : WebChromeClient() {
            private var customView: View? = null

            // When the embedded player asks for fullscreen, the WebView supplies a view. That view
            // is laid over the whole dialog root while the normal trailer container is hidden. A
            // null view is ignored, and the callback is never stored or invoked.
            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                if (view == null) return
                customView = view
                trailerContainer.visibility = View.GONE
                trailerRoot.addView(
                    view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            }

            // This reverses onShowCustomView: the fullscreen view is removed and the normal
            // container shows again. It is harmless if no custom view was shown.
            override fun onHideCustomView() {
                customView?.let { trailerRoot.removeView(it) }
                customView = null
                trailerContainer.visibility = View.VISIBLE
            }
        }

        // Load the trailer via an embedded iframe
        val embedHtml = """<!DOCTYPE html><html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <meta name="referrer" content="strict-origin-when-cross-origin">
            <style>
                html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}
                iframe{position:absolute;top:0;left:0;width:100%;height:100%;border:0}
            </style>
            </head><body>
            <iframe src="https://www.youtube.com/embed/${Uri.encode(key)}?autoplay=1&rel=0&enablejsapi=1"
                referrerpolicy="strict-origin-when-cross-origin"
                allow="autoplay; fullscreen; encrypted-media"
                allowfullscreen></iframe>
            </body></html>""".trimIndent()
        val referrerUrl = "https://${context.packageName}"
        webView.loadDataWithBaseURL(referrerUrl, embedHtml, "text/html", "utf-8", null)

        // The window is centered at three quarters of the screen in each dimension; a 1920x1080
        // screen gives a 1440x810 px window.
        val dlg = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.setContentView(dialogView)
        dlg.window?.apply {
            setGravity(Gravity.CENTER)
            val screenW = context.resources.displayMetrics.widthPixels
            val screenH = context.resources.displayMetrics.heightPixels
            setLayout((screenW * 0.75).toInt(), (screenH * 0.75).toInt())
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dlg.setCanceledOnTouchOutside(true)
        // The WebView is destroyed when the dialog closes, which stops playback. It must not be
        // used after this.
        dlg.setOnDismissListener {
            trailerDialog = null
            webView.destroy()
        }
        btnClose.setOnClickListener { dlg.dismiss() }
        // Back closes only the trailer dialog, on key release; the detail dialog underneath stays
        // open.
        dlg.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dlg.dismiss()
                true
            } else false
        }
        dlg.show()
        trailerDialog = dlg
    }

    // ── Series detail dialog ─────────────────────

    /**
     * Shows the series detail dialog with poster, metadata, season tabs,
     * episode list and D-pad navigation between the panels.
     *
     * @param channel   The selected series
     * @param favListId The favorites list ID if favorited, or null
     */
    fun showSeriesDialog(channel: Channel, favListId: Int?) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_series_detail, null)
        // The root is made focusable so applyFocus can park real focus on it for LEFT,
        // RIGHT_SEASONS and RIGHT_EPISODES. Those panels show their state through backgrounds and
        // the adapter highlight instead.
        dialogView.isFocusable = true
        val tvTitle = dialogView.findViewById<TextView>(R.id.series_detail_title)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.series_detail_poster)
        val btnClose = dialogView.findViewById<TextView>(R.id.series_detail_btn_close)
        val btnCloseHdr = dialogView.findViewById<ImageView>(R.id.series_detail_btn_close_header)
        val btnFavorites = dialogView.findViewById<TextView>(R.id.series_detail_btn_favorites)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.series_detail_btn_trailer)
        val leftPanel = dialogView.findViewById<androidx.core.widget.NestedScrollView>(R.id.series_detail_left_panel)
        val rightPanel = dialogView.findViewById<LinearLayout>(R.id.series_detail_right_panel)
        val seasonLabel = dialogView.findViewById<TextView>(R.id.series_detail_season_label)
        val seasonScroll = dialogView.findViewById<android.widget.HorizontalScrollView>(R.id.series_detail_season_scroll)
        val seasonCont = dialogView.findViewById<LinearLayout>(R.id.series_detail_season_container)
        val episodeLabel = dialogView.findViewById<TextView>(R.id.series_detail_episode_label)
        val epLoading = dialogView.findViewById<ProgressBar>(R.id.series_detail_episodes_loading)
        val rvEpisodes = dialogView.findViewById<EpisodeRecyclerView>(R.id.series_detail_rv_episodes)

        tvTitle.text = channel.name
        if (!channel.logoUrl.isNullOrBlank()) {
            ivPoster.load(channel.logoUrl) { size(256); crossfade(true) }
        }

        rvEpisodes.layoutManager = LinearLayoutManager(context)
        // Removing the item animator makes season swaps and highlight moves redraw rows at once,
        // without change animations.
        rvEpisodes.itemAnimator = null
        // This is the touch and click path for an episode row. The D-pad Enter path below does the
        // same thing for the highlighted row, using the same dismiss-then-play order.
        val episodeAdapter = SeriesEpisodeAdapter { _, ep ->
            dismiss(); callbacks.onPlayEpisode(channel, ep.episode, ep.streamUrl)
        }
        rvEpisodes.adapter = episodeAdapter

        // ── D-pad focus state ───────────────────────
        var sdPanel = SPanel.RIGHT_EPISODES
        // This remembers the last content panel (LEFT, RIGHT_SEASONS or RIGHT_EPISODES), so
        // leaving the close button or the action bar returns there.
        var sdLastContent = SPanel.RIGHT_EPISODES
        // These are cursors into sdSeasons and sdEpisodeItems. Loading a season resets
        // sdEpisodeIdx to 0.
        var sdSeasonIdx = 0
        var sdEpisodeIdx = 0
        // Both lists stay empty until the episodes load. Until then, right from LEFT and down from
        // RIGHT_SEASONS do nothing, and loadSeasonByIdx is a no-op.
        var sdSeasons = listOf<String>()
        var sdEpisodeItems = listOf<SeriesEpisodeAdapter.EpisodeItem>()
        // This indexes actionButtons: 0 is Trailer, 1 is Favorites and 2 is Close.
        var sdActionIdx = 1 // default: Favorites

        // The list order sets the left-to-right order of the action bar under D-pad navigation.
        val actionButtons = listOf(btnTrailer, btnFavorites, btnClose)

        // Assigned once the episodes have been loaded
        var loadSeasonByIdx: (Int) -> Unit = {}

        // Each up or down press on the left panel scrolls 120 dp, which is 240 px at density 2.
        val dp = context.resources.displayMetrics.density
        val scrollStep = (120 * dp).toInt()

        // Only CLOSE_HEADER and ACTION_BAR give real view focus. The other panels are shown by
        // panel backgrounds, and focus is parked on the root. This does not change sdPanel.
        // switchTo sets it, and left/right in the action bar call this directly because the panel
        // itself stays the same.
        fun applyFocus(p: SPanel) {
            leftPanel.setBackgroundResource(if (p == SPanel.LEFT) R.drawable.bg_series_panel_focused else 0)
            rightPanel.setBackgroundResource(if (p == SPanel.RIGHT_SEASONS || p == SPanel.RIGHT_EPISODES) R.drawable.bg_series_panel_focused else 0)
            when (p) {
                SPanel.CLOSE_HEADER -> btnCloseHdr.requestFocus()
                SPanel.ACTION_BAR -> {
                    // If the remembered button is hidden, focus falls back to the first visible
                    // one. For example, if sdActionIdx is 0 (Trailer) and Trailer is hidden,
                    // visible is [Favorites, Close], so sdActionIdx becomes 1. If no button is
                    // visible, nothing gets focus.
                    val visible = visibleActionButtons(actionButtons)
                    if (visible.isNotEmpty()) {
                        if (!visible.contains(actionButtons[sdActionIdx])) {
                            sdActionIdx = actionButtons.indexOf(visible.first())
                        }
                        actionButtons[sdActionIdx].requestFocus()
                    }
                }
                else -> dialogView.requestFocus()
            }
            // Season highlight
            val onSeasons = p == SPanel.RIGHT_SEASONS
            // The tab loop runs over sdSeasons, which stays empty until the tabs are built, so it
            // never reaches children that do not exist.
            for (i in sdSeasons.indices) {
                (seasonCont.getChildAt(i) as? TextView)?.apply {
                    // Only the selected season is activated, and only while the season row has focus
                    isActivated = (i == sdSeasonIdx && onSeasons)
                }
            }
        }

        // Only the content panels are recorded in sdLastContent, so CLOSE_HEADER and ACTION_BAR
        // always have a content panel to go back to.
        fun switchTo(p: SPanel) {
            sdPanel = p
            if (p == SPanel.LEFT || p == SPanel.RIGHT_SEASONS || p == SPanel.RIGHT_EPISODES) {
                sdLastContent = p
            }
            applyFocus(p)
        }

        // If the tab does not exist yet, nothing happens. The scroll is posted so the tab's left
        // edge is read after layout.
        fun scrollSeasonIntoView() {
            val btn = seasonCont.getChildAt(sdSeasonIdx) ?: return
            seasonScroll.post { seasonScroll.smoothScrollTo(btn.left, 0) }
        }

        // This marks the chosen tab as selected and activated. A following applyFocus clears
        // activation again unless RIGHT_SEASONS has focus, so callers run this before switchTo.
        fun highlightSeasons() {
            for (i in sdSeasons.indices) {
                (seasonCont.getChildAt(i) as? TextView)?.apply {
                    val sel = i == sdSeasonIdx
                    isSelected = sel
                    isActivated = sel
                    setTextColor(resources.getColor(R.color.text_primary, null))
                }
            }
            scrollSeasonIntoView()
        }

        // This draws the starting state before the dialog shows: the right panel is highlighted as
        // RIGHT_EPISODES and focus goes to the root.
        applyFocus(sdPanel)

        // ── Dialog showing ──────────────────────────
        val dlg = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.setContentView(dialogView)
        // The window uses the same docking and dimming as the movie panel, but is wider: 810 dp,
        // or 1620 px at density 2.
        dlg.window?.apply {
            setGravity(Gravity.END)
            val w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 810f, context.resources.displayMetrics).toInt()
            setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dlg.setCanceledOnTouchOutside(true)
        // This runs for every way of closing, so onDismiss fires and the field is cleared here as
        // well.
        dlg.setOnDismissListener { callbacks.onDismiss(); dialog = null }

        btnClose.setOnClickListener { dismiss() }
        btnCloseHdr.setOnClickListener { dismiss() }
        // Favourites behave as in the movie dialog: removing closes the panel, and adding leaves
        // it open.
        if (favListId != null) {
            btnFavorites.text = strings.removeFromFav
            btnFavorites.setOnClickListener { callbacks.onRemoveFromFavorites(channel, favListId); dismiss() }
        } else {
            btnFavorites.text = strings.addToFav
            btnFavorites.setOnClickListener { callbacks.onAddToFavorites(channel) }
        }
        btnTrailer.setOnClickListener { }

        // Back is consumed on both press and release but closes the dialog only on release.
        // Navigation keys are consumed on release and act only on key-down, so each press or
        // auto-repeat moves exactly one step and the framework's own focus search never runs. Any
        // other key is passed on.
        dlg.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) dismiss()
                return@setOnKeyListener true
            }

            val isNav = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER
            if (!isNav) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true

            when (keyCode) {
                // Up on the left panel scrolls the text until it reaches the top, then moves to
                // the close button. From the action bar it returns to the last content panel. From
                // the episode list it climbs one row, and from the first row it moves to the
                // season tabs.
                KeyEvent.KEYCODE_DPAD_UP -> when (sdPanel) {
                    SPanel.LEFT -> {
                        if (leftPanel.canScrollVertically(-1)) leftPanel.smoothScrollBy(0, -scrollStep)
                        else switchTo(SPanel.CLOSE_HEADER)
                    }
                    SPanel.ACTION_BAR -> {
                        switchTo(sdLastContent)
                        // The episode highlight is cleared whenever the list loses focus, so it is
                        // restored here when the list becomes the active panel again.
                        if (sdPanel == SPanel.RIGHT_EPISODES) episodeAdapter.setFocused(sdEpisodeIdx)
                    }
                    SPanel.RIGHT_SEASONS -> switchTo(SPanel.CLOSE_HEADER)
                    SPanel.RIGHT_EPISODES -> {
                        if (sdEpisodeIdx > 0) {
                            // The row is scrolled so it sits 40 px below the list's top edge.
                            sdEpisodeIdx--
                            episodeAdapter.setFocused(sdEpisodeIdx)
                            (rvEpisodes.layoutManager as LinearLayoutManager)
                                .scrollToPositionWithOffset(sdEpisodeIdx, 40)
                        } else {
                            // The episode highlight is cleared before leaving, so the list shows
                            // no highlighted row while the tabs are active.
                            episodeAdapter.clearFocus()
                            switchTo(SPanel.RIGHT_SEASONS)
                        }
                    }
                    SPanel.CLOSE_HEADER -> {}
                }
                // Down mirrors up. For example, with three episodes and sdEpisodeIdx at 2, which
                // equals size - 1, down clears the highlight and moves to the action bar. From the
                // season tabs, down enters the list only if the season has episodes.
                KeyEvent.KEYCODE_DPAD_DOWN -> when (sdPanel) {
                    SPanel.LEFT -> {
                        if (leftPanel.canScrollVertically(1)) leftPanel.smoothScrollBy(0, scrollStep)
                        else switchTo(SPanel.ACTION_BAR)
                    }
                    SPanel.CLOSE_HEADER -> {
                        switchTo(sdLastContent)
                        if (sdPanel == SPanel.RIGHT_EPISODES) episodeAdapter.setFocused(sdEpisodeIdx)
                    }
                    SPanel.RIGHT_SEASONS -> {
                        if (sdEpisodeItems.isNotEmpty()) {
                            sdEpisodeIdx = 0
                            episodeAdapter.setFocused(0)
                            (rvEpisodes.layoutManager as LinearLayoutManager)
                                .scrollToPositionWithOffset(0, 0)
                            switchTo(SPanel.RIGHT_EPISODES)
                        }
                    }
                    SPanel.RIGHT_EPISODES -> {
                        if (sdEpisodeIdx < sdEpisodeItems.size - 1) {
                            sdEpisodeIdx++
                            episodeAdapter.setFocused(sdEpisodeIdx)
                            (rvEpisodes.layoutManager as LinearLayoutManager)
                                .scrollToPositionWithOffset(sdEpisodeIdx, 40)
                        } else {
                            episodeAdapter.clearFocus()
                            switchTo(SPanel.ACTION_BAR)
                        }
                    }
                    SPanel.ACTION_BAR -> {}
                }
                // Left from the episodes goes to the info panel. On the season tabs it loads the
                // previous season, and at the first tab it goes to the info panel. In the action
                // bar it steps to the previous visible button and stops at the first. On the info
                // panel and the close button it does nothing.
                KeyEvent.KEYCODE_DPAD_LEFT -> when (sdPanel) {
                    SPanel.RIGHT_EPISODES -> {
                        episodeAdapter.clearFocus()
                        switchTo(SPanel.LEFT)
                    }
                    SPanel.RIGHT_SEASONS -> {
                        if (sdSeasonIdx > 0) loadSeasonByIdx(sdSeasonIdx - 1)
                        else switchTo(SPanel.LEFT)
                    }
                    SPanel.ACTION_BAR -> {
                        val visible = visibleActionButtons(actionButtons)
                        // A hidden current button gives -1, which is treated as position 0 among
                        // the visible buttons.
                        var visIdx = visible.indexOf(actionButtons[sdActionIdx])
                        if (visIdx < 0) visIdx = 0
                        if (visIdx > 0) {
                            sdActionIdx = actionButtons.indexOf(visible[visIdx - 1])
                            applyFocus(SPanel.ACTION_BAR)
                        }
                    }
                    else -> {}
                }
                // Right from the info panel enters the season tabs with the cursor reset to the
                // first tab. On the tabs it loads the next season and stops at the last. In the
                // action bar it steps to the next visible button.
                KeyEvent.KEYCODE_DPAD_RIGHT -> when (sdPanel) {
                    SPanel.LEFT -> {
                        if (sdSeasons.isNotEmpty()) {
                            sdSeasonIdx = 0
                            highlightSeasons()
                            switchTo(SPanel.RIGHT_SEASONS)
                        }
                    }
                    SPanel.RIGHT_SEASONS -> {
                        if (sdSeasonIdx < sdSeasons.size - 1) loadSeasonByIdx(sdSeasonIdx + 1)
                    }
                    SPanel.ACTION_BAR -> {
                        val visible = visibleActionButtons(actionButtons)
                        var visIdx = visible.indexOf(actionButtons[sdActionIdx])
                        if (visIdx < 0) visIdx = 0
                        if (visIdx < visible.lastIndex) {
                            sdActionIdx = actionButtons.indexOf(visible[visIdx + 1])
                            applyFocus(SPanel.ACTION_BAR)
                        }
                    }
                    else -> {}
                }
                // Enter on the action bar calls performClick, so it runs exactly the listener a
                // tap would. For an episode, safeGet returns null when the index is out of range,
                // and then nothing happens.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (sdPanel) {
                    SPanel.CLOSE_HEADER -> dismiss()
                    SPanel.ACTION_BAR -> actionButtons[sdActionIdx].performClick()
                    SPanel.RIGHT_EPISODES -> {
                        val item = episodeAdapter.safeGet(sdEpisodeIdx)
                        if (item != null) { dismiss(); callbacks.onPlayEpisode(channel, item.episode, item.streamUrl) }
                    }
                    else -> {}
                }
                else -> return@setOnKeyListener false
            }
            // Every handled navigation key-down is consumed, including the cases that leave the
            // state unchanged.
            true
        }

        dlg.show()
        dialog = dlg

        // Set resolver
        // A local keeps this helper, and with it the screen's context, out of the app-wide resolver.
        val appContext: Context = app
        // The resolver mapping is the same as in the movie dialog; whichever dialog opened last
        // installed the current one.
        app.metadataRepository.setLanguageResolver {
            when (LocaleHelper.load(appContext)) { "de" -> "de-DE"; "tr" -> "tr-TR"; else -> "en-US" }
        }

        // Loading overlay
        val loadingBar = dialogView.findViewById<ProgressBar>(R.id.series_detail_loading)
        val loadingText = dialogView.findViewById<TextView>(R.id.series_detail_loading_text)

        // Load series metadata
        scope.launch {
            // The metadata is looked up by display name as a series, and it fills the views only
            // while this dialog is still showing.
            val meta = app.metadataRepository.get(channel.name, isSeries = true)
            if (!dlg.isShowing) return@launch
            loadingBar.visibility = View.GONE
            loadingText.visibility = View.GONE
            populateSeriesMetadata(dialogView, meta)
        }

        // Load episodes from Xtream API
        val seriesId = channel.streamUrl.substringAfterLast("/").toIntOrNull() ?: 0
        // The series id is the last path segment of the stream URL: ".../1234" gives 1234, and a
        // non-numeric segment gives 0. The label shows the loading text before the request
        // suspends.
        scope.launch {
            episodeLabel.text = strings.episodesLoading
            val episodesBySeason = app.playlistRepository.getSeriesEpisodes(channel, seriesId)
            // If the dialog closed during the request, the episodes are dropped and no views are
            // touched.
            if (!dlg.isShowing) return@launch
            epLoading.visibility = View.GONE
            // The tabs follow the map's key iteration order. An empty map leaves the season row
            // hidden and loadSeasonByIdx still a no-op.
            sdSeasons = episodesBySeason.keys.toList()
            if (sdSeasons.isEmpty()) {
                episodeLabel.text = strings.noEpisodes
                return@launch
            }

            // Build the season tabs
            seasonLabel.text = strings.seasonLabel
            seasonLabel.visibility = View.VISIBLE
            seasonScroll.visibility = View.VISIBLE
            seasonCont.removeAllViews()
            sdSeasons.forEachIndexed { idx, season ->
                val btn = TextView(context).apply {
                    // Each season key is turned into an Int for seasonFormat, so it must be an
                    // integer string: "2" passes 2 to the format.
                    text = String.format(strings.seasonFormat, season.toInt())
                    setTextColor(resources.getColor(R.color.text_primary, null))
                    setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
                    // The lambda variable is read when the tab is clicked, so tabs use the loader
                    // assigned below, not the initial no-op.
                    setOnClickListener { loadSeasonByIdx(idx) }
                }
                // The margin can only be set after addView has given the tab
                // LinearLayout.LayoutParams.
                seasonCont.addView(btn)
                (btn.layoutParams as LinearLayout.LayoutParams).marginEnd = (8 * dp).toInt()
            }

            // This is replacing the shared variable, which makes the real loader visible to the
            // key listener and the tabs. A load resets the episode cursor, shows the season's
            // items (a missing key gives an empty list), scrolls to the top and then re-applies
            // the current panel, so the tab activation and focus match the new state.
            loadSeasonByIdx = { idx ->
                sdSeasonIdx = idx
                highlightSeasons()
                sdEpisodeItems = episodesBySeason[sdSeasons[idx]].orEmpty()
                sdEpisodeIdx = 0
                episodeAdapter.submitList(sdEpisodeItems)
                (rvEpisodes.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                episodeLabel.text = if (sdEpisodeItems.isEmpty()) strings.noEpisodes else strings.episodeLabel
                switchTo(sdPanel)
            }
            // The first season is loaded automatically, so the list is never empty while seasons
            // exist.
            loadSeasonByIdx(0)
            // If the user has not moved away from the starting RIGHT_EPISODES panel, the first
            // episode is highlighted right away.
            if (sdPanel == SPanel.RIGHT_EPISODES && sdEpisodeItems.isNotEmpty()) {
                episodeAdapter.setFocused(sdEpisodeIdx)
            }
        }
    }

    /**
     * Populates the series dialog views with metadata.
     */
    internal fun populateSeriesMetadata(dialogView: View, meta: MovieMetadata?) {
        // This works like populateMovieMetadata, with extra rows for age rating, adult flag,
        // director and cast. Each row appears only when its value is present and otherwise keeps
        // its layout visibility.
        val tvRating = dialogView.findViewById<TextView>(R.id.series_detail_rating)
        val tvYear = dialogView.findViewById<TextView>(R.id.series_detail_year)
        val tvDesc = dialogView.findViewById<TextView>(R.id.series_detail_desc)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.series_detail_poster)
        val genresScroll = dialogView.findViewById<android.widget.HorizontalScrollView>(R.id.series_detail_genres_scroll)
        val genresContainer = dialogView.findViewById<LinearLayout>(R.id.series_detail_genres_container)
        val tvDirectorLabel = dialogView.findViewById<TextView>(R.id.series_detail_director_label)
        val tvDirector = dialogView.findViewById<TextView>(R.id.series_detail_director)
        val tvCastLabel = dialogView.findViewById<TextView>(R.id.series_detail_cast_label)
        val tvCast = dialogView.findViewById<TextView>(R.id.series_detail_cast)
        val tvAdult = dialogView.findViewById<TextView>(R.id.series_detail_adult)
        val tvAgeRating = dialogView.findViewById<TextView>(R.id.series_detail_age_rating)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.series_detail_btn_trailer)

        if (meta != null) {
            // The rating is formatted in the device's default locale; a null rating shows the
            // placeholder.
            tvRating.text = if (meta.rating != null) String.format(strings.ratingFormat, meta.rating) else strings.noRating
            // Show age rating if available
            if (!meta.ageRating.isNullOrBlank()) {
                tvAgeRating.text = meta.ageRating
                tvAgeRating.visibility = View.VISIBLE
            }
            // The adult badge is only ever made visible here, never hidden.
            if (meta.adult) {
                tvAdult.visibility = View.VISIBLE
            }
            if (!meta.year.isNullOrBlank()) { tvYear.text = meta.year; tvYear.visibility = View.VISIBLE }
            tvDesc.text = meta.description ?: strings.noDescription
            if (!meta.posterUrl.isNullOrBlank()) {
                ivPoster.load(meta.posterUrl) { size(256); crossfade(true) }
            }
            // Populate genre tags
            if (meta.genres.isNotEmpty()) {
                // The container is cleared first, so a repeat call does not duplicate the genre
                // tags.
                genresContainer.removeAllViews()
                val dp = context.resources.displayMetrics.density
                meta.genres.forEach { genre ->
                    val tag = TextView(context).apply {
                        text = genre
                        textSize = 11f
                        setTextColor(resources.getColor(R.color.vod_genre_tag_text, null))
                        setBackgroundResource(R.drawable.bg_vod_genre_tag)
                        setPadding((8 * dp).toInt(), (3 * dp).toInt(), (8 * dp).toInt(), (3 * dp).toInt())
                    }
                    genresContainer.addView(tag)
                    (tag.layoutParams as LinearLayout.LayoutParams).marginEnd = (6 * dp).toInt()
                }
                genresScroll.visibility = View.VISIBLE
            }
            // Show director
            if (!meta.director.isNullOrBlank()) {
                tvDirectorLabel.visibility = View.VISIBLE
                tvDirector.text = meta.director
                tvDirector.visibility = View.VISIBLE
            }
            // Show cast list
            if (meta.cast.isNotEmpty()) {
                // Cast names are joined with a comma and a space; a two-name list becomes "A, B".
                tvCastLabel.visibility = View.VISIBLE
                tvCast.text = meta.cast.joinToString(", ")
                tvCast.visibility = View.VISIBLE
            }
            // Show trailer button if trailer key is available
            val trailerKey = meta.trailerKey
            // The key is held in a local so it smart-casts to non-null inside the click lambda,
            // which opens the trailer dialog over this panel.
            if (!trailerKey.isNullOrBlank()) {
                btnTrailer.visibility = View.VISIBLE
                btnTrailer.setOnClickListener { openYouTubeTrailer(trailerKey, meta.name) }
            }
        } else {
            // Null metadata leaves every optional row hidden and sets only the two placeholders.
            tvRating.text = strings.noRating
            tvDesc.text = strings.noDescription
        }
    }

    // ── Helpers ──────────────────────────────────

    private fun visibleActionButtons(actionButtons: List<TextView>): List<TextView> =
        actionButtons.filter { it.visibility == View.VISIBLE }

    /**
     * Dismisses the current dialog.
     */
    fun dismiss() {
        // The field is cleared here as well as in the dismiss listener, so a second call finds
        // nothing to close. trailerDialog is not touched.
        dialog?.dismiss(); dialog = null
    }

    /**
     * D-Pad navigation state machine panels.
     */
    internal enum class SPanel { LEFT, RIGHT_SEASONS, RIGHT_EPISODES, CLOSE_HEADER, ACTION_BAR }

    /**
     * Both members only forward their arguments. State that the series dialog shares is passed in
     * Ref holders, and the second member unwraps sdSeasons and sdSeasonIdx through element.
     */
    internal companion object {
        /** The series dialog's panel switch over shared state (see showSeriesDetailSwitchTo). */
        fun showSeriesDialogSwitchTo(
            sdPanel: Ref.ObjectRef<SPanel>, sdLastContent: Ref.ObjectRef<SPanel>, leftPanel: NestedScrollView,
            rightPanel: LinearLayout, btnCloseHdr: ImageView, actionButtons: List<TextView>, sdActionIdx: Ref.IntRef,
            dialogView: View, sdSeasons: Ref.ObjectRef<List<String>>, seasonCont: LinearLayout, sdSeasonIdx: Ref.IntRef,
            p: SPanel,
        ) = showSeriesDetailSwitchTo(
            sdPanel, sdLastContent, leftPanel, rightPanel, btnCloseHdr, actionButtons, sdActionIdx, dialogView,
            sdSeasons, seasonCont, sdSeasonIdx, p
        )

        /**
         * This passes the current season list and index, the scroll row and the helper's context
         * resources to highlightSeasonChips.
         */
        fun showSeriesDialogHighlightSeasons(
            sdSeasons: Ref.ObjectRef<List<String>>, seasonCont: LinearLayout, sdSeasonIdx: Ref.IntRef,
            helper: VodDetailDialogHelper, seasonScroll: HorizontalScrollView,
        ) = highlightSeasonChips(sdSeasons.element, seasonCont, sdSeasonIdx.element, seasonScroll, helper.context.resources)
    }
}
