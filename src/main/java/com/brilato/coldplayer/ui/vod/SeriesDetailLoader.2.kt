package com.brilato.coldplayer.ui.vod

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R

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

    // Credentials are fetched before the empty check, so they are read even when no episodes are
    // shown.
    val episodes = app.playlistRepository.fetchSeriesEpisodes(activity.seriesId)
    val creds = app.playlistRepository.getXtreamCredentials()
    // Null and empty results both end with the no-episodes message and no season row.
    if (episodes.isNullOrEmpty()) {
        episodesLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        episodeLabel.text = activity.getString(R.string.series_no_episodes)
        return
    }

    val progressList = app.watchProgressRepository
        .getForChannels(activity.playlistUrl, listOf(activity.channelNumber))
    // The key joins channel number and episode id, e.g. channel 5 and episode 1203 give "5:1203".
    val progressMap = progressList.associateBy { "${it.channelNumber}:${it.episodeId}" }

    // Season keys are sorted numerically; non-numeric keys are skipped
    val seasons = episodes.keys
        .mapNotNull { it.toIntOrNull() }
        .sorted()
        .map { it.toString() }

    // Reached when every season key is non-numeric.
    if (seasons.isEmpty()) {
        episodesLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        episodeLabel.text = activity.getString(R.string.series_no_episodes)
        return
    }

    seasonLabel.visibility = View.VISIBLE
    seasonScroll.visibility = View.VISIBLE
    seasonContainer.removeAllViews()

    // Starts at the lowest season number. Click listeners reassign this, and the loop reads it to
    // mark the initially selected button.
    var currentSeason = seasons[0]

    seasons.forEach { seasonNum ->
        val seasonBtn = TextView(activity).apply {
            text = activity.getString(R.string.series_season_format, seasonNum.toInt())
            textSize = 14f
            setTextColor(resources.getColor(R.color.text_primary, null))
            // Converts 16dp and 8dp to pixels, e.g. density 2.0 gives 32px and 16px.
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
                currentSeason = seasonNum
                activity.updateSeasonSelection(seasonContainer, seasons, seasonNum)
                activity.showEpisodesForSeason(
                    episodes, creds, progressMap, seasonNum,
                    episodeAdapter, rvEpisodes, episodeLabel
                )
            }
        }
        seasonContainer.addView(seasonBtn)
        // This cast only holds after addView, because the LinearLayout supplies
        // LinearLayout.LayoutParams to children added without params.
        val params = seasonBtn.layoutParams as LinearLayout.LayoutParams
        params.marginEnd = (8 * activity.resources.displayMetrics.density).toInt()
    }

    episodeLabel.visibility = View.VISIBLE
    episodesLoading.visibility = View.GONE
    rvEpisodes.visibility = View.VISIBLE

    activity.showEpisodesForSeason(
        episodes, creds, progressMap, currentSeason,
        episodeAdapter, rvEpisodes, episodeLabel
    )
    // Focuses the first button, which is the lowest season, matching the episodes shown.
    seasonContainer.getChildAt(0)?.requestFocus()
}
