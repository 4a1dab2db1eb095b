/*
 * Runs the live TV screen: a category list, a channel list, a program guide list and a preview
 * surface that plays through the player held by ColdPlayerApp rather than one the fragment owns.
 * loadChannels reads channels from the playlist repository and groups them by group title into
 * channelsByCategory. It then resolves favorite lists against those channels, and
 * rebuildCategories fills the category adapter. Choosing a category fills the channel adapter and
 * fetches current program titles; choosing a channel goes through startPreview, which checks the
 * license before playing, and then loadEpg. D-pad keys arrive through handleDpadKey and move focus
 * across the Panel values from left to right, with activePanel, catFocusIdx, chFocusIdx and
 * selectedChannel shared by the selection, loading and key-handling code. Fullscreen playback
 * hands the same player to another activity, and two flags keep onPause from releasing it and
 * onResume from restarting it.
 */
package com.brilato.coldplayer.ui.livetv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.IconBarDelegate
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import com.brilato.coldplayer.ui.common.StreamBufferingView
import com.brilato.coldplayer.ui.favorites.FavoritesManagementActivity
import com.brilato.coldplayer.ui.search.SearchActivity
import com.brilato.coldplayer.ui.settings.CategorySettingsDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Members marked internal or public can be reached by the action objects and top-level helper
 * functions that receive this fragment as an argument, so changing their types or meaning affects
 * those callers too.
 */
class LiveTvFragment : Fragment() {

    companion object {
        private const val TAG = "ColdPlayer/EPG"
    }

    /**
     * Declared in left-to-right screen order: movePanelLeft and movePanelRight step one value at a
     * time, and ICON_BAR and EPG are the two ends where a further press changes nothing.
     */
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
    /**
     * The channel whose guide is currently listed. Browsing the channel list changes it without
     * changing selectedChannel, so the two can differ; showEpgDetail prefers this one for the
     * dialog's channel name.
     */
    var epgChannel: Channel? = null

    // Data
    private var allChannels: List<Channel> = emptyList()
    /**
     * Built from allChannels by dropping channels with a null or blank group title and grouping
     * the rest by title. The keys are the category names used by rebuildCategories, the category
     * settings dialog and every category-to-channel lookup. allChannels holds only the priority
     * category during prioritized loading and the full list afterwards.
     */
    var channelsByCategory: Map<String, List<Channel>> = emptyMap()
    /**
     * Snapshots taken in rebuildCategories and handed to CategorySettingsDialog, so the dialog
     * starts from the hidden and pinned state that was last applied to the list.
     */
    private var lastHiddenNames: Set<String> = emptySet()
    private var lastPinnedNames: List<String> = emptyList()

    /**
     * An empty value means no playlist; favorites, category settings and the add-to-favorites
     * dialogs return at once in that case.
     */
    var playlistUrl = ""
    /**
     * Stays true until a load has picked and started a channel. While true, loadChannels may use
     * the prioritized path and restores the last played channel.
     */
    private var isInitialLoad = true
    /**
     * While true, clicking or showing an empty, non-favorite, named category starts
     * onDemandLoadCategory instead of showing an empty channel list.
     */
    var isSkeletonPhase = false

    /**
     * initialLoadingRunnable shows the buffering view at 0 percent. startPreviewInternal removes
     * any pending post of it on every stream reload, so a delayed display meant for an earlier
     * channel cannot appear later.
     */
    val initialLoadingHandler = Handler(Looper.getMainLooper())
    val initialLoadingRunnable = Runnable { streamBufferingView.showBuffering(0) }
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    // Panel state
    private var activePanel = Panel.CATEGORIES
    /**
     * Focus indices are positions in the current adapter lists, not channel numbers. activePanel,
     * declared above, starts at CATEGORIES and decides what up, down and OK do.
     */
    var catFocusIdx = 0
    var chFocusIdx = 0
    private var epgFocusIdx = 0
    /**
     * Boundary-stop flags for scrollCategories and scrollChannels. The first press past an end
     * clamps to that end and sets the flag; the next separate press wraps to the other end and
     * clears it.
     */
    private var catAtBoundary = false
    private var chAtBoundary = false

    // Video area
    private lateinit var flVideoArea: View
    internal lateinit var surfaceView: SurfaceView
    private lateinit var tvVideoChNum: TextView
    private lateinit var tvVideoLabel: TextView
    private lateinit var tvVideoTitle: TextView
    private lateinit var tvVideoTime: TextView
    private lateinit var vVideoProgress: View
    private lateinit var tvPlaylistInfo: TextView
    /**
     * The channel being previewed; it is saved to LastPlayedPrefs in onPause and restarted in
     * onResume.
     */
    private var selectedChannel: Channel? = null
    /**
     * Sent to the fullscreen activity as extra_prev_channel_id; it is set from selectedChannel
     * each time a new channel is chosen.
     */
    private var previousSelectedChannel: Channel? = null
    /**
     * Enables the two-click gesture: a click on a channel whose id equals this value opens
     * fullscreen, and any other click previews that channel and stores its id. -1 means no channel
     * has been clicked.
     */
    private var lastClickedChannelId = -1L
    /**
     * Read once in onPause to keep the player alive during the fullscreen handover, then reset
     * there so later pauses release it normally.
     */
    private var isLaunchingFullscreen = false
    /**
     * While true, onResume skips restarting the preview because restoreFromFullscreen will start
     * it. It is cleared by the result callback when no channel id comes back, and by
     * restoreFromFullscreen.
     */
    var returningFromFullscreen = false

    var player: ExoPlayer? = null
    /**
     * Each job is cancelled before it is replaced, so only the most recent clock loop, guide load
     * or program-title load writes to the views and adapters.
     */
    private var timeUpdateJob: Job? = null
    private var epgLoadJob: Job? = null
    private var programTitlesJob: Job? = null

    /**
     * Attaches the app-level player to this surface when it is created and detaches it when it is
     * destroyed. onResume and initPlayer add it, and onPause, onDestroyView and launchFullscreen
     * remove it.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Reads the context through view, so once the fragment's view is gone both callbacks
            // return without touching the player.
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
            // Missing extras fall back to -1, -1L or an empty title; only a real channel id leads
            // to restoreFromFullscreen.
            val channelId = result.data?.getLongExtra("result_channel_id", -1L) ?: -1L
            val groupTitle = result.data?.getStringExtra("result_group_title") ?: ""
            val favListId = result.data?.getIntExtra("result_fav_list_id", -1) ?: -1
            if (channelId != -1L) {
                restoreFromFullscreen(channelId, groupTitle, favListId)
                return@registerForActivityResult
            }
        }
        // Reached on a cancelled result or without a channel id, so the next onResume may restart
        // the preview.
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
    /**
     * Favorite list id mapped to its resolved channels, built by buildFavoriteChannelsMap;
     * categories whose item has a favListId read their channels from here instead of
     * channelsByCategory.
     */
    private var favoriteChannelsByListId: Map<Int, List<Channel>> = emptyMap()
    /**
     * Channel numbers that appear in any favorite list, handed to the channel adapter through
     * updateFavorites.
     */
    private var favoriteNumbers: Set<Int> = emptySet()

