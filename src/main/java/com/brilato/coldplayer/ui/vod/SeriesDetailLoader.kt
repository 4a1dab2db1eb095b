/*
 * Fetches a series' episodes grouped by season key, reads saved watch progress for the channel,
 * and turns the numeric season keys into a row of season buttons that drive an episode list.
 * SeriesDetailLoader shares state with the detail dialog's other handlers through Ref cells. It
 * writes the season list, the season and episode indices and the episode items, and it stores a
 * per-season loader in loadSeasonByIdx that the buttons call later. loadSeriesDetail does the same
 * job for VodPlayerActivity with local state, keeping the chosen season in a captured variable.
 * Both show the no-episodes text when the fetch yields nothing usable.
 */
package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.vod.VodFragment.SPanel

// Loads the episodes of a series and builds the season buttons of the series detail dialog.

class SeriesDetailLoader(
    private val epLoading: ProgressBar,
    private val app: ColdPlayerApp,
    private val seriesId: Int,
    private val fragment: VodFragment,
    private val episodeLabel: TextView,
    private val channel: Channel,
    private val sdSeasons: kotlin.jvm.internal.Ref.ObjectRef<List<String>>,
    private val seasonLabel: TextView,
    private val seasonScroll: HorizontalScrollView,
    private val seasonCont: LinearLayout,
    private val ctx: Context,
    private val loadSeasonByIdx: kotlin.jvm.internal.Ref.ObjectRef<Function1<Int, kotlin.Unit>>,
    private val sdPanel: kotlin.jvm.internal.Ref.ObjectRef<SPanel>,
    private val sdLastContent: kotlin.jvm.internal.Ref.ObjectRef<SPanel>,
    private val leftPanel: NestedScrollView,
    private val rightPanel: LinearLayout,
    private val btnCloseHdr: ImageView,
    private val actionButtons: List<TextView>,
    private val sdActionIdx: kotlin.jvm.internal.Ref.IntRef,
    private val dialogView: View,
    private val sdSeasonIdx: kotlin.jvm.internal.Ref.IntRef,
    private val sdEpisodeItems: kotlin.jvm.internal.Ref.ObjectRef<List<SeriesEpisodeAdapter.EpisodeItem>>,
    private val episodeAdapter: SeriesEpisodeAdapter,
    private val rvEpisodes: EpisodeRecyclerView,
    private val sdEpisodeIdx: kotlin.jvm.internal.Ref.IntRef
) {

    /**
     * Views are touched both before and after the repository calls, so the dialog is checked again
     * after each stretch of fetching in case it was dismissed meanwhile.
     */
    suspend fun load() {
        epLoading.visibility = View.VISIBLE

        val episodesBySeason = app.playlistRepository.fetchSeriesEpisodes(seriesId)
        val creds = app.playlistRepository.getXtreamCredentials()

        val dlg = fragment.detailDialog
        // If the dialog closed during the fetch, the method stops before changing any of its
        // views.
        if (dlg == null || !dlg.isShowing) return

        // A null map and an empty map both end here with the no-episodes text.
        if (episodesBySeason == null || episodesBySeason.isEmpty()) {
            epLoading.visibility = View.GONE
            episodeLabel.visibility = View.VISIBLE
            episodeLabel.text = fragment.getString(R.string.series_no_episodes)
            return
        }

        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
        val allProgress = app.watchProgressRepository.getForChannels(
            playlistUrl, listOf(channel.channelNumber)
        )
        // Keys combine channel number and episode id, e.g. channel 42 with episode id S1E3 gives
        // "42:S1E3", matching the lookup built in the season loader.
        val progressMap = allProgress.associateBy { "${it.channelNumber}:${it.episodeId}" }

        // Checked again because the progress query ran after the first check.
        val dlg2 = fragment.detailDialog
        if (dlg2 == null || !dlg2.isShowing) return

        // Keys are sorted as numbers and non-numeric keys are dropped: "2", "10", "1" and "extra"
        // become "1", "2", "10", whereas a text sort would put "10" before "2".
        val nums = episodesBySeason.keys.mapNotNull { it.toIntOrNull() }.sorted()
        val seasons = nums.map(Int::toString)

        if (seasons.isEmpty()) {
            epLoading.visibility = View.GONE
            episodeLabel.visibility = View.VISIBLE
            episodeLabel.text = fragment.getString(R.string.series_no_episodes)
            return
        }

        // The season loader reads keys back from this shared cell by index, so it must be set
        // before any button can be clicked.
        sdSeasons.element = seasons

        seasonLabel.visibility = View.VISIBLE
        seasonScroll.visibility = View.VISIBLE
        // Clears buttons left over from an earlier load.
        seasonCont.removeAllViews()

        for (idx in seasons.indices) {
            val sNum = seasons[idx]
            val tv = TextView(ctx).apply {
                text = fragment.getString(R.string.series_season_format, sNum.toInt())
                textSize = 14.0f
                setTextColor(resources.getColor(R.color.text_primary, null))
                // Padding is given in dp and converted to pixels: at density 2.0 this is 32 px
                // across and 16 px down.
                val hPad = (16.0f * resources.displayMetrics.density).toInt()
                val vPad = (8.0f * resources.displayMetrics.density).toInt()
                setPadding(hPad, vPad, hPad, vPad)
                isClickable = true
                isFocusable = false
                setBackgroundResource(R.drawable.bg_season_btn)
                // The first button starts highlighted, matching the invoke(0) at the end of load.
                isSelected = (idx == 0)
                isActivated = (idx == 0)
                setOnClickListener {
                    // The cell is read at click time, so the click runs the lambda assigned
                    // further down rather than whatever the cell held when the button was built.
                    loadSeasonByIdx.element.invoke(idx)
                    showSeriesDetailSwitchTo(
                        sdPanel, sdLastContent, leftPanel, rightPanel, btnCloseHdr,
                        actionButtons, sdActionIdx, dialogView, sdSeasons, seasonCont,
                        sdSeasonIdx, SPanel.RIGHT_SEASONS
                    )
                }
            }
            // The margin is set after addView because addView supplies the LayoutParams; before
            // that the cast would fail.
            seasonCont.addView(tv)
            (tv.layoutParams as LinearLayout.LayoutParams).marginEnd = (8.0f * fragment.resources.displayMetrics.density).toInt()
        }

        // Shows one season's episodes by index and does nothing once the dialog is gone. The index
        // must lie within sdSeasons.
        loadSeasonByIdx.element = { idx: Int ->
            val dlg3 = fragment.detailDialog
            if (dlg3 != null && dlg3.isShowing) {
                sdSeasonIdx.element = idx
                showSeriesDetailHighlightSeasons(
                    sdSeasons, seasonCont, sdSeasonIdx, fragment, seasonScroll
                )
                val seasonKey = sdSeasons.element[idx]
                // A season key with no entry yields an empty episode list.
                val eps = episodesBySeason[seasonKey]
                    ?.sortedBy { it.episodeNum } ?: emptyList()
                val items = eps.map { ep ->
                    val url = creds?.seriesStreamUrl(ep.id, ep.containerExtension)
                        ?: channel.streamUrl
                    // Season 1 episode 3 gives "S1E3", so progress saved under that id attaches to
                    // this item.
                    val epKey = "S${ep.seasonNumber}E${ep.episodeNum}"
                    SeriesEpisodeAdapter.EpisodeItem(
                        episode = ep,
                        streamUrl = url,
                        progress = progressMap["${channel.channelNumber}:$epKey"]
                    )
                }
                sdEpisodeItems.element = items
                episodeAdapter.submitList(items)

                episodeLabel.text = fragment.getString(R.string.series_episodes_label)
                episodeLabel.visibility = View.VISIBLE
                rvEpisodes.visibility = View.VISIBLE

                // Only while the episodes panel has focus does the first episode get highlighted
                // and the list jump to the top; otherwise adapter focus is cleared. The episode
                // index is reset to 0 in both cases.
                if (sdPanel.element == SPanel.RIGHT_EPISODES) {
                    sdEpisodeIdx.element = 0
                    episodeAdapter.setFocused(0)
                    (rvEpisodes.layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(0, 0)
                } else {
                    episodeAdapter.clearFocus()
                    sdEpisodeIdx.element = 0
                }
            }
        }

        epLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        loadSeasonByIdx.element.invoke(0)
    }
}

/**
 * Loads series season/episode data and populates the UI.
 */
internal suspend fun loadSeriesDetail(
    app: ColdPlayerApp,
    activity: VodPlayerActivity,
    episodesLoading: ProgressBar,
    rvEpisodes: EpisodeRecyclerView,
    seasonLabel: TextView,
    seasonScroll: HorizontalScrollView,
    seasonContainer: LinearLayout,
    episodeLabel: TextView,
    episodeAdapter: SeriesEpisodeAdapter
) {
    episodesLoading.visibility = View.VISIBLE

    // Unlike SeriesDetailLoader, no dialog check is made after the fetches; the views belong to
    // the activity.
    val episodes = app.playlistRepository.fetchSeriesEpisodes(activity.seriesId)
    val creds = app.playlistRepository.getXtreamCredentials()
    if (episodes.isNullOrEmpty()) {
        episodesLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        episodeLabel.text = activity.getString(R.string.series_no_episodes)
        return
    }

    val progressList = app.watchProgressRepository
        .getForChannels(activity.playlistUrl, listOf(activity.channelNumber))
    val progressMap = progressList.associateBy { "${it.channelNumber}:${it.episodeId}" }

    // Season keys are sorted numerically; non-numeric keys are skipped
    val seasons = episodes.keys
        .mapNotNull { it.toIntOrNull() }
        .sorted()
        .map { it.toString() }

    if (seasons.isEmpty()) {
        episodesLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        episodeLabel.text = activity.getString(R.string.series_no_episodes)
        return
    }

    seasonLabel.visibility = View.VISIBLE
    seasonScroll.visibility = View.VISIBLE
    seasonContainer.removeAllViews()

    // Clicks update this captured variable, which each button's listener reads and writes.
    var currentSeason = seasons[0]

    seasons.forEach { seasonNum ->
        val seasonBtn = TextView(activity).apply {
            text = activity.getString(R.string.series_season_format, seasonNum.toInt())
            textSize = 14f
            setTextColor(resources.getColor(R.color.text_primary, null))
            setPadding(
                (16 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt(),
                (16 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.bg_season_btn)
            isSelected = seasonNum == currentSeason
            isActivated = seasonNum == currentSeason
            setOnClickListener {
                // The remembered season changes first, then the highlight and the episode list
                // follow for the clicked season.
                currentSeason = seasonNum
                activity.updateSeasonSelection(seasonContainer, seasons, seasonNum)
                activity.showEpisodesForSeason(
                    episodes, creds, progressMap, seasonNum,
                    episodeAdapter, rvEpisodes, episodeLabel
                )
            }
        }
        seasonContainer.addView(seasonBtn)
        val params = seasonBtn.layoutParams as LinearLayout.LayoutParams
        params.marginEnd = (8 * activity.resources.displayMetrics.density).toInt()
    }

    episodeLabel.visibility = View.VISIBLE
    episodesLoading.visibility = View.GONE
    rvEpisodes.visibility = View.VISIBLE

    // The first season in numeric order is shown at start, matching the button highlighted through
    // currentSeason.
    activity.showEpisodesForSeason(
        episodes, creds, progressMap, currentSeason,
        episodeAdapter, rvEpisodes, episodeLabel
    )
    // Safe-call because the container could be empty, though at this point at least one season
    // exists.
    seasonContainer.getChildAt(0)?.requestFocus()
}
