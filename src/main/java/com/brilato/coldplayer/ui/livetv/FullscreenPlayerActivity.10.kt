package com.brilato.coldplayer.ui.livetv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    private var player: ExoPlayer? = null
    private var currentChannel: Channel? = null
    private lateinit var tvToast: TextView

    private val hideHandler = Handler(Looper.getMainLooper())
    private val toastHideRunnable = Runnable { tvToast.visibility = View.GONE }

    // ── Info Dialog ───────────────────────────────────────────────────────────

    private fun showInfoDialog() {
        val p = player ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_player_info, null)
        val tvAudio = view.findViewById<TextView>(R.id.info_text_audio)
        val tvVideo = view.findViewById<TextView>(R.id.info_text_video)
        val chartView = view.findViewById<StreamSpeedChartView>(R.id.info_chart_bandwidth)

        val tracks = p.currentTracks.groups

        // ── Audio Tracks ──────────────────────────────────────────────
        val audioGroups = tracks.filter { it.type == C.TRACK_TYPE_AUDIO }
        val audioText = buildString {
            if (audioGroups.isEmpty()) {
                append(getString(R.string.fs_info_no_audio))
            } else {
                // g counts within the audio-only list, not within all track groups.
                audioGroups.forEachIndexed { g, group ->
                    for (t in 0 until group.length) {
                        val f = group.getTrackFormat(t)
                        val sel = if (group.isTrackSelected(t)) getString(R.string.fs_info_track_active) else ""
                        // The label falls back from language to format id, then to the index pair,
                        // e.g. "Track 0.1".
                        val lang = f.language ?: f.id ?: "Track $g.$t"
                        // Only the part before the first dot is kept, e.g. "mp4a.40.2" becomes
                        // "mp4a".
                        val codec = f.codecs?.substringBefore(".") ?: "–"
                        // The bitrate is in bit/s, so 128000 shows as "128 kbit/s". Unknown values
                        // are not positive and show nothing.
                        val rate = if (f.bitrate > 0) " ${f.bitrate / 1000} kbit/s" else ""
                        appendLine("[$g.$t] $lang  ($codec$rate)$sel")
                    }
                }
            }
        }
        // appendLine leaves a trailing newline, which trimEnd removes.
        tvAudio.text = audioText.trimEnd()

        // ── Video Tracks ──────────────────────────────────────────────
        val videoGroups = tracks.filter { it.type == C.TRACK_TYPE_VIDEO }
        val videoText = buildString {
            if (videoGroups.isEmpty()) {
                append(getString(R.string.fs_info_no_video))
            } else {
                videoGroups.forEachIndexed { g, group ->
                    for (t in 0 until group.length) {
                        val f = group.getTrackFormat(t)
                        val sel = if (group.isTrackSelected(t)) getString(R.string.fs_info_track_active) else ""
                        val res = if (f.width > 0 && f.height > 0) "${f.width}×${f.height}" else "–"
                        // format() uses the default locale, so 25.0 may show as "25,0 fps".
                        val fps = if (f.frameRate > 0) "${"%.1f".format(f.frameRate)} fps" else ""
                        // Without a codec string, the MIME subtype is used, e.g. "video/avc"
                        // becomes "avc".
                        val codec = f.codecs?.substringBefore(".") ?: f.sampleMimeType?.substringAfterLast("/") ?: "–"
                        val rate = if (f.bitrate > 0) "${f.bitrate / 1000} kbit/s" else ""
                        appendLine("[$g.$t] $res  $fps  $codec  $rate$sel")
                    }
                }
            }
        }
        tvVideo.text = videoText.trimEnd()

        // ── Video-Bandbreite Chart (wird während der Anzeige live aktualisiert) ───
        chartView.clear()
        val samplingJob = lifecycleScope.launch {
            sampleBuffers(p, this@FullscreenPlayerActivity, chartView)
        }
        Log.d("ColdPlayer/EPG", "showInfoDialog: Dialog geöffnet, Buffer-Sampling gestartet")

        // ── Dialog anzeigen, OK-Button → Close ───────────────────────
        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(getString(R.string.fs_info_title, currentChannel?.name ?: ""))
            .setView(view)
            .setPositiveButton(getString(R.string.fullscreen_ok), null)
            .setOnDismissListener {
                // lifecycleScope lives until the activity is destroyed, so without this cancel the
                // chart sampling would keep running after the dialog closes.
                samplingJob.cancel()
                Log.d("ColdPlayer/EPG", "showInfoDialog: Dialog geschlossen, Sampling beendet")
            }
            .show()

        // Fokus auf OK-Button
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    fun toast(msg: String) {
        tvToast.text = msg
        tvToast.visibility = View.VISIBLE
        // Dropping the pending hide first restarts the 2-second timer on each call, so an earlier
        // timer cannot hide a newer message early.
        hideHandler.removeCallbacks(toastHideRunnable)
        hideHandler.postDelayed(toastHideRunnable, 2000)
    }

    private fun observePlaylistImport() {
        val app = application as ColdPlayerApp
        // This flag starts false and is created fresh for each call, so its state is shared only
        // within this one collection.
        val refreshNotified = Ref.BooleanRef()
        lifecycleScope.launch {
            collectPlaylistImports(app, refreshNotified, this@FullscreenPlayerActivity)
        }
    }
}