    /**
     * The result code is ignored; favorites are reloaded every time the management screen returns.
     */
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
            // A missing number becomes -1 and is skipped by the check below. navigateToChannel
            // finds the category from the channel's own group title.
            val channelNumber = result.data?.getIntExtra("result_channel_number", -1) ?: -1
            val groupTitle = result.data?.getStringExtra("result_category")
            // Only positive channel numbers lead to navigation.
            if (channelNumber > 0) {
                navigateToChannel(channelNumber, groupTitle ?: "")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_live_tv, container, false)
    }

    /**
     * The order matters: views must be bound before the adapters are set up, and the adapters must
     * exist before observePlaylistImport calls loadChannels, which submits lists to them.
     */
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
        // Launched in the view lifecycle scope, so the collection stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            collectPlayerStates(requireActivity().application as ColdPlayerApp, this@LiveTvFragment)
        }
    }

    /**
     * Takes the player from the application again, because onPause may have released it, and
     * re-adds the surface callback that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        surfaceView.holder.addCallback(surfaceCallback)
        app.livePlayerSurfaceView = surfaceView
        app.livePlayer.setVideoSurfaceView(surfaceView)
        // The preview is not restarted while a fullscreen result is pending, because
        // restoreFromFullscreen starts the returned channel itself.
        if (selectedChannel != null && !returningFromFullscreen) {
            startPreview(selectedChannel!!)
        }
    }

    /**
     * Saves the previewed channel with the favorite list id of the focused category (-1 for a
     * normal group), so the next initial load can restore both the channel and its list.
     */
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
            // Releases the player unless fullscreen is launching; in that case only the recovery
            // manager is told that the player paused.
            app.releaseLivePlayer()
        } else {
            app.recoveryManager.onPlayerPaused()
        }
        // Reset on every pause, so only the pause caused by launchFullscreen keeps the player.
        isLaunchingFullscreen = false
    }

    /**
     * Cancels the clock and replaces the app's rebuffer and error callbacks with no-ops, so the
     * application no longer calls into this fragment's destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        iconDelegate.detach()
        timeUpdateJob?.cancel()
        val app = requireActivity().application as ColdPlayerApp
        app.onRebufferStarted  = {}
        app.onRebufferFinished = {}
        app.onStreamError      = { _ -> }
        surfaceView.holder.removeCallback(surfaceCallback)
        player?.setVideoSurfaceView(null)
        player = null
    }

    /**
     * Must run before any other method, since every view field is lateinit and reading one before
     * assignment throws.
     */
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

    /**
     * Passes the focused category's display name as the group title, falling back to the channel's
     * own group, together with the favorite list id (-1 outside a favorite list). The result
     * callback uses these to rebuild the same selection.
     */
    private fun launchFullscreen(channel: Channel) {
        val catItem = catAdapter.getItem(catFocusIdx)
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
        // Both flags are set before launching: isLaunchingFullscreen makes the next onPause keep
        // the player, and returningFromFullscreen keeps onResume from restarting the preview.
        isLaunchingFullscreen = true
        returningFromFullscreen = true
        // The preview surface is detached first, so the player is free to be attached to the
        // fullscreen activity's surface.
        surfaceView.holder.removeCallback(surfaceCallback)
        player?.setVideoSurfaceView(null)
        fullscreenLauncher.launch(intent)
    }

    /**
     * True while the video frame holds focus; in the EPG panel it routes OK to fullscreen and
     * makes the video frame sit above the first program row.
     */
    private var videoAreaFocused = false

    /**
     * Clicking the video frame opens fullscreen for the previewed channel and does nothing when no
     * channel is selected.
     */
    private fun setupVideoTouchListener() {
            flVideoArea.setOnClickListener {
                // Open fullscreen when video panel is clicked
                selectedChannel?.let { channel ->
                    launchFullscreen(channel)
                }
            }

            // Keeps videoAreaFocused in step with real focus, including focus changes made by
            // touch.
            flVideoArea.setOnFocusChangeListener { _, hasFocus ->
                videoAreaFocused = hasFocus
            }
        }


    // ─────────────────────────────────────────────────────────────────────────
    private fun setupAdapters() {
        // Category click: picks the channel list from favorites or from the group, shows it,
        // focuses the first regular channel and shows its guide without starting playback.
        catAdapter = CategoryAdapter { idx, item ->
            catFocusIdx = idx
            tvCurrentCat.text = item.name
            // A favorite list id that has no entry, or a group name with no channels, yields an
            // empty list.
            val chList = if (item.favListId != null)
                // Favori kategori → favori listesinden
                favoriteChannelsByListId[item.favListId] ?: emptyList()
            else
                channelsByCategory[item.name] ?: emptyList()

            // İskelet aşamasında boş kategori → talep üzerine yükle
            if (chList.isEmpty() && isSkeletonPhase && item.favListId == null && item.name.isNotBlank()) {
                onDemandLoadCategory(item)
                return@CategoryAdapter
            }

            chAdapter.submitList(chList)
            loadChannelPrograms(chList)

            // Odak: özel adla başlamayan ilk kanal
            val firstValidIdx = chList.indexOfFirst { !it.hasSpecialNameStart() }.coerceAtLeast(0)
            // firstValidIdx skips header-like names: for the names "#News", "BBC" it is 1. When
            // every name is special indexOfFirst returns -1, which is raised to 0.
            chAdapter.setSelected(firstValidIdx)
            activePanel = Panel.CHANNELS
            chFocusIdx = firstValidIdx
            // The guide is updated without touching the video overlay, because the preview keeps
            // playing the previous channel.
            chList.getOrNull(firstValidIdx)?.let { loadEpg(it, updateOverlay = false) }
            if (chList.isNotEmpty()) {
                // Posted, because the new rows have no view holders until the next layout pass.
                rvChannels.post {
                    rvChannels.findViewHolderForAdapterPosition(firstValidIdx)?.itemView?.requestFocus()
                }
            }
        }
        rvCategories.layoutManager = LinearLayoutManager(requireContext())
        rvCategories.adapter = catAdapter

        // Channel click: the first click on a channel previews it and loads its guide, and a
        // second click on the same channel opens fullscreen. For example, clicks on channels with
        // ids 5, 5, 7 give preview 5, fullscreen 5, preview 7.
        chAdapter = ChannelAdapter { idx, ch ->
            chFocusIdx = idx
            // Re-applies the category highlight, since focus has moved into the channel list.
            catAdapter.setSelected(catFocusIdx)

            // Çift tıklama kontrolü
            if (ch.id == lastClickedChannelId) {
                // İkinci tıklama: Tam ekran başlat
                launchFullscreen(ch)
            } else {
                // İlk tıklama: Önizlemeyi başlat
                lastClickedChannelId = ch.id
                // The channel shown before becomes the previous one that is passed to fullscreen.
                previousSelectedChannel = selectedChannel
                selectedChannel = ch

                startPreview(ch)
                loadEpg(ch)
            }
        }
        rvChannels.layoutManager = LinearLayoutManager(requireContext())
        rvChannels.adapter = chAdapter
        // RecyclerView sabit boyutlu — her bind'de requestLayout yapma
        rvChannels.setHasFixedSize(true)

        // A guide row click opens the detail dialog for that program.
        epgAdapter = EpgAdapter { item -> showEpgDetail(item) }
        rvEpg.layoutManager = LinearLayoutManager(requireContext())
        rvEpg.adapter = epgAdapter
        rvEpg.setHasFixedSize(true)
    }

    /**
     * Takes one of two paths. The prioritized path shows the last played or first category first
     * and fills the rest in the background; it is used only when the overlay is shown, this is the
     * initial load, and the repository cache is not ready. Otherwise it loads channels, metadata
     * and favorites in parallel and then chooses a channel.
     */
    internal fun loadChannels(preserveCurrentChannel: Boolean = false, showLoadingOverlay: Boolean = true) {
        val app = requireActivity().application as ColdPlayerApp
        if (showLoadingOverlay) {
            loadingOverlay.startAnimation()
        }

        // İlk kurulumda ve repository hazır değilken prioritized loading kullan
        val usePrioritizedLoading = showLoadingOverlay && isInitialLoad &&
                !app.playlistRepository.isCacheReady()

        // usePrioritizedLoading, computed above, is false on reloads that skip the overlay, so
        // those calls always take the simple path.
        if (usePrioritizedLoading) {
            // Minimal durum: Son oynatılan kategoriyi hızlı yükle, arkaplanda diğerlerini devam ettir
            val job = viewLifecycleOwner.lifecycleScope.launch {
                // A missing URL becomes an empty string, which ends this path after the
                // no-channels message.
                playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
                if (playlistUrl.isEmpty()) {
                    tvCurrentCat.text = getString(R.string.ltv_no_playlist_channels)
                    return@launch
                }

                // Son oynatılan kanalın grup adını al, yoksa ilk kategoriyi kullan
                val lastPlayed = LastPlayedPrefs.load(requireContext())
                // Uses the last played group when it is not blank, otherwise the repository's
                // first live TV group; with neither, the coroutine ends, and the completion
                // handler below still hides the overlay.
                val priorityGroupTitle = lastPlayed?.groupTitle?.takeIf { it.isNotBlank() }
                    ?: app.playlistRepository.getFirstLiveTvGroupTitle()
                    ?: return@launch

                // 1. Öncelikli kategoriyi hızlı yükle
                val priorityChannelsDeferred = async {
                    // The priority category and the favorite lists are requested at the same time,
                    // and each is awaited only where its result is needed.
                    priorityDeferredCoroutine(app, priorityGroupTitle)
                }

                // 2. Favori listeleri paralel yükle
                val favListsDeferred = async {
                    // Its result is awaited only when the priority category has channels.
                    favListsDeferredCoroutine(app, this@LiveTvFragment)
                }

                // 3. Öncelikli kategoriyi tamamla ve UI'ye göster
                val priorityChannels = priorityChannelsDeferred.await()
                // Öncelikli kategoride içerik yoksa yalnızca arka plan yüklemesi başlar
                if (priorityChannels.isNotEmpty()) {
                    // At this point only the priority category is known, so allChannels and
                    // channelsByCategory hold that subset until the background load below replaces
                    // them.
                    allChannels = priorityChannels
                    // The non-null assertion holds because blank and null titles were filtered out
                    // just before grouping.
                    channelsByCategory = priorityChannels.filterNot { it.groupTitle.isNullOrBlank() }
                        .groupBy { it.groupTitle!! }

                    // Favorileri tamamla (arkaplanda devam ediyordu)
                    allFavoriteLists = favListsDeferred.await()
                    // Favorite lists are resolved against the priority subset only, so favorites
                    // from other groups stay empty until buildFavoriteChannelsMap runs again with
                    // a fuller list.
                    buildFavoriteChannelsMap(app)

                    chAdapter.updateFavorites(favoriteNumbers)
                    rebuildCategories()

                    // Son oynatılan kanalı seçili yap + otomatik başlat (stream + EPG)
                    if (lastPlayed != null) {
                        // The saved record is destructured as channel number, group title and
                        // favorite list id.
                        val (lastChannelNum, lastGroupTitle, lastFavListId) = lastPlayed
                        val lastPlayedChannel = priorityChannels.firstOrNull { it.channelNumber == lastChannelNum }
                        if (lastPlayedChannel != null) {
                            // When the saved channel is a header-like entry, the first regular
                            // channel of the saved group is used, or the header itself if the
                            // group has none.
                            val channelToSelect = if (lastPlayedChannel.hasSpecialNameStart()) {
                                channelsByCategory[lastGroupTitle]
                                    ?.firstOrNull { !it.hasSpecialNameStart() } ?: lastPlayedChannel
                            } else lastPlayedChannel
                            // Setting lastClickedChannelId means a single click on the restored
                            // channel opens fullscreen at once.
                            lastClickedChannelId = channelToSelect.id
                            selectCategoryAndChannel(lastGroupTitle, channelToSelect, lastFavListId)
                            // Otomatik TV yayını başlat + EPG göster
                            startPreview(channelToSelect)
                            loadEpg(channelToSelect)
                            isInitialLoad = false
                            // Son oynatılan kanal yüklendikten sonra hemen overlay'i gizle
                            loadingOverlay.stopAndHide()
                        }
                    }

                    // İlk ekran durumu var/yok — öncelikli kategoriyi başlangıç olarak göster
                    if (isInitialLoad) {
                        // Reached when no last played channel was restored; it takes the first
                        // group of the subset, which here is normally the priority category.
                        val firstGroup = channelsByCategory.values.firstOrNull().orEmpty()
                        chAdapter.submitList(firstGroup)
                        loadChannelPrograms(firstGroup)
                        val firstChannelIndex = firstGroup.indexOfFirst { !it.hasSpecialNameStart() }.coerceAtLeast(0)
                        val firstChannel = firstGroup.getOrNull(firstChannelIndex)
                        if (firstChannel != null) {
                            chAdapter.setSelected(firstChannelIndex)
                            selectedChannel = firstChannel
                            lastClickedChannelId = firstChannel.id
                            startPreview(firstChannel)
                            loadEpg(firstChannel)
                        }
                        chFocusIdx = firstChannelIndex
                        activePanel = Panel.CHANNELS
                        // Focus is requested after layout, once the row's view holder exists.
                        rvChannels.post { focusRvItem(rvChannels, firstChannelIndex) }
                        isInitialLoad = false
                        // Overlay'i gizle
                        loadingOverlay.stopAndHide()
                    }
                }

                // 4. Arkaplan: Diğer kategorileri bloklamadan yükle (fire & forget)
                launch {
                    // Fire-and-forget child of the outer job: the whole live TV list replaces the
                    // subset and the categories are rebuilt; if the result is empty the subset
                    // stays.
                    val channels = channelsDeferredCoroutine(app)
                    if (channels.isNotEmpty()) {
                        allChannels = channels
                        channelsByCategory = channels.filterNot { it.groupTitle.isNullOrBlank() }
                            .groupBy { it.groupTitle!! }
                        // Only the category list is rebuilt here, so the channels already on
                        // screen and the current selection are left as they are.
                        rebuildCategories()
                    }
                }
                // Program titles are fetched for whatever allChannels holds once the metadata has
                // finished, which is either the subset or the full list depending on which load
                // ends first.
                launch {
                    metaDeferredCoroutine(app)
                    loadChannelPrograms(allChannels)
                }
            }
            // The two background launches are children of job, so this handler runs only after
            // they end as well, or after a cancellation or failure. By then the overlay is usually
            // already hidden by the code above.
            job.invokeOnCompletion {
                loadingOverlay.stopAndHide()
            }

            return
        }

        // İkinci+ yükleme veya cache hazır olan durum — basit versiyon
        val job = viewLifecycleOwner.lifecycleScope.launch {
            // Simple path: taken for reloads, and for initial loads once the repository cache is
            // ready.
            playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""

            // Tüm verileri paralel olarak yükle
            val channelsDeferred = async { channelsDeferredCoroutine(app) }
            // The three requests run concurrently; the favorites request is awaited only when a
            // playlist URL exists, and otherwise its result is ignored.
            val metaDeferred = async { metaDeferredCoroutine(app) }
            val favListsDeferred = async { favListsOrEmptyDeferredCoroutine(app, this@LiveTvFragment) }

            // Metadata ve kanalları sırayla bekle (paralel işlem başladı)
            metaDeferred.await()
            // Metadata is awaited before the channels, so everything below sees both.
            allChannels = channelsDeferred.await()

            // With no channels, only the no-playlist message is shown; the lists, selection and
            // player are left as they were.
            if (allChannels.isEmpty()) {
                tvCurrentCat.text = getString(R.string.ltv_no_playlist_channels)
                return@launch
            }

            // The same grouping rule as the prioritized path: channels with null or blank group
            // titles appear in no category.
            channelsByCategory = allChannels.filterNot { it.groupTitle.isNullOrBlank() }
                .groupBy { it.groupTitle!! }

            val lastPlayed = LastPlayedPrefs.load(requireContext())

            // Favorileri sadece playlist varsa yükle (boş playlist için atla)
            if (playlistUrl.isNotEmpty()) {
                // Favorites are only rebuilt when a playlist URL is known; otherwise the previous
                // favorite state is kept and passed to the adapter below.
                allFavoriteLists = favListsDeferred.await()
                buildFavoriteChannelsMap(app)
            }
            // Runs in both cases, so the star markers match whatever favorite state is current.
            chAdapter.updateFavorites(favoriteNumbers)

            rebuildCategories()

            // The last played channel is restored only on the first load; later reloads fall
            // through to keeping the current channel or to the default choice.
            if (isInitialLoad && lastPlayed != null) {
                // İlk yükleme + son oynatılan varsa: direkt seç ve otomatik başlat (stream + EPG)
                val (lastChannelNum, lastGroupTitle, lastFavListId) = lastPlayed
                val lastPlayedChannel = allChannels.firstOrNull { it.channelNumber == lastChannelNum }
                if (lastPlayedChannel != null) {
                    val channelToSelect = if (lastPlayedChannel.hasSpecialNameStart()) {
                        // Header seçiliyse: aynı gruptaki ilk normal kanalı seç
                        val groupChannels = channelsByCategory[lastGroupTitle] ?: emptyList()
                        val firstNormalChannel = groupChannels.firstOrNull { !it.hasSpecialNameStart() }
                        firstNormalChannel ?: lastPlayedChannel
                    } else {
                        lastPlayedChannel
                    }
                    lastClickedChannelId = channelToSelect.id
                    selectCategoryAndChannel(lastGroupTitle, channelToSelect, lastFavListId)
                    // Otomatik TV yayını başlat + EPG göster
                    startPreview(channelToSelect)
                    loadEpg(channelToSelect)
                    isInitialLoad = false
                    return@launch
                }
            }
            // Keeps the current channel across a reload by looking it up by channel number in the
            // new list, since ids may change. When it is found only under another URL, the stream
            // restarts; when it is missing, nothing on screen changes.
            if (preserveCurrentChannel && selectedChannel != null) {
                // Seçili kanalı koru, URL değiştiyse güncelle
                val currentChNum = selectedChannel!!.channelNumber
                // The favorite context comes from the focused category, so a channel shown inside
                // a favorite list stays in that list.
                val currentFavListId = catAdapter.getItem(catFocusIdx)?.favListId ?: -1
                val updatedChannel = allChannels.firstOrNull { it.channelNumber == currentChNum }
                if (updatedChannel != null) {
                    selectCategoryAndChannel(updatedChannel.groupTitle ?: "", updatedChannel, currentFavListId)
                    // Oynatıcının URL'si değiştiyse TV'yi yenile
                    if (app.livePlayerUrl != updatedChannel.streamUrl) {
                        // Restarted only when the stored player URL differs from the channel's new
                        // URL, so an unchanged stream keeps playing without a rebuffer.
                        startPreview(updatedChannel)
                    }
                }
                // Returns without hiding or changing anything else; the overlay is hidden by the
                // completion handler when it was shown.
                return@launch
            }

            // Varsayılan: İlk gerçek kategorinin kanallarını göster (favori listeleri hariç)
            val firstRealIdx = (0 until catAdapter.itemCount)
                .firstOrNull { idx -> catAdapter.getItem(idx)?.favListId == null } ?: 0
            // firstRealIdx is the first item that is not a favorite list, or 0 when every item is
            // a favorite list or the list is empty.
            catAdapter.setSelected(firstRealIdx)
            catFocusIdx = firstRealIdx
            val selectedItem = catAdapter.getItem(firstRealIdx)
            tvCurrentCat.text = selectedItem?.name ?: ""
            // A favorite list item reads its channels from favoriteChannelsByListId and anything
            // else reads them by name; a null item yields an empty list.
            val chs = selectedItem?.favListId?.let { favoriteChannelsByListId[it] ?: emptyList() }
                ?: channelsByCategory[selectedItem?.name ?: ""] ?: emptyList()
            chAdapter.submitList(chs)
            loadChannelPrograms(chs)
            val firstChannelIndex = chs.indexOfFirst { !it.hasSpecialNameStart() }.coerceAtLeast(0)
            val firstCh = chs.getOrNull(firstChannelIndex)
            if (firstCh != null) {
                chAdapter.setSelected(firstChannelIndex)
                selectedChannel = firstCh
                lastClickedChannelId = firstCh.id
                startPreview(firstCh)
                loadEpg(firstCh)
            }
            chFocusIdx = firstChannelIndex
            activePanel = Panel.CHANNELS
            (rvCategories.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(firstRealIdx, rvCategories.height / 3)
            // The category row was scrolled to a third of the list height just above; channel
            // focus waits for layout.
            rvChannels.post { focusRvItem(rvChannels, firstChannelIndex) }

            isInitialLoad = false
        }
        // The overlay is hidden only when this call started it; a silent reload leaves it
        // untouched.
        if (showLoadingOverlay) {
            job.invokeOnCompletion {
                loadingOverlay.stopAndHide()
            }
        }
    }

    // Loads the channels of a category on demand while the overlay is shown
    private fun onDemandLoadCategory(item: CategoryAdapter.Item) {
        // Starts the loading animation and hands the category to loadCategoryChannels in the view
        // lifecycle scope.
        val app = requireActivity().application as ColdPlayerApp
        loadingOverlay.startAnimation()
        viewLifecycleOwner.lifecycleScope.launch {
            loadCategoryChannels(app, item, this@LiveTvFragment)
        }
    }

    /**
     * Resolves every favorite list to channel objects: the stored channel numbers are matched
     * against allChannels, numbers with no channel are dropped, and channels in hidden groups are
     * left out. For example, numbers [101, 205, 999], where 999 is unknown and 205 is in a hidden
     * group, give only channel 101.
     */
    private suspend fun buildFavoriteChannelsMap(app: ColdPlayerApp) {
        val hiddenNames = app.categorySettingsRepository.getHiddenNames(
            playlistUrl, ChannelCategory.LIVE_TV
        )

        val channelByNum = mutableMapOf<Int, Channel>()
        // When two channels share a number, the later one in allChannels overwrites the earlier,
        // so favorites resolve to the last one.
        for (ch in allChannels) channelByNum[ch.channelNumber] = ch

        val numbersByList = app.favoritesRepository.getAllChannelNumbersByList(
            playlistUrl, ChannelCategory.LIVE_TV
        )

        val map = mutableMapOf<Int, List<Channel>>()
        for (list in allFavoriteLists) {
            val numbers = numbersByList[list.id] ?: emptyList()
            // The order of each list follows the stored order of the numbers, not the playlist
            // order.
            val ch = numbers
                .mapNotNull { channelByNum[it] }
                .filter { it.groupTitle !in hiddenNames }
            map[list.id] = ch
        }
        favoriteChannelsByListId = map
        // Taken from the filtered map, so channels in hidden groups lose their star even though
        // they are stored as favorites.
        favoriteNumbers = map.values.flatten().map { it.channelNumber }.toSet()
    }

    /**
     * Builds a right-docked detail panel for one guide entry: channel name, now or next status,
     * time range with duration and date, a progress bar for the running program, and a description
     * that may be loaded later.
     */
    private fun showEpgDetail(item: EpgAdapter.EpgItem) {
        // ── EPG popup ──────────────────────────────────────────────────────────
        val ctx = requireContext()
        val prog = item.program

        // Inflated with a null parent because it becomes the content of a new Dialog rather than
        // part of this fragment's layout.
        val view = layoutInflater.inflate(R.layout.dialog_epg_detail, null)

        view.findViewById<TextView>(R.id.epg_detail_channel).text =
            epgChannel?.name ?: selectedChannel?.name ?: ""

        val statusView = view.findViewById<TextView>(R.id.epg_detail_status)
        statusView.text = if (item.isNow) getString(R.string.epg_status_now)
        else getString(R.string.epg_status_next)

        view.findViewById<TextView>(R.id.epg_detail_title).text = prog.title

        val startStr = timeFmt.format(Date(prog.start))
        val stopStr  = timeFmt.format(Date(prog.stop))
        // Duration in whole minutes, truncated: a program from 20:00 to 21:30 gives 90, and one
        // lasting 89.5 minutes gives 89.
        val durMin   = ((prog.stop - prog.start) / 60_000L).toInt()
        view.findViewById<TextView>(R.id.epg_detail_time).text =
            getString(R.string.epg_detail_time_format, startStr, stopStr, durMin, dateFmt.format(Date(prog.start)))

        // Progress bar — only for "Şu an"
        val progressContainer = view.findViewById<View>(R.id.epg_detail_progress_container)
        val progressFill      = view.findViewById<View>(R.id.epg_detail_progress_fill)
        // The bar is shown only for the running program with a positive percentage. Its width is
        // set in a post because the container has no width before layout: 40 percent of a 300 px
        // container gives 120 px.
        if (item.isNow && item.progressPercent > 0) {
            progressContainer.post {
                val lp = progressFill.layoutParams
                lp.width = (progressContainer.width * item.progressPercent / 100f).toInt()
                progressFill.layoutParams = lp
            }
        } else {
            progressContainer.visibility = View.GONE
        }

        // Description — on-demand load if not already available
        val descView    = view.findViewById<TextView>(R.id.epg_detail_desc)
        val dividerView = view.findViewById<View>(R.id.epg_detail_divider)
        // A blank description is fetched from the repository only when the program has a positive
        // id to query by; the text and divider stay hidden until a non-blank result arrives.
        if (prog.description.isNullOrBlank() && prog.id > 0L) {
            descView.text = ""
            descView.visibility = View.GONE
            dividerView.visibility = View.GONE
            viewLifecycleOwner.lifecycleScope.launch {
                val app = requireActivity().application as ColdPlayerApp
                // The lookup runs after the dialog is already shown, so a slow result fills in a
                // dialog that is open, or one the user has already closed.
                val fullDesc = app.epgRepository.getProgramDescription(prog.id)
                if (!fullDesc.isNullOrBlank()) {
                    descView.text = fullDesc
                    descView.visibility = View.VISIBLE
                    dividerView.visibility = View.VISIBLE
                }
            }
        } else if (prog.description.isNullOrBlank()) {
            descView.visibility = View.GONE
            dividerView.visibility = View.GONE
        } else {
            descView.text = prog.description
        }

        // Created with a fullscreen theme, then its window is resized and moved below, so the
        // panel sits on the right edge over a dimmed screen.
        val dialog = android.app.Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        dialog.window?.run {
            setGravity(Gravity.END)
            // 400 dp converted to pixels with the display density, for example 800 px at a density
            // of 2.0.
            val widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics
            ).toInt()
            setLayout(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // The dim value and FLAG_DIM_BEHIND together darken the screen behind the panel to
            // half.
            setDimAmount(0.5f)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private fun hideOverlayOnLoadError(it: Throwable) {
        loadingOverlay.stopAndHide()
    }

    private fun hideOverlayOnImportError(it: Throwable) {
        loadingOverlay.stopAndHide()
    }

    /**
     * Starts the first loadChannels, shows the overlay when an import started by the user is
     * running, then starts the import observer, which keeps running for the life of the view.
     */
    private fun observePlaylistImport() {
        val app = requireActivity().application as ColdPlayerApp
        loadChannels()

        // Only manual imports show the overlay here; a background import does not cover the
        // screen.
        if (app.playlistRepository.isImporting && app.playlistRepository.isManualImport) {
            loadingOverlay.startAnimation()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            ObservePlaylistImportAction(this@LiveTvFragment, app).observe()
        }
    }

    /**
     * Passes the current playlistUrl, so calling this before a load has set it passes an empty
     * string.
     */
    internal fun triggerEpgRefreshIfNeeded(app: ColdPlayerApp) {
        viewLifecycleOwner.lifecycleScope.launch {
            app.refreshEpgIfNeeded(playlistUrl)
        }
    }

    private fun observeEpgRefresh() {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            ObserveEpgRefreshAction(this@LiveTvFragment, app).observe()
        }
    }

    /**
     * Shows the guide of a channel. The guide id is resolved from the channel's tvg id and name;
     * with no match the list is cleared and the overlay is reset when requested. updateOverlay is
     * false while the user only browses channels, so the preview's title and progress keep
     * describing the playing channel.
     */
    internal fun loadEpg(channel: Channel, updateOverlay: Boolean = true) {
        epgChannel = channel
        val app   = requireActivity().application as ColdPlayerApp
        val epgId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
        // epgChannel was already set above, so even a channel without a guide becomes the current
        // guide channel.
        if (epgId == null) {
            Log.d("ColdPlayer/EPG", "loadEpg: ${channel.name} → kein EPG-ID-Match " +
                "(tvgId=${channel.tvgId}, name=${channel.name})")
            epgAdapter.submitList(emptyList())
            if (updateOverlay) updateVideoOverlay(channel, null)
            return
        }
        Log.d("ColdPlayer/EPG", "loadEpg: ${channel.name} | epgId=$epgId (tvgId=${channel.tvgId})")
        // The earlier load is cancelled so a slower request for a channel browsed past cannot
        // overwrite this channel's guide.
        epgLoadJob?.cancel()
        epgLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            LoadEpgAction(this@LiveTvFragment, app, epgId, channel, updateOverlay).load()
        }
    }

    /**
     * Lädt aktuelle Sendungen für alle übergebenen Kanäle parallel und gibt sie an
     * [ChannelAdapter.submitProgramTitles] weiter.
     */
    internal fun loadChannelPrograms(channels: List<Channel>) {
        // An empty list cancels any running title load and clears the titles, so the previous
        // category's titles are not shown for an empty one.
        if (channels.isEmpty()) {
            Log.d("ColdPlayer/EPG", "loadChannelPrograms: keine Kanaele → leere Titel-Map")
            programTitlesJob?.cancel()
            chAdapter.submitProgramTitles(emptyMap())
            return
        }
        // Only the latest request may submit titles; a replaced job is cancelled before it
        // submits.
        programTitlesJob?.cancel()
        val app = requireActivity().application as ColdPlayerApp
        programTitlesJob = viewLifecycleOwner.lifecycleScope.launch {
            // Titles are keyed by channel id; channels without a resolvable guide id or with an
            // empty current title get no entry.
            val result = java.util.concurrent.ConcurrentHashMap<Long, String>()
            // All lookups share an 8 second limit; on timeout the unfinished ones are cancelled
            // and the titles already collected are still submitted. For example, with 40 resolved
            // channels and 30 answered in time, the map holds 30 titles.
            withTimeoutOrNull(8_000L) {
                channels
                    .mapNotNull { ch ->
                        app.epgRepository.resolveEpgChannelId(ch.tvgId, ch.name)
                            ?.let { epgId -> ch to epgId }
                    }
                    .map { (ch, epgId) ->
                        async {
                            app.epgRepository.getCurrentProgram(epgId)
                                ?.takeIf { it.title.isNotEmpty() }
                                ?.let { result[ch.id] = it.title }
                        }
                    }
                    .awaitAll()
            }
            Log.d("ColdPlayer/EPG", "loadChannelPrograms: ${result.size} Titel für ${channels.size} Kanäle")
            // Runs after both a finished and a timed-out lookup.
            chAdapter.submitProgramTitles(result)
        }
    }

    /**
     * true, wenn der getrimmte Name leer ist oder nicht mit Buchstabe/Ziffer beginnt (#, @, !, …).
     */
    internal fun Channel.hasSpecialNameStart(): Boolean {
        // Leading and trailing spaces are trimmed first: "  #Sports" and an empty name count as
        // special, while "BBC" and "1TV" do not.
        val first = name.trim().firstOrNull() ?: return true
        return !first.isLetterOrDigit()
    }

    /**
     * Updates the clock text once a second; the loop ends when the view's lifecycle scope is
     * cancelled or when the job is cancelled in onDestroyView.
     */
    private fun startTimeUpdater() {
        timeUpdateJob?.cancel()
        timeUpdateJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                tvPlaylistInfo.text = timeFmt.format(Date())
                delay(1_000)
            }
        }
    }

    /**
     * Takes the app-level player, attaches the surface callback, restores the saved volume, and
     * wires the application's rebuffer, error and reconnect signals to the overlays of this view.
     */
    private fun initPlayer() {
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        surfaceView.holder.addCallback(surfaceCallback)

            viewLifecycleOwner.lifecycleScope.launch {
                val savedVolume = com.brilato.coldplayer.data.prefs.PlayerPrefs.getVolume(requireContext())
                player?.volume = savedVolume
                // These callbacks post their work with runOnUiThread and do nothing once the
                // fragment has no activity; onDestroyView replaces them with no-ops.
                app.onRebufferStarted  = { activity?.runOnUiThread { rebufferView.show(app.livePlayer.bufferedPercentage) } }
                app.onRebufferFinished = { activity?.runOnUiThread { rebufferView.hide() } }
                // An error hides the buffering overlay first, so the message is not covered.
                app.onStreamError      = { msg ->
                    activity?.runOnUiThread {
                        streamBufferingView.hide()
                        showStreamError(msg)
                    }
                }
                // Recovery-Status → Buffering-Overlay synchronisieren
                app.recoveryManager.isReconnecting.observe(viewLifecycleOwner) { reconnecting ->
                    if (reconnecting) streamBufferingView.show(app.livePlayer)
                    else              streamBufferingView.hide()
                }
                // When the player is already playing, a rebuffer indicator left from before is
                // hidden.
                if (player?.playbackState == Player.STATE_READY) {
                    rebufferView.hide()
                }
            }
        }

    internal fun showStreamError(message: String) {
        tvStreamError.text       = message
        tvStreamError.visibility = View.VISIBLE
    }

    internal fun hideStreamError() {
        tvStreamError.visibility = View.GONE
    }

    /**
     * Vorschau mit Lizenzcheck.
     */
    private fun startPreview(channel: Channel) {
        // Playback starts only for Allowed or OfflineAllowed. When blocked, the reason is shown
        // and the status is refreshed; if the refresh allows playback, only the message is hidden,
        // and the channel is not started from here.
        val app = requireActivity().application as ColdPlayerApp
        when (val perm = app.licenseManager.currentPermission) {
            is PlaybackPermission.Allowed,
            is PlaybackPermission.OfflineAllowed -> {
                startPreviewInternal(channel)
            }
            is PlaybackPermission.Blocked -> {
                showStreamError(perm.reason)
                viewLifecycleOwner.lifecycleScope.launch {
                    app.licenseManager.refreshStatus()
                    val updated = app.licenseManager.currentPermission
                    if (updated is PlaybackPermission.Allowed ||
                        updated is PlaybackPermission.OfflineAllowed) {
                        hideStreamError()
                    }
                }
            }
        }
    }

    private fun startPreviewInternal(channel: Channel) {
        val app = requireActivity().application as ColdPlayerApp
        player = app.livePlayer
        val p  = player ?: return

        val favListId = catAdapter.getItem(catFocusIdx)?.favListId ?: -1
        val ctx = requireContext()
        com.brilato.coldplayer.data.prefs.LastPlayedPrefs.save(
            ctx, channel.channelNumber, channel.groupTitle ?: "", favListId)
        tvVideoChNum.text = getString(R.string.ltv_ch_num_format, channel.channelNumber)
        tvVideoLabel.text = channel.name

        // sameUrl compares with the URL stored on the application, which every reload below sets.
        val sameUrl    = app.livePlayerUrl     == channel.streamUrl
        // A reload is needed for a different URL or an idle player. For example, the same URL
        // while READY only reattaches and plays, while the same URL after the player went IDLE
        // prepares again.
        val needReload = !sameUrl              || p.playbackState == Player.STATE_IDLE

        // The fast path keeps the running stream, so no overlays or recovery state are reset for
        // it.
        if (!needReload) {
            p.setVideoSurfaceView(surfaceView)
            if (!p.isPlaying) p.play()
            return
        }

        // Neues Recovery-Tracking starten
        tvVideoTitle.text = ""
        // Overlay text, progress, buffering, rebuffer and error views are all cleared before the
        // new stream, so nothing from the previous channel stays on screen.
        tvVideoTime.text  = ""
        setVideoProgressWidth(0)
        streamBufferingView.hide()
        rebufferView.hide()
        hideStreamError()
        // A pending initial-loading display is removed, and playback-started and recovery tracking
        // are reset to the new URL before the media item is set.
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        app.resetPlaybackStarted()
        app.recoveryManager.onChannelSwitched(channel.streamUrl)

        player = app.livePlayer
        val pp = player ?: return
        // The URL is stored before prepare, so later calls compare against this stream even while
        // it is still loading.
        app.livePlayerUrl = channel.streamUrl
        pp.setVideoSurfaceView(surfaceView)

        // The item is replaced, prepared and set to play when ready; the buffering views report
        // progress from the app's callbacks.
        pp.setMediaItem(MediaItem.fromUri(channel.streamUrl))
        pp.prepare()
        pp.playWhenReady = true
    }

    /**
     * Shows the running program's title, start time, date and elapsed share, or clears all three
     * when no program is given.
     */
    internal fun updateVideoOverlay(channel: Channel, now: com.brilato.coldplayer.data.epg.model.EpgProgram?) {
        tvVideoLabel.text = channel.name
        if (now != null) {
            tvVideoTitle.text = now.title
            tvVideoTime.text  = "🕐 ${timeFmt.format(Date(now.start))}   ${dateFmt.format(Date(now.start))}"
            val nowMs = System.currentTimeMillis()
            // The percentage is elapsed time over duration, clamped to 0..100: a program from
            // 20:00 to 21:00 at 20:15 gives 25. A zero or negative duration gives 0.
            setVideoProgressWidth(if (now.stop > now.start)
                ((nowMs - now.start) * 100L / (now.stop - now.start)).toInt().coerceIn(0, 100) else 0)
        } else {
            tvVideoTitle.text = ""; tvVideoTime.text = ""; setVideoProgressWidth(0)
        }
    }

    /**
     * The bar width is a percentage of its parent's width.
     */
    private fun setVideoProgressWidth(percent: Int) {
        // Posted so the parent has been measured; before layout its width is 0 and the bar would
        // stay empty.
        vVideoProgress.post {
            val parent = vVideoProgress.parent as? View ?: return@post
            val lp = vVideoProgress.layoutParams
            lp.width = (parent.width * percent / 100f).toInt().coerceAtLeast(0)
            vVideoProgress.layoutParams = lp
        }
    }

    /**
     * Returns true when the key was consumed. Up and down are always consumed, and left and right
     * always move the panel. OK is consumed only on the icon bar or on the focused video frame in
     * the EPG panel; otherwise false lets the default handling run.
     */
    fun handleDpadKey(keyCode: Int, isRepeat: Boolean = false): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN    -> scrollActivePanel(+1, isRepeat)
        KeyEvent.KEYCODE_DPAD_UP      -> scrollActivePanel(-1, isRepeat)
        KeyEvent.KEYCODE_DPAD_RIGHT   -> {
            movePanelRight()
            true
        }
        KeyEvent.KEYCODE_DPAD_LEFT    -> {
            movePanelLeft()
            true
        }
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER        -> when {
            activePanel == Panel.ICON_BAR -> iconDelegate.handleKey(keyCode)
            // In the EPG panel OK opens fullscreen only while the video frame has focus; on a
            // program row it returns false.
            activePanel == Panel.EPG && videoAreaFocused -> {
                selectedChannel?.let { launchFullscreen(it) }
                true
            }
            else -> false
        }
        else -> false
    }

    /**
     * The playlist URL and category name tell the management screen which favorites to show; the
     * result triggers reloadFavorites.
     */
    private fun openFavoritesManagement() {
        val intent = Intent(requireContext(), FavoritesManagementActivity::class.java)
        intent.putExtra("playlist_url", playlistUrl)
        intent.putExtra("category", "LIVE_TV")
        favoritesManagementLauncher.launch(intent)
    }

    /**
     * Search is limited to live TV results, and a picked result comes back through searchLauncher.
     */
    private fun openSearch() {
        val intent = Intent(requireContext(), SearchActivity::class.java)
        // Live TV fragment — yalnizca canli TV sonuclari
        intent.putExtra("search_categories", arrayOf("LIVE_TV"))
        searchLauncher.launch(intent)
    }

    private fun openCategorySettings() {
        if (playlistUrl.isEmpty()) return
        // Category names for the dialog come from the loaded groups, sorted alphabetically; hidden
        // groups are included so they can be shown again.
        val catNames = channelsByCategory.keys.filter { it.isNotBlank() }.sorted()
        CategorySettingsDialog.show(
            context = requireContext(),
            playlistUrl = playlistUrl,
            category = ChannelCategory.LIVE_TV,
            allGroups = catNames,
            hiddenGroups = lastHiddenNames,
            manualOrderSnapshot = lastPinnedNames
        ) {
            // Ayarlar degisti — UI'i yenile...
            viewLifecycleOwner.lifecycleScope.launch {
                refreshCategorySelection(this@LiveTvFragment)
            }
        }
    }

    private fun navigateToChannel(channelNumber: Int, category: String) {
        // The channel is looked up by number in allChannels; an unknown number leaves everything
        // unchanged.
        val ch = allChannels.firstOrNull { it.channelNumber == channelNumber } ?: return
        // Kategoriyi bul — group-title bazli
        val groupTitle = ch.groupTitle ?: ""
        // The category is found from the channel's own group title. When no category matches, or
        // the channel is not in that list, nothing is selected or played.
        val catIdx = catAdapter.findCategoryIndex(groupTitle)
        if (catIdx >= 0) {
            catFocusIdx = catIdx
            catAdapter.setSelected(catIdx)
            tvCurrentCat.text = catAdapter.getItem(catIdx)?.name ?: ""

            // Grup bazli kanal listesini yeniden goster
            val catItem = catAdapter.getItem(catIdx)
            val favId = catItem?.favListId
            val chList = if (favId != null) {
                favoriteChannelsByListId[favId] ?: emptyList()
            } else {
                channelsByCategory[catItem?.name ?: ""] ?: emptyList()
            }
            chAdapter.submitList(chList)
            loadChannelPrograms(chList)

            // Kanali bul ve oynat
            val chIdx = chList.indexOfFirst { it.channelNumber == channelNumber }
            // Selection, focus, preview and guide change only when the channel is in the shown
            // list.
            if (chIdx >= 0) {
                chFocusIdx = chIdx
                chAdapter.setSelected(chIdx)
                activePanel = Panel.CHANNELS
                // Satırı listenin altından iki satır yukarıya yerleştir, ardından odakla
                rvChannels.post {
                    val lm = rvChannels.layoutManager as LinearLayoutManager
                    val itemH = rvChannels.getChildAt(0)?.height ?: 80
                    // The offset places the row two rows above the bottom: a 600 px list with 80
                    // px rows gives 440. When no row is laid out yet, 80 px is assumed, and the
                    // offset never goes below 0.
                    lm.scrollToPositionWithOffset(chIdx, (rvChannels.height - itemH * 2).coerceAtLeast(0))
                    rvChannels.post {
                        rvChannels.findViewHolderForAdapterPosition(chIdx)?.itemView?.requestFocus()
                    }
                }
                previousSelectedChannel = selectedChannel
                selectedChannel = ch
                lastClickedChannelId = ch.id
                startPreview(ch)
                loadEpg(ch)
            }
        }
    }

    /**
     * Moves one panel to the left and focuses it; on the icon bar nothing changes. Leaving a panel
     * always clears videoAreaFocused.
     */
    private fun movePanelLeft() {
        val newPanel = when (activePanel) {
            Panel.ICON_BAR    -> Panel.ICON_BAR
            Panel.CATEGORIES  -> Panel.ICON_BAR
            Panel.CHANNELS    -> Panel.CATEGORIES
            Panel.EPG         -> Panel.CHANNELS
        }
        if (newPanel != activePanel) {
            videoAreaFocused = false
            activePanel = newPanel
            focusActivePanel()
        }
    }

    /**
     * Moves one panel to the right; on the EPG panel nothing changes.
     */
    private fun movePanelRight() {
        val newPanel = when (activePanel) {
            Panel.ICON_BAR    -> Panel.CATEGORIES
            Panel.CATEGORIES  -> Panel.CHANNELS
            Panel.CHANNELS    -> Panel.EPG
            Panel.EPG         -> Panel.EPG
        }
        if (newPanel != activePanel) {
            videoAreaFocused = false
            activePanel = newPanel
            focusActivePanel()
        }
    }

    private fun focusActivePanel() {
        // The icon bar keeps its own focus state, which is cleared whenever another panel becomes
        // active.
        if (activePanel != Panel.ICON_BAR) {
            iconDelegate.clearFocus()
        }
        when (activePanel) {
            Panel.ICON_BAR   -> iconDelegate.updateFocus()
            // Returning to categories shows the guide of the playing channel, with the overlay
            // updated.
            Panel.CATEGORIES -> {
                val catIdx = catFocusIdx.coerceAtLeast(0)
                focusRvItem(rvCategories, catIdx)
                // Kategori panelinde oynayan kanalin EPG'sini goster
                selectedChannel?.let { loadEpg(it) }
            }
            // Entering channels shows the guide of the focused channel without changing the
            // overlay.
            Panel.CHANNELS   -> {
                focusRvItem(rvChannels, chFocusIdx.coerceAtLeast(0))
                // Kanal panelinde EPG goster
                chAdapter.getItem(chFocusIdx)?.let { loadEpg(it, updateOverlay = false) }
            }
            // Focuses the remembered program row when there are rows and the video frame was not
            // focused; otherwise it focuses the video frame and marks it as focused.
            Panel.EPG        -> {
                // Program satiri varsa ona, yoksa (veya video alani odaktaysa) video alanina odaklan
                if (!videoAreaFocused && epgAdapter.itemCount != 0) {
                    focusRvItem(rvEpg, epgFocusIdx)
                } else {
                    videoAreaFocused = true
                    flVideoArea.requestFocus()
                }
            }
        }
    }

    /**
     * Always returns true, so up and down never pass to default focus handling, even when the
     * panel is empty.
     */
    private fun scrollActivePanel(delta: Int, isRepeat: Boolean = false): Boolean {
        when (activePanel) {
            Panel.ICON_BAR   -> iconDelegate.scroll(delta)
            Panel.CATEGORIES -> scrollCategories(delta, isRepeat)
            Panel.CHANNELS   -> scrollChannels(delta, isRepeat)
            Panel.EPG        -> scrollEpg(delta)
        }
        // Scroll her zaman tuketilir
        return true
    }

    private fun scrollCategories(delta: Int, isRepeat: Boolean = false) {
        val count = catAdapter.itemCount
        if (count == 0) return
        // For 5 items and focus on 4, a press down clamps to 4 and sets the boundary flag, and the
        // method returns because the index did not change. A second separate press wraps to 0,
        // while a held key (isRepeat) stays at 4.
        var newIdx = catFocusIdx + delta
        if (newIdx !in 0 until count) {
            if (catAtBoundary && !isRepeat) {
                // Wrap: üstten alt / alttan üst
                newIdx = if (newIdx < 0) count - 1 else 0
                catAtBoundary = false
            } else {
                newIdx = newIdx.coerceIn(0, count - 1)
                catAtBoundary = true
            }
        } else {
            catAtBoundary = false
        }
        // Moving category focus only scrolls and focuses the row; the channel list changes when
        // showChannelsForFocusedCategory or a category click runs.
        if (newIdx == catFocusIdx) return
        catFocusIdx = newIdx
        focusRvItem(rvCategories, newIdx)
    }

    /** Odaktaki kategorinin kanallarını listeler; oynayan kanal bu gruptaysa onu seçili yapar. */
    fun showChannelsForFocusedCategory(index: Int) {
        // The channel boundary flag is reset because the channel list is about to change.
        chAtBoundary = false
        val item = catAdapter.getItem(index) ?: return
        tvCurrentCat.text = item.name

        val favId = item.favListId
        val chList = when {
            favId != null -> favoriteChannelsByListId[favId] ?: emptyList()
            else -> channelsByCategory[item.name] ?: emptyList()
        }
        // The same skeleton-phase rule as a category click: an empty regular category is loaded on
        // demand instead of being shown.
        if (chList.isEmpty() && isSkeletonPhase && item.favListId == null && !item.name.isNullOrBlank()) {
            onDemandLoadCategory(item)
            return
        }

        chAdapter.submitList(chList)
        loadChannelPrograms(chList)
        // EPG odak indeksini sıfırla
        epgFocusIdx = 0

        // Kategori degistiginde oynayan kanali bul — eslesme varsa o satir secili olur
        val playing = selectedChannel
        // When the playing channel is in this list, its row is selected and focused; otherwise
        // focus goes to row 0 and the adapter's selection is not changed here.
        if (playing != null) {
            val playingPos = chList.indexOfFirst { it.id == playing.id }
            if (playingPos >= 0) {
                chAdapter.setSelected(playingPos)
                chFocusIdx = playingPos
            } else {
                chFocusIdx = 0
            }
        } else {
            chFocusIdx = 0
        }
    }

    private fun scrollChannels(delta: Int, isRepeat: Boolean = false) {
        val count = chAdapter.itemCount
        if (count == 0) return
        var newIdx = chFocusIdx + delta
        // Boundary-stop — sinirda bir kez durur, tekrar basinca diger uca sarar
        if (newIdx !in 0 until count) {
            if (chAtBoundary && !isRepeat) {
                // Wrap: üstten alt / alttan üst
                newIdx = if (newIdx < 0) count - 1 else 0
                chAtBoundary = false
            } else {
                newIdx = newIdx.coerceIn(0, count - 1)
                chAtBoundary = true
            }
        } else {
            chAtBoundary = false
        }
        // Without a move (clamped at an end) the guide is not reloaded.
        if (newIdx == chFocusIdx) return
        chFocusIdx = newIdx
        focusRvItem(rvChannels, newIdx)
        // Browsing shows the guide of the focused channel without touching the preview overlay.
        chAdapter.getItem(newIdx)?.let { loadEpg(it, false) }
    }

    /**
     * The video frame counts as a row above the first program: up from row 0 focuses it, down from
     * it goes to row 0, and down past the last row stays put. It returns false only when there are
     * no rows and the video frame is not focused.
     */
    private fun scrollEpg(delta: Int): Boolean {
        if (videoAreaFocused) {
            return if (delta > 0) {
                if (epgAdapter.itemCount == 0) return true
                videoAreaFocused = false
                epgFocusIdx = 0
                focusRvItem(rvEpg, 0)
                true
            } else true
        }
        val count = epgAdapter.itemCount
        if (count == 0) return false
        val next = epgFocusIdx + delta
        return when {
            next < 0 -> {
                videoAreaFocused = true
                flVideoArea.requestFocus()
                true
            }
            next >= count -> true
            else -> {
                epgFocusIdx = next
                focusRvItem(rvEpg, next)
                true
            }
        }
    }

    private fun focusRvItem(rv: RecyclerView, index: Int) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        // Scrolls the item to a third of the list height, for example 200 px from the top of a 600
        // px list.
        lm.scrollToPositionWithOffset(index, rv.height / 3)
        // Focus is requested after layout, since a scrolled-to row may have no view holder yet; an
        // item that still has none gets no focus.
        rv.post {
            val vh = rv.findViewHolderForAdapterPosition(index)
            vh?.itemView?.requestFocus()
        }
    }

    /**
     * Rebuilds the selection after fullscreen, which may have switched channels: it reloads all
     * live TV channels, rebuilds favorites and categories, finds the category by favorite list id
     * or by a case-insensitive group name, then selects and previews the returned channel.
     */
    private fun restoreFromFullscreen(
        channelId: Long, groupTitle: String,
        favListId: Int = -1
    ) {
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            // Loaded straight from the repository instead of through loadChannels, so no overlay
            // is shown and no last-played logic runs.
            allChannels = app.playlistRepository
                .getChannels(ChannelCategory.LIVE_TV)

            channelsByCategory = allChannels
                .filter { !it.groupTitle.isNullOrBlank() }
                .groupBy { it.groupTitle!! }

            // Favorites and categories are rebuilt only when a playlist URL is known; otherwise
            // the previous category list is searched.
            if (playlistUrl.isNotEmpty()) {
                allFavoriteLists = app.favoritesRepository
                    .getLists(playlistUrl, ChannelCategory.LIVE_TV)
                buildFavoriteChannelsMap(app)
                chAdapter.updateFavorites(favoriteNumbers)
                rebuildCategories()
            }

            // Kategoriyi bul — favori listesi ya da normal kategori
            val catIdx: Int
            // A favorite list id other than -1 is matched only against favorite items; otherwise
            // only regular items are matched, by name ignoring case.
            if (favListId != -1) {
                catIdx = (0 until catAdapter.itemCount).firstOrNull { i ->
                    catAdapter.getItem(i)?.favListId == favListId
                } ?: -1
            } else {
                catIdx = (0 until catAdapter.itemCount).firstOrNull { i ->
                    val item = catAdapter.getItem(i)
                    item?.favListId == null &&
                            item?.name.equals(groupTitle, ignoreCase = true)
                } ?: -1
            }

            // With no matching category, nothing is selected or played and the two-click state is
            // reset.
            if (catIdx < 0) {
                lastClickedChannelId = -1L
                return@launch
            }

            catAdapter.setSelected(catIdx)
            catFocusIdx = catIdx
            val catItem = catAdapter.getItem(catIdx)
            tvCurrentCat.text = catItem?.name ?: ""

            // Kanalları yükle — favori ya da normal
            val groupChannels = if (catItem?.favListId != null) {
                favoriteChannelsByListId[catItem.favListId] ?: emptyList()
            } else {
                channelsByCategory[catItem?.name ?: ""] ?: emptyList()
            }
            chAdapter.submitList(groupChannels)
            loadChannelPrograms(groupChannels)

            // Looked up by channel id, so the returned channel must be in the restored category to
            // be selected and focused.
            val chIdx = groupChannels.indexOfFirst { it.id == channelId }
            if (chIdx >= 0) {
                chAdapter.setSelected(chIdx)
                chFocusIdx = chIdx
                activePanel = Panel.CHANNELS
                rvChannels.post {
                    val lm = rvChannels.layoutManager as LinearLayoutManager
                    val itemH = rvChannels.getChildAt(0)?.height ?: 80
                    lm.scrollToPositionWithOffset(
                        chIdx, (rvChannels.height - itemH * 2).coerceAtLeast(0)
                    )
                    rvChannels.post {
                        rvChannels.findViewHolderForAdapterPosition(chIdx)
                            ?.itemView?.requestFocus()
                    }
                }
            }

            // Playback is started even when the channel is not in the shown category, as long as
            // it exists in allChannels.
            val channel = allChannels.firstOrNull { it.id == channelId }
            if (channel != null) {
                previousSelectedChannel = selectedChannel
                selectedChannel = channel
                lastClickedChannelId = channel.id

                // The flag is cleared before starting, and again in finally, so a later onResume
                // can restart the preview whether or not startPreview throws.
                try {
                    returningFromFullscreen = false
                    startPreview(channel)
                    loadEpg(channel)
                } finally {
                    // exception fırlatılsa bile reset çalışır
                    returningFromFullscreen = false
                }
            } else {
                returningFromFullscreen = false
            }
        }
    }

    /**
     * Handles a long OK press by offering to add the focused channel to favorites.
     * Returns true if handled (channel panel was in focus).
     */
    fun handleLongOk(): Boolean {
        // Only the channel panel is handled, and only when the focused index has a channel.
        if (activePanel != Panel.CHANNELS) return false
        val item = chAdapter.getItem(chFocusIdx) ?: return false
        showAddToFavoritesDialog(item)
        return true
    }

    /**
     * Requires a playlist URL, because favorites are stored per playlist.
     */
    private fun showAddToFavoritesDialog(channel: Channel) {
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            showChannelFavoritesDialog(app, this@LiveTvFragment, channel)
        }
    }

    /** Asks for a name, then creates a new favorites list with the channel. */
    internal fun createAndAddToNewList(channel: Channel) {
        // Asks for a list name prefilled with a numbered default, then creates the list with the
        // channel once it is saved.
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // The number is one above the count of existing lists: with 2 lists the field starts
            // at number 3.
            val defaultName = "Favoriten ${allFavoriteLists.size + 1}"
            val editText = EditText(ctx).apply {
                setText(defaultName)
                selectAll()
            }
            AlertDialog.Builder(ctx, R.style.ThemeOverlay_ColdPlayer_Dialog)
                .setTitle(R.string.fav_rename_title)
                .setView(editText)
                .setPositiveButton(R.string.fav_save) { _, _ ->
                    val name = editText.text.toString().trim().ifBlank { defaultName }
                    // A blank name falls back to the default; the new list is created in the view
                    // lifecycle scope after the dialog closes.
                    viewLifecycleOwner.lifecycleScope.launch {
                        addChannelToNewList(app, this@LiveTvFragment, name, channel, ctx)
                    }
                }
                .setNegativeButton(R.string.fav_cancel, null)
                .show()
        }
    }

    /**
     * Reloads the favorite lists, rebuilds favorites and categories, then restores the selected
     * category and shows its channels.
     */
    internal fun reloadFavorites() {
        if (playlistUrl.isEmpty()) return
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            allFavoriteLists = app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            buildFavoriteChannelsMap(app)
            // The previously selected item is read before rebuilding, because adding or removing a
            // list shifts every index. For example, "News" at index 2 behind one favorite list
            // moves to 3 when a second list appears.
            chAdapter.updateFavorites(favoriteNumbers)
            // Rebuild categories, then restore the previous selection
            val prevSelItem = catAdapter.getItem(catAdapter.selectedIndex)
            rebuildCategories()
            // Restore selection
            val newSelIdx = prevSelItem?.let { prev ->
                (0 until catAdapter.itemCount).firstOrNull { i ->
                    val item = catAdapter.getItem(i)
                    // Favorite items are matched by list id and regular items by name; when no
                    // item matches, selection falls back to 0.
                    if (item?.favListId != null) item?.favListId == prev.favListId
                    else item?.name == prev.name
                }
            } ?: 0
            catAdapter.setSelected(newSelIdx)
            catFocusIdx = newSelIdx
            showChannelsForFocusedCategory(catFocusIdx)
        }
    }

    /**
     * Fills the category adapter in three blocks: favorite lists first, labelled with a star and
     * their resolved channel count; then pinned groups in their stored order; then all other
     * visible groups in the chosen sort order. Groups that are hidden or blank appear in no block.
     */
    internal suspend fun rebuildCategories() {
        val ctx      = requireContext()
        val app      = requireActivity().application as ColdPlayerApp
        val sortMode = SettingsPrefs.getSortMode(ctx, playlistUrl, ChannelCategory.LIVE_TV)
        val hidden   = app.categorySettingsRepository.getHiddenNames(playlistUrl, ChannelCategory.LIVE_TV)
        val pinned   = app.categorySettingsRepository.getPinnedNamesOrdered(playlistUrl, ChannelCategory.LIVE_TV)

        // The snapshots are stored before building, so the settings dialog sees the same state
        // that produced this list.
        lastHiddenNames = hidden
        lastPinnedNames = pinned

        // 1. Favori listeleri — en üstte her zaman
        val favItems = allFavoriteLists.map { list ->
            CategoryAdapter.Item("★ ${list.name}",
                favoriteChannelsByListId[list.id]?.size ?: 0, list.id)
        }

        // 2. Gizli olmayan tüm gruplar
        val allNames = channelsByCategory.keys
            .filter { it.isNotBlank() }
            .filter { it !in hidden }

        // 3. Pinned gruplar
        val pinnedItems = pinned
            .filter { it in allNames }
            .map { name ->
                CategoryAdapter.Item(
                    name,
                    channelsByCategory[name]?.size ?: 0,
                    isPinned = true
                )
            }

        // 4. Pinned olmayan normal gruplar — SortMode'a göre sırala
        val pinnedSet = pinned.toSet()
        // A pinned group that is hidden or has no channels is dropped from the pinned block, and
        // it never appears among the others either.
        val remaining = allNames.filter { it !in pinnedSet }
        // A–Z and Z–A compare lowercase names; STANDARD and BY_RATING keep the map's order, which
        // for groupBy is the order in which each group first appears in the channel list.
        val sortedRemaining = when (sortMode) {
            SettingsPrefs.SortMode.A_Z        -> remaining.sortedBy { it.lowercase() }
            SettingsPrefs.SortMode.Z_A        -> remaining.sortedByDescending { it.lowercase() }
            SettingsPrefs.SortMode.STANDARD,
            SettingsPrefs.SortMode.BY_RATING  -> remaining  // ham sıra
        }
        val items = sortedRemaining.map { name ->
            CategoryAdapter.Item(name, channelsByCategory[name]?.size ?: 0)
        }

        // Sıra: Favoriler → Sabitlenenler → Diğerleri (SortMode'a göre)
        catAdapter.submitList(favItems + pinnedItems + items)
        // The focus index is kept within the new list: with 10 items a focus of 12 becomes 9, and
        // an empty list gives 0.
        catFocusIdx = catFocusIdx.coerceIn(0, (catAdapter.itemCount - 1).coerceAtLeast(0))
    }

    /**
     * Selects a category and a channel without starting playback; callers call startPreview and
     * loadEpg themselves. It fills the channel list, marks the channel when it is in that list,
     * and records the new and previous selected channels.
     */
    private fun selectCategoryAndChannel(groupTitle: String, channel: Channel, favListId: Int = -1) {
        // With a favorite list id: that list, else the group by name, else 0.
        // Without: the group by name, else the first non-favorite item, else 0.
        val items = (0 until catAdapter.itemCount).map { catAdapter.getItem(it) }
        // All three candidate indices are computed up front, and the when below picks between them
        // depending on whether a favorite context was given.
        val idxByFavList = items.indexOfFirst { it?.favListId == favListId }
        val idxByName = items.indexOfFirst { it?.favListId == null && it?.name.equals(groupTitle, ignoreCase = true) }
        val firstNormal = items.indexOfFirst { it?.favListId == null }
        val catIdx = when {
            favListId != -1 -> when {
                idxByFavList >= 0 -> idxByFavList
                idxByName >= 0 -> idxByName
                else -> 0
            }
            else -> when {
                idxByName >= 0 -> idxByName
                firstNormal >= 0 -> firstNormal
                else -> 0
            }
        }

        // For example, with favListId -1 and group "News" at index 3, index 3 is selected; with no
        // match it takes the first regular item, or 0.
        catAdapter.setSelected(catIdx)
        catFocusIdx = catIdx

        val catItem = catAdapter.getItem(catIdx)
        tvCurrentCat.text = catItem?.name ?: ""

        // A favorite item's channels come from the resolved favorite map and a regular item's from
        // its group; an unknown item yields an empty list.
        val grpItems = catItem?.favListId?.let { favoriteChannelsByListId[it] ?: emptyList() }
            ?: channelsByCategory[catItem?.name ?: ""] ?: emptyList()
        // When the channel is not in the list, focus goes to row 0 but no row is marked selected.
        chAdapter.submitList(grpItems)
        loadChannelPrograms(grpItems)

        val chIdx = grpItems.indexOfFirst { it.id == channel.id }
        if (chIdx >= 0) { chAdapter.setSelected(chIdx); chFocusIdx = chIdx }
        else            { chFocusIdx = 0 }

        // selectedChannel is set even when the channel is not in the shown list, so the preview
        // and the list can show different groups.
        previousSelectedChannel = selectedChannel
        selectedChannel = channel
        activePanel     = Panel.CHANNELS

        // Kategori listesinde seçili olanı ekranda göster
        (rvCategories.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(catIdx, rvCategories.height / 3)

        // RecyclerView viewHolder oluşturana kadar bir sonraki frame'i bekle
        rvChannels.post { focusRvItem(rvChannels, chFocusIdx) }
    }
}
