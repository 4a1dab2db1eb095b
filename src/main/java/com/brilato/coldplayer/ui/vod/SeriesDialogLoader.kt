/*
 * Loads a series' episodes for an open detail dialog and wires up its season chips and episode
 * list. The episode map, stream credentials and saved watch progress are fetched on the IO
 * dispatcher. After that, the code builds one chip per numeric season key. The Ref holders are
 * state shared with the helper's static panel functions: seasons, selected season and episode
 * indexes, active panel, and the current episode items. The season loader lambda is stored in
 * loadSeasonByIdx before season 0 is loaded and before any chip can be clicked.
 */
package com.brilato.coldplayer.ui.vod

import android.app.Dialog
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.vod.VodDetailDialogHelper.SPanel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Series episode loader for [VodDetailDialogHelper]. Loads the episodes, the credentials and
 * the watch progress, then builds the season chips and fills the episode list of the dialog.
 */
internal suspend fun VodDetailDialogHelper.loadSeriesDialog(
    epLoading: ProgressBar,
    dlg: Dialog,
    episodeLabel: TextView,
    sdSeasons: Ref.ObjectRef<List<String>>,
    seasonLabel: TextView,
    seasonScroll: HorizontalScrollView,
    seasonCont: LinearLayout,
    density: Float,
    loadSeasonByIdx: Ref.ObjectRef<(Int) -> Unit>,
    seriesId: Int,
    channel: Channel,
    sdPanel: Ref.ObjectRef<SPanel>, sdLastContent: Ref.ObjectRef<SPanel>, sdLeftPanel: NestedScrollView,
    sdRightPanel: LinearLayout, sdBtnCloseHdr: ImageView,
    sdActionBtns: List<TextView>, sdActionIdx: Ref.IntRef, sdDlgView: View,
    sdSeasonIdx: Ref.IntRef, sdEpisodeItems: Ref.ObjectRef<List<SeriesEpisodeAdapter.EpisodeItem>>,
    sdAdapter: SeriesEpisodeAdapter, sdRecycler: EpisodeRecyclerView,
    sdEpisodeIdx: Ref.IntRef
) {
    epLoading.visibility = View.VISIBLE
    val episodes = withContext(Dispatchers.IO) { fetchEpisodesMap(seriesId) }
    val creds = withContext(Dispatchers.IO) { fetchCredentials() }
    val playlistUrl = app.playlistRepository.playlistUrl ?: ""
    val progressList = withContext(Dispatchers.IO) {
        // If reading progress fails, the list falls back to empty, so episodes still load with no
        // progress attached.
        try { app.watchProgressRepository.getForChannels(playlistUrl, listOf(channel.channelNumber)) }
        catch (_: Exception) { emptyList() }
    }
    // Keyed by "channelNumber:episodeId"
    val progressMap = progressList.associate { "${it.channelNumber}:${it.episodeId}" to it }
    // The dialog may have closed during the IO calls, so no view is touched after that.
    if (!dlg.isShowing) return

    if (episodes != null && episodes.isNotEmpty()) {
        // Keys that don't parse as integers are dropped, and the rest sort numerically, so keys
        // "10", "2" and "x" give ["2", "10"].
        val seasons = episodes.keys.mapNotNull { it.toIntOrNull() }.sorted().map { it.toString() }
        // Reached when the map has entries but none of its keys is numeric.
        if (seasons.isEmpty()) {
            epLoading.visibility = View.GONE
            episodeLabel.visibility = View.VISIBLE
            episodeLabel.text = strings.noEpisodes
            return
        }

        sdSeasons.element = seasons

        // Season chips
        seasonLabel.visibility = View.VISIBLE
        seasonScroll.visibility = View.VISIBLE
        seasonCont.removeAllViews()
        seasons.forEachIndexed { idx, s ->
            val tv = TextView(context).apply {
                text = strings.seasonFormat.format(s.toInt())
                textSize = 14f
                setTextColor(context.resources.getColor(R.color.text_primary, null))
                setPadding((16 * density).toInt(), (8 * density).toInt(),
                    (16 * density).toInt(), (8 * density).toInt())
                isClickable = true; isFocusable = false
                setBackgroundResource(R.drawable.bg_season_btn)
                // The first chip starts highlighted, matching the season 0 load at the end.
                isSelected = idx == 0
                isActivated = idx == 0
                setOnClickListener {
                    // A click loads that season and then moves the dialog to the season panel.
                    loadSeasonByIdx.element(idx)
                    VodDetailDialogHelper.showSeriesDialogSwitchTo(
                        sdPanel, sdLastContent, sdLeftPanel, sdRightPanel, sdBtnCloseHdr,
                        sdActionBtns, sdActionIdx, sdDlgView, sdSeasons, seasonCont, sdSeasonIdx,
                        SPanel.RIGHT_SEASONS
                    )
                }
            }
            // The chip's layout params exist only after it is added, so the margin is set
            // afterwards.
            seasonCont.addView(tv)
            (tv.layoutParams as LinearLayout.LayoutParams).marginEnd = (8 * density).toInt()
        }

        // The lambda captures this call's episodes, credentials and progress map, so every later
        // season switch reuses them without fetching again.
        loadSeasonByIdx.element = { idx: Int ->
            if (dlg.isShowing) {
                sdSeasonIdx.element = idx
                VodDetailDialogHelper.showSeriesDialogHighlightSeasons(
                    sdSeasons, seasonCont, sdSeasonIdx, this, seasonScroll
                )
                // idx must be a valid index into sdSeasons.element.
                val season = sdSeasons.element[idx]
                val eps = (episodes[season] ?: emptyList()).sortedBy { it.episodeNum }
                val newItems = eps.map { ep ->
                    val url = creds?.seriesStreamUrl(ep.id, ep.containerExtension) ?: channel.streamUrl
                    // Season 1, episode 3 gives "S1E3", so the lookup is "channelNumber:S1E3"
                    // against the progress map's keys.
                    val key = "S${ep.seasonNumber}E${ep.episodeNum}"
                    SeriesEpisodeAdapter.EpisodeItem(ep, url,
                        progressMap["${channel.channelNumber}:$key"])
                }
                sdEpisodeItems.element = newItems
                sdAdapter.submitList(newItems)
                episodeLabel.text = strings.episodeLabel
                episodeLabel.visibility = View.VISIBLE
                sdRecycler.visibility = View.VISIBLE

                // Only when the episode panel is active does focus move to the first row, scrolled
                // to the top. Otherwise focus is cleared, but the index still resets to 0.
                if (sdPanel.element == SPanel.RIGHT_EPISODES) {
                    sdEpisodeIdx.element = 0
                    sdAdapter.setFocused(0)
                    (sdRecycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                } else {
                    sdAdapter.clearFocus()
                    sdEpisodeIdx.element = 0
                }
            }
        }

        epLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        // Shows the first (lowest) season initially.
        loadSeasonByIdx.element(0)
    } else {
        // Reached when the episode map is null or empty.
        epLoading.visibility = View.GONE
        episodeLabel.visibility = View.VISIBLE
        episodeLabel.text = strings.noEpisodes
    }
}
