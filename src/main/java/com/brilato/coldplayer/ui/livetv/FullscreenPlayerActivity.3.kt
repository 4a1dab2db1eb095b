package com.brilato.coldplayer.ui.livetv

import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.StreamBufferingView

@Suppress("DEPRECATION")
class FullscreenPlayerActivity : LocaleAwareActivity() {

    // ── Views ────────────────────────────────────────────────────────────────
    internal lateinit var surfaceView:     SurfaceView
    internal lateinit var bufferingView:   StreamBufferingView
    internal lateinit var rebufferView:     BufferPercentageView

    private lateinit var overlayInfo:             View
    private lateinit var tvChannelName:           TextView
    private lateinit var tvTime:                  TextView
    private lateinit var vEpgProgress:            View
    private lateinit var tvEpgCurrTime:           TextView
    private lateinit var tvEpgCurrTitle:          TextView
    private lateinit var tvEpgNextTime:           TextView
    private lateinit var tvEpgNextTitle:          TextView
    internal lateinit var tvResolution:           TextView
    private lateinit var tvChannelLogoPlaceholder: TextView

    private lateinit var overlayChList:           View
    private lateinit var tvGroupName:             TextView

    private lateinit var rvChannelList:           RecyclerView

    private lateinit var audioBar:                View
    private lateinit var tvCurrentTime:           TextView

    private lateinit var tvHint:                  TextView
    private lateinit var tvToast:                 TextView

    private lateinit var ivChannelLogo:           ImageView
    private lateinit var rvEpgGrid:               RecyclerView
    private lateinit var hsvTimeRuler:            SyncHorizontalScrollView
    private lateinit var llTimeRuler:             LinearLayout
    private lateinit var vCurrentTimeLine:        View

    private lateinit var fsEpgInfoPanel:          View
    private lateinit var tvInfoEpgTitle:          TextView
    private lateinit var tvInfoEpgTime:           TextView
    private lateinit var tvInfoEpgDesc:           TextView

    private lateinit var arrowPrev:               TextView
    private lateinit var arrowNext:               TextView
    private lateinit var btnGroupPrev:            TextView
    private lateinit var btnGroupNext:            TextView
    private lateinit var btnCloseOverlay:         TextView
    // Indexed like audioActions
    private lateinit var audioIconViews:          List<TextView>

