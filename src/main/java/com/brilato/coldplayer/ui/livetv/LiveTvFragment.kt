package com.brilato.coldplayer.ui.livetv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import com.brilato.coldplayer.ui.common.StreamBufferingView
import kotlinx.coroutines.Job
import java.text.SimpleDateFormat
import java.util.Locale

class LiveTvFragment : Fragment() {

    companion object {
        private const val TAG = "ColdPlayer/EPG"
    }

    enum class Panel { ICON_BAR, CATEGORIES, CHANNELS, EPG }

    // Views
    private lateinit var tvCurrentCat: TextView
    private lateinit var rvCategories: RecyclerView
    lateinit var rvChannels: RecyclerView
    private lateinit var rvEpg: RecyclerView

    // Adapters
    lateinit var catAdapter: CategoryAdapter
    lateinit var chAdapter: ChannelAdapter
    lateinit var epgAdapter: EpgAdapter
    var epgChannel: Channel? = null

    // Data
    private var allChannels: List<Channel> = emptyList()
    var channelsByCategory: Map<String, List<Channel>> = emptyMap()
    private var lastHiddenNames: Set<String> = emptySet()
    private var lastPinnedNames: List<String> = emptyList()

    var playlistUrl = ""
    private var isInitialLoad = true
    var isSkeletonPhase = false

    val initialLoadingHandler = Handler(Looper.getMainLooper())
    /**
     * The overlay starts at 0 percent. The runnable is kept as a field so the same instance can be
     * posted or removed on initialLoadingHandler.
     */
    val initialLoadingRunnable = Runnable { streamBufferingView.showBuffering(0) }
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    // Panel state
    private var activePanel = Panel.CATEGORIES
    var catFocusIdx = 0
    var chFocusIdx = 0
    private var epgFocusIdx = 0
    private var catAtBoundary = false
    private var chAtBoundary = false

    // Video area
    private lateinit var flVideoArea: View
    private lateinit var surfaceView: SurfaceView
    private lateinit var tvVideoChNum: TextView
    private lateinit var tvVideoLabel: TextView
    private lateinit var tvVideoTitle: TextView
    private lateinit var tvVideoTime: TextView
    private lateinit var vVideoProgress: View
    private lateinit var tvPlaylistInfo: TextView
    private var selectedChannel: Channel? = null
    private var previousSelectedChannel: Channel? = null
    private var lastClickedChannelId = -1L
    private var isLaunchingFullscreen = false
    var returningFromFullscreen = false

