/*
 * Fills a VOD preview panel for one channel in two phases. First, bind sets the title, logo
 * poster, rating, placeholder text and watch progress synchronously from the channel and its
 * progress record. It then starts a coroutine that fetches richer metadata on the IO dispatcher
 * and overlays it on the main scope. The two phases share boundChannelNumber and metadataJob, so a
 * fetch that finishes after another channel was bound, or after cancel, is dropped. Each bind
 * cancels the previous fetch before it starts a new one.
 */
package com.brilato.coldplayer.ui.vod

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import coil.Coil
import coil.request.ImageRequest
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.metadata.MovieMetadata
import com.brilato.coldplayer.data.playlist.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodDetailPreviewBinder(
    private val rootView: View,
    private val app: ColdPlayerApp,
    private val scope: LifecycleCoroutineScope,
    private val strings: VodPreviewStrings
) {
    /**
     * Localized texts supplied by the caller. ratingFormat is formatted with the rating string,
     * and watchedPercent with an integer percentage.
     */
    data class VodPreviewStrings(
        val noDescription: String,
        val noRating: String,
        val ratingFormat: String,
        val watchedPercent: String
    )

    private val ivPoster: ImageView = rootView.findViewById(R.id.iv_vod_preview_poster)
    private val tvTitle: TextView = rootView.findViewById(R.id.tv_vod_preview_title)
    private val tvRating: TextView = rootView.findViewById(R.id.tv_vod_preview_rating)
    private val tvYear: TextView = rootView.findViewById(R.id.tv_vod_preview_year)
    private val tvGenres: TextView = rootView.findViewById(R.id.tv_vod_preview_genres)
    private val tvDesc: TextView = rootView.findViewById(R.id.tv_vod_preview_desc)
    private val progressSection: LinearLayout = rootView.findViewById(R.id.vod_preview_progress_section)
    private val progressLabel: TextView = rootView.findViewById(R.id.tv_vod_preview_progress_label)
    private val progressBar: ProgressBar = rootView.findViewById(R.id.pb_vod_preview_progress)

    /**
     * Holds the channel whose data is currently shown, or -1 when none is bound. The finished
     * fetch compares against this value to decide whether its result is still wanted.
     */
    private var boundChannelNumber: Int = -1
    private var metadataJob: Job? = null

    fun bind(channel: Channel, progress: WatchProgressDao.Progress?) {
        // Cancels the previous fetch so that it does not overwrite the new channel's views.
        metadataJob?.cancel()
        boundChannelNumber = channel.channelNumber

        // Reset/apply initial state synchronously
        tvTitle.text = channel.name
        // Year and genres have no channel-level source, so they are cleared here. Otherwise the
        // previous channel's values would stay on screen until new metadata arrives.
        tvGenres.text = ""
        
        val logo = channel.logoUrl
        if (!logo.isNullOrBlank()) {
            val imageLoader = Coil.imageLoader(ivPoster.context)
            val request = ImageRequest.Builder(ivPoster.context)
                .data(logo)
                .target(ivPoster)
                .size(512)
                .crossfade(true)
                .error(android.R.color.black)
                .build()
            imageLoader.enqueue(request)
        } else {
            ivPoster.setImageResource(android.R.color.black)
        }

        // A blank rating or "0" counts as missing, so the value "0" shows strings.noRating instead
        // of a formatted rating.
        val chRating = channel.rating?.takeIf { it.isNotBlank() && it != "0" }
        tvRating.text = if (chRating != null) String.format(strings.ratingFormat, chRating) else strings.noRating
        
        tvYear.text = ""
        tvDesc.text = strings.noDescription

        // The section is shown only when the duration and the fraction are both positive. For
        // example, a fraction of 0.376 gives a label of 37, because toInt truncates, and a bar
        // value of 376 on a 0–1000 scale.
        if (progress != null && progress.durationMs > 0L && progress.fraction > 0f) {
            progressSection.visibility = View.VISIBLE
            val pct = (progress.fraction * 100).toInt()
            progressLabel.text = String.format(strings.watchedPercent, pct)
            progressBar.progress = (progress.fraction * 1000).toInt()
        } else {
            progressSection.visibility = View.GONE
        }

        loadMetadata(channel)
    }

    private fun loadMetadata(channel: Channel) {
        metadataJob = scope.launch {
            val metadata = withContext(Dispatchers.IO) {
                // If fetching the credentials or the metadata throws, the result is null and the
                // synchronous placeholders stay in place.
                try {
                    val creds = app.playlistRepository.getXtreamCredentials()
                    app.metadataRepository.fetchMetadata(channel, creds)
                } catch (e: Exception) {
                    null
                }
            }
            
            // A result is dropped if another channel was bound or cancel reset the number while
            // the fetch was running.
            if (boundChannelNumber != channel.channelNumber) return@launch
            try {
                applyMetadata(channel, metadata)
            } catch (e: Exception) {
                // Ignore UI update errors
            }
        }
    }

    private fun applyMetadata(channel: Channel, metadata: MovieMetadata?) {
        // Each field below overrides the synchronous value only when the metadata has a non-blank
        // value. A missing metadata rating, for example, keeps the channel's rating.
        if (metadata == null) return

        // Description
        if (!metadata.description.isNullOrBlank()) {
            tvDesc.text = metadata.description
        }

        // Rating
        if (!metadata.rating.isNullOrBlank()) {
            tvRating.text = String.format(strings.ratingFormat, metadata.rating)
        }

        // Year
        if (!metadata.year.isNullOrBlank()) {
            tvYear.text = metadata.year
        }

        // Genres
        val genres = metadata.genres
        if (genres.isNotEmpty()) {
            tvGenres.text = genres.joinToString(" • ")
        }

        // Poster
        val originalPoster = metadata.posterUrl
        val enrichedPoster = originalPoster?.takeIf { it.isNotBlank() }

        // A non-blank metadata poster replaces the channel logo loaded in bind. Otherwise the logo
        // stays.
        if (enrichedPoster != null) {
            val imageLoader = Coil.imageLoader(ivPoster.context)
            val request = ImageRequest.Builder(ivPoster.context)
                .data(enrichedPoster)
                .target(ivPoster)
                .size(512)
                .crossfade(true)
                .error(android.R.color.black)
                .build()
            imageLoader.enqueue(request)
        }
    }

    fun cancel() {
        metadataJob?.cancel()
        // Resetting to -1 ensures that a fetch which still completes never matches, so it cannot
        // touch the views.
        boundChannelNumber = -1
    }
}