    internal enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }

    internal var state: FsState = FsState.PLAYING

    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * The state is re-checked because the callback can fire after the user has already switched to
     * another state.
     */
    private val hideRunnable = Runnable { if (state == FsState.OVERLAY_INFO) transitionTo(FsState.PLAYING) }

    private enum class AudioAction { CLOSE, EPG, FAV, TRACK, RELOAD, ASPECT, SUBTITLE, INFO }
    private val audioActions = AudioAction.values().toList()
    private var audioFocusIdx = 0

    private lateinit var gestureDetector: GestureDetector
    private var suppressNextTap = false   // set when a button is clicked via touch, blocked on next single-tap

    // ── Aspect ratio ────────────────────────────────────────────────────────

    internal var aspectMode: AspectMode = AspectMode.AUTO
    private var subtitlesEnabled = false

    private fun bindViews() {
        surfaceView     = findViewById(R.id.fs_surface_view)
        bufferingView   = findViewById(R.id.fs_buffering_view)
        rebufferView    = findViewById(R.id.fs_rebuffer_view)
        overlayInfo             = findViewById(R.id.fs_overlay_info)
        ivChannelLogo           = findViewById(R.id.fs_iv_channel_logo)
        tvChannelLogoPlaceholder = findViewById(R.id.fs_tv_channel_logo_placeholder)
        tvChannelName           = findViewById(R.id.fs_tv_channel_name)
        tvTime                  = findViewById(R.id.fs_tv_time)
        vEpgProgress            = findViewById(R.id.fs_v_epg_progress)
        tvEpgCurrTime           = findViewById(R.id.fs_tv_epg_current_time)
        tvEpgCurrTitle          = findViewById(R.id.fs_tv_epg_current_title)
        tvEpgNextTime           = findViewById(R.id.fs_tv_epg_next_time)
        tvEpgNextTitle          = findViewById(R.id.fs_tv_epg_next_title)
        tvResolution            = findViewById(R.id.fs_tv_resolution)
        arrowPrev      = findViewById(R.id.fs_arrow_prev)
        arrowNext      = findViewById(R.id.fs_arrow_next)
        overlayChList  = findViewById(R.id.fs_overlay_channel_list)
        tvGroupName    = findViewById(R.id.fs_tv_group_name)
        btnGroupPrev   = findViewById(R.id.fs_btn_group_prev)
        btnGroupNext   = findViewById(R.id.fs_btn_group_next)
        rvChannelList  = findViewById(R.id.fs_rv_channel_list)
        tvHint         = findViewById(R.id.fs_tv_hint)
        audioBar         = findViewById(R.id.fs_audio_bar)
        tvCurrentTime    = findViewById(R.id.fs_tv_current_time)
        tvToast          = findViewById(R.id.fs_toast)
        btnCloseOverlay  = findViewById(R.id.fs_btn_close_overlay)
        rvEpgGrid         = findViewById(R.id.fs_rv_epg_grid)
        hsvTimeRuler      = findViewById(R.id.fs_hsv_time_ruler)
        llTimeRuler       = findViewById(R.id.fs_ll_time_ruler)
        vCurrentTimeLine  = findViewById(R.id.fs_v_current_time_line)
        fsEpgInfoPanel    = findViewById(R.id.fs_epg_info_panel)
        tvInfoEpgTitle    = findViewById(R.id.fs_info_epg_title)
        tvInfoEpgTime     = findViewById(R.id.fs_info_epg_time)
        tvInfoEpgDesc     = findViewById(R.id.fs_info_epg_desc)
        // The order must match AudioAction, because both lists are indexed with the same
        // audioFocusIdx.
        audioIconViews = listOf(
            findViewById(R.id.fs_btn_back),
            findViewById(R.id.fs_btn_epg),
            findViewById(R.id.fs_audio_icon_0),
            findViewById(R.id.fs_audio_icon_1),
            findViewById(R.id.fs_audio_icon_3),
            findViewById(R.id.fs_btn_aspect),
            findViewById(R.id.fs_btn_subtitle),
            findViewById(R.id.fs_audio_icon_4)
        )
        // Saved preferences are read here, after the views are bound, so the aspect and subtitle
        // buttons show the stored values from the start.
        aspectMode      = AspectPrefs.load(this)
        subtitlesEnabled = AspectPrefs.loadSubtitles(this)
        // getOrNull leaves the label unset if the list is shorter than the enum.
        val aspectTv = audioIconViews.getOrNull(audioActions.indexOf(AudioAction.ASPECT))
        aspectTv?.text = "⬜ ${aspectModeLabel()}"
        val subtitleTv = audioIconViews.getOrNull(audioActions.indexOf(AudioAction.SUBTITLE))
        subtitleTv?.text = subtitleLabel()
    }

    private fun subtitleLabel(): String {
        return getString(if (subtitlesEnabled) R.string.fs_subtitle_on else R.string.fs_btn_subtitle_off)
    }

    private fun aspectModeLabel(): String = when (aspectMode) {
        AspectMode.AUTO    -> getString(R.string.fs_aspect_auto)
        // Ratio labels are literal and are not taken from string resources.
        AspectMode.WIDE    -> "16:9"
        AspectMode.CLASSIC -> "4:3"
        AspectMode.ZOOM    -> getString(R.string.fs_aspect_zoom)
    }

    // ── Touch ─────────────────────────────────────────────────────────────────

    private fun setupTouch() {
        gestureDetector = GestureDetector(this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // The flag is cleared here, so it swallows exactly one confirmed tap. It stays
                    // set until the next tap if the detector never confirms one.
                    if (suppressNextTap) { suppressNextTap = false; return true }
                    when (state) {
                        FsState.PLAYING      -> transitionTo(FsState.OVERLAY_INFO)
                        FsState.OVERLAY_INFO -> transitionTo(FsState.PLAYING)
                        // Taps on empty space are ignored while the channel list is open. It is
                        // closed through btnCloseOverlay.
                        FsState.OVERLAY_CHANNEL_LIST -> {}
                    }
                    return true
                }
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // A double tap opens the EPG from the playing or info state, but not over the
                    // channel list.
                    if (state != FsState.OVERLAY_CHANNEL_LIST) openEpgWithCleanState()
                    return true
                }
            })

        audioIconViews.forEachIndexed { idx, tv ->
            tv.setOnClickListener {
                // The same touch that clicks a button also reaches the gesture detector through
                // dispatchTouchEvent. The tap is confirmed only after the double-tap timeout,
                // which is after the click, so this flag makes that tap a no-op instead of
                // toggling the overlay.
                suppressNextTap = true
                // Focus moves to the tapped icon before the action runs, so touch and key focus
                // stay in step.
                audioFocusIdx = idx
                updateAudioIconFocus()
                executeAudioAction()
                // This restarts the 3000 ms auto-hide countdown on every button press, and only
                // while the info overlay is up. The playing and channel-list states get no timer.
                hideHandler.removeCallbacks(hideRunnable)
                if (state == FsState.OVERLAY_INFO) hideHandler.postDelayed(hideRunnable, 3000L)
            }
        }
        btnGroupPrev.setOnClickListener  { suppressNextTap = true; stepGroup(-1) }
        btnGroupNext.setOnClickListener  { suppressNextTap = true; stepGroup(+1) }
        btnCloseOverlay.setOnClickListener { suppressNextTap = true; transitionTo(FsState.PLAYING) }
        arrowPrev.setOnClickListener     { suppressNextTap = true; stepChannel(-1) }
        arrowNext.setOnClickListener     { suppressNextTap = true; stepChannel(+1) }
    }

    /**
     * Every touch goes to the gesture detector before the views, and its result is ignored so the
     * buttons still get their clicks. The isInitialized check covers touches that arrive before
     * setupTouch has run.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (::gestureDetector.isInitialized) gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

}