    var player: ExoPlayer? = null
    private var timeUpdateJob: Job? = null
    private var epgLoadJob: Job? = null
    private var programTitlesJob: Job? = null

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // The surface can be created or destroyed after the fragment view is gone. In that
            // case view is null and the callback does nothing.
            val app = view?.context?.applicationContext as? ColdPlayerApp ?: return
            app.livePlayer.setVideoSurfaceView(surfaceView)
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val app = view?.context?.applicationContext as? ColdPlayerApp ?: return
            app.livePlayer.setVideoSurfaceView(null)
        }
    }

    // Fullscreen activity result
    private val fullscreenLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A missing extra and an absent intent both give -1L, which counts as "no channel
            // picked".
            val channelId = result.data?.getLongExtra("result_channel_id", -1L) ?: -1L
            val groupTitle = result.data?.getStringExtra("result_group_title") ?: ""
            val favListId = result.data?.getIntExtra("result_fav_list_id", -1) ?: -1
            // The early return leaves returningFromFullscreen set by launchFullscreen. Any other
            // result, including cancel, clears it so the next onResume restarts the preview.
            if (channelId != -1L) {
                restoreFromFullscreen(channelId, groupTitle, favListId)
                return@registerForActivityResult
            }
        }
        returningFromFullscreen = false
    }

    // Icon bar: back, favorites, search, category settings
    private val iconDelegate = IconBarDelegate(
        { requireActivity().finish() },
        { openFavoritesManagement() },
        { openSearch() },
        { openCategorySettings() },
    )

    // Loading overlay (PlaylistLoadingView)
    lateinit var loadingOverlay: PlaylistLoadingView

    // Stream buffering overlay
    lateinit var streamBufferingView: StreamBufferingView
    lateinit var rebufferView: BufferPercentageView
    private lateinit var tvStreamError: TextView

    // Favorites
    private var allFavoriteLists: List<FavoriteList> = emptyList()
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()
    private var favoriteNumbers: Set<Int> = emptySet()

    private val favoritesManagementLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        reloadFavorites()
    }

    // Search result
    private val searchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val channelNumber = result.data?.getIntExtra("result_channel_number", -1) ?: -1
            val groupTitle = result.data?.getStringExtra("result_category")
            // Channel numbers start at 1. The -1 default from a missing extra is ignored.
            if (channelNumber > 0) {
                navigateToChannel(channelNumber, groupTitle)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_live_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupAdapters()
        iconDelegate.attach(view)
        initPlayer()
        setupVideoTouchListener()
        observePlaylistImport()
        observeEpgRefresh()
        startTimeUpdater()
    }

    override fun onResume() {
        super.onResume()
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        // addCallback does not replay surfaceCreated for a surface that already exists. The
        // surface is therefore also set directly, and the callback covers later recreations.
        surfaceView.holder.addCallback(surfaceCallback)
        app.livePlayerSurfaceView = surfaceView
        app.livePlayer.setVideoSurfaceView(surfaceView)
        // While the fullscreen result is pending, the preview is not restarted because the restore
        // path chooses the channel.
        if (selectedChannel != null && !returningFromFullscreen) {
            startPreview(selectedChannel!!)
        }
    }

    override fun onPause() {
        super.onPause()
        selectedChannel?.let { channel ->
            val favListId = catAdapter.getItem(catFocusIdx)?.favListId ?: -1
            LastPlayedPrefs.save(requireContext(), channel.channelNumber, channel.groupTitle ?: "", favListId)
        }
        val app = requireActivity().application as ColdPlayerApp
        surfaceView.holder.removeCallback(surfaceCallback)
        app.livePlayerSurfaceView = null
        // Keep the player alive while handing over to the fullscreen activity
        if (!isLaunchingFullscreen) {
            // In the normal pause path the shared player is released. The preview is started again
            // in onResume if a channel was selected.
            app.releaseLivePlayer()
        } else {
            app.recoveryManager.onPlayerPaused()
        }
        // This is a one-shot flag: it is reset here so every later pause releases the player.
        isLaunchingFullscreen = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        iconDelegate.detach()
        timeUpdateJob?.cancel()
        surfaceView.holder.removeCallback(surfaceCallback)
        // Only the view is detached here, and the player is not released. onResume fetches it
        // again from the application.
        player?.setVideoSurfaceView(null)
        player = null
    }

    private fun bindViews(view: View) {
        tvCurrentCat = view.findViewById(R.id.tv_ltv_current_cat)
        tvPlaylistInfo = view.findViewById(R.id.tv_ltv_playlist_info)
        rvCategories = view.findViewById(R.id.rv_categories)
        rvChannels = view.findViewById(R.id.rv_channels)
        rvEpg = view.findViewById(R.id.rv_epg)
        surfaceView = view.findViewById(R.id.surface_view)
        tvVideoChNum = view.findViewById(R.id.tv_video_ch_num)
        tvVideoLabel = view.findViewById(R.id.tv_video_ch_label)
        tvVideoTitle = view.findViewById(R.id.tv_video_title)
        tvVideoTime = view.findViewById(R.id.tv_video_time)
        vVideoProgress = view.findViewById(R.id.v_video_progress)
        flVideoArea = view.findViewById(R.id.fl_video_area)
        loadingOverlay = view.findViewById(R.id.loading_overlay)
        streamBufferingView = view.findViewById(R.id.stream_buffering_view)
        rebufferView = view.findViewById(R.id.rebuffer_view)
        tvStreamError = view.findViewById(R.id.tv_stream_error)
    }

    private fun launchFullscreen(channel: Channel) {
        val catItem = catAdapter.getItem(catFocusIdx)
        // The focused category name comes first so the fullscreen list matches what is shown here.
        // The channel's own group, then an empty title, are the fallbacks.
        val groupTitle = catItem?.name ?: channel.groupTitle ?: ""
        // Pass favListId so we know which fav list context we're in (or -1 for regular)
        val favListId = catItem?.favListId ?: -1

        val intent = Intent(requireContext(), FullscreenPlayerActivity::class.java).apply {
            putExtra("extra_channel_id", channel.id)
            putExtra("extra_group_title", groupTitle)
            putExtra("extra_fav_list_id", favListId)
            previousSelectedChannel?.let { prev ->
                putExtra("extra_prev_channel_id", prev.id)
            }
        }
        // Both flags must be set before launch because onPause runs after this.
        // isLaunchingFullscreen makes onPause keep the shared player alive instead of releasing
        // it. returningFromFullscreen stops onResume from restarting the preview over the restored
        // channel.
        isLaunchingFullscreen = true
        returningFromFullscreen = true
        // The callback is removed before the surface is cleared, so a later surfaceCreated on this
        // fragment's surface cannot attach the player back here while the fullscreen activity owns
        // it.
        surfaceView.holder.removeCallback(surfaceCallback)
        player?.setVideoSurfaceView(null)
        fullscreenLauncher.launch(intent)
    }

    private var videoAreaFocused = false

    private fun setupVideoTouchListener() {
            flVideoArea.setOnClickListener {
                // Open fullscreen when video panel is clicked
                selectedChannel?.let { channel ->
                    launchFullscreen(channel)
                }
            }

            flVideoArea.setOnFocusChangeListener { _, hasFocus ->
                videoAreaFocused = hasFocus
            }
        }

}
