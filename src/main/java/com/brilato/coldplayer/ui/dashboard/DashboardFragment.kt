/*
 * Runs the home screen: three category tiles and a row of icon buttons open other activities,
 * alongside a first-run language choice, a no-playlist prompt with server polling, manual playlist
 * refresh and a license banner. Until a locale is explicitly set, onViewCreated shows the language
 * dialog and skips everything but the banner. Otherwise it prompts and polls when no playlist URL
 * exists, or checks for a due M3U update, and starts license refresh and banner collection. A
 * refresh runs an import job and a progress job on the view lifecycle scope, and
 * onProgressReceived re-arms a main-thread timer that offers cancellation after two minutes
 * without progress.
 */
package com.brilato.coldplayer.ui.dashboard

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.dao.ChannelDao
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.data.prefs.LocaleHelper
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.domain.license.LicenseActivationLinks
import com.brilato.coldplayer.domain.license.LicenseInfoFormatter
import com.brilato.coldplayer.ui.common.IconDialogOption
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import com.brilato.coldplayer.ui.common.QrCodeGenerator
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import com.brilato.coldplayer.ui.common.showColdPlayerDialogWithIcons
import com.brilato.coldplayer.ui.common.showNoPlaylistDialog
import com.brilato.coldplayer.ui.info.InfoActivity
import com.brilato.coldplayer.ui.livetv.LiveTvActivity
import com.brilato.coldplayer.ui.placeholder.PlaceholderActivity
import com.brilato.coldplayer.ui.playlist.PlaylistSettingsActivity
import com.brilato.coldplayer.ui.settings.SettingsActivity
import com.brilato.coldplayer.ui.vod.VodActivity
import com.brilato.coldplayer.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Anasayfa: LIVE TV / MOVIES / SERIES sekmelerinin gösterildiği ekran.
 */
class DashboardFragment : Fragment() {

    /**
     * Handle to the coroutine running refreshPlaylist, kept so cancelRunningImport can cancel it;
     * triggerM3uUpdate never sets it because that import runs in appScope.
     */
    private var importJob: Job? = null
    /**
     * Shared by triggerRefresh and triggerM3uUpdate; each cancels whatever collector is here
     * before storing its own.
     */
    private var progressJob: Job? = null
    /**
     * Assigned in onViewCreated after the setup calls; startLoadingUi and stopLoadingUi
     * dereference it, so neither may run before that assignment. Internal, so code outside the
     * class in the same module can reach it.
     */
    internal lateinit var loadingOverlay: PlaylistLoadingView

    /**
     * Id of the last tile or button clicked, defaulting to the Live TV tile; saved under
     * KEY_LAST_FOCUS and focused again in onResume, so returning from a launched activity lands on
     * the control that opened it.
     */
    private var lastFocusedId: Int = R.id.tile_live_tv

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, including the one that follows recreate() after a language
        // is picked.
        HealthCollector.recordDashboardFragmentCreate()
        // A null bundle and a missing key both fall back to the Live TV tile.
        lastFocusedId = savedInstanceState?.getInt(KEY_LAST_FOCUS, R.id.tile_live_tv) ?: R.id.tile_live_tv
        setupHeader(view)
        setupTiles(view)
        setupButtons(view)
        loadingOverlay = view.findViewById(R.id.loading_overlay)

        // Locale ayarlanmamışsa dil seçim dialogu göster (ilk açılış)
        if (!LocaleHelper.isExplicitlySet(requireContext())) {
            // In this branch neither the playlist check nor any license work starts; the choice is
            // saved and the activity recreated, after which onViewCreated runs again on the new
            // view.
            showFirstTimeLanguageDialog()
        } else {
            val app = requireActivity().application as ColdPlayerApp
            if (app.playlistRepository.playlistUrl == null) {
                // The reference is kept because the polling loop reads isShowing to stop, and
                // trySyncAndMaybeActivate dismisses it once a playlist URL appears.
                noPlaylistDialog = showNoPlaylistDialog(requireContext())
                startNoPlaylistPolling(app)
            } else {
                checkM3uUpdateDue(app)
            }
            // Lisans kontrolü, aktivasyon/deneme dialogu ve yönetici mesajları
            viewLifecycleOwner.lifecycleScope.launch { onViewCreatedRefresh(app, this@DashboardFragment) }
            // Lisans durumu değiştikçe banner'ı güncelle
            viewLifecycleOwner.lifecycleScope.launch {
                // Collecting in the view lifecycle scope ends when the view is destroyed, so no
                // emission renders into a dead view.
                app.licenseManager.state.collect {
                    // The emitted value is ignored; each emission makes renderLicenseBanner
                    // rebuild the summary from scratch.
                    view?.let { renderLicenseBanner(it) }
                }
            }
        }
        // Runs in both branches, so the banner is set even while the first-run language dialog is
        // up.
        renderLicenseBanner(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only focus survives recreation; the dialogs and the banner's dismissed flag are not
        // saved.
        outState.putInt(KEY_LAST_FOCUS, lastFocusedId)
    }

    override fun onResume() {
        super.onResume()
        // View layout'unu bekleyip son focus'u geri ver
        view?.post {
            // Posting defers the request until the pending layout pass; view is read again because
            // the fragment may have lost its view by the time the message runs.
            view?.findViewById<View>(lastFocusedId)?.requestFocus()
        }
        // Lisans durumu (30 dk'da bir), mesajlar ve banner
        val view = view ?: return
        // The early return above skips all refresh work when there is no view; the local view is
        // non-null, so onResumeRefresh always gets a real root.
        val app = requireActivity().application as ColdPlayerApp
        viewLifecycleOwner.lifecycleScope.launch {
            // Also runs on the first resume right after onViewCreated, so start-up and resume
            // refresh overlap once.
            onResumeRefresh(app, this@DashboardFragment, view)
        }
    }

    /** Playlist yoksa açılan dev dialog — periyodik senkronizasyon için referans */
    private var noPlaylistDialog: Dialog? = null

    /** Playlist yoksa çalışan 1dk'lık poll döngüsünün işi */
    private var noPlaylistSyncJob: Job? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // The stuck timer lives on the main looper, not the view lifecycle; removing it here stops
        // it firing after the view is gone.
        stuckHandler.removeCallbacks(stuckRunnable)
        // The job would end with the view's scope anyway; clearing the reference keeps later code
        // from seeing a finished job.
        noPlaylistSyncJob?.cancel()
        noPlaylistSyncJob = null
        // Dismissed so the dialog does not outlive the view that created it, and nulled so the
        // poll loop and sync see it as gone.
        noPlaylistDialog?.dismiss()
        noPlaylistDialog = null
    }

    /**
     * Uygulamada hiç playlist yoksa 60sn'de bir (en fazla 10 kez) sunucudan senkronize etmeyi dener.
     */
    private fun startNoPlaylistPolling(app: ColdPlayerApp) {
        // Worst case is one immediate attempt plus ten more spaced 60 s apart, so polling ends
        // about ten minutes after it starts.
        noPlaylistSyncJob = viewLifecycleOwner.lifecycleScope.launch {
            // İlk kontrol hemen
            trySyncAndMaybeActivate(app)
            // Sonra 60sn'de bir
            for (i in 0 until 10) {
                // A null dialog counts as not showing, so the loop stops once the user dismisses
                // it or trySyncAndMaybeActivate clears it.
                if (noPlaylistDialog?.isShowing != true) break
                // Checked before sleeping, so a playlist set by any other path ends the loop
                // without waiting another minute.
                if (app.playlistRepository.playlistUrl != null) break
                delay(60_000)
                trySyncAndMaybeActivate(app)
            }
        }
    }

    /**
     * Returns without syncing when the fragment has no context or when either stored credential is
     * missing; isNullOrBlank treats null, empty and whitespace-only values alike.
     */
    private suspend fun trySyncAndMaybeActivate(app: ColdPlayerApp) {
        val ctx = context ?: return
        val deviceId = LicenseSecurePrefs.getDeviceId(ctx)
        val token = LicenseSecurePrefs.getDeviceToken(ctx)
        if (deviceId.isNullOrBlank() || token.isNullOrBlank()) return
        app.playlistRepository.syncPlaylistsFromServer()
        // Yeni bir line atandıysa otomatik activate et
        if (app.playlistRepository.playlistUrl != null) {
            // Dismissal comes before the isAdded check, so the dialog is closed even if the
            // fragment has just been detached.
            noPlaylistDialog?.dismiss()
            noPlaylistDialog = null
            if (!isAdded) return
            Toast.makeText(ctx, getString(R.string.playlist_switched), Toast.LENGTH_LONG).show()
            // Same follow-up as start-up takes when a playlist already exists.
            checkM3uUpdateDue(app)
        }
    }

    // ---------------------------------------------------------------- setup

    private fun setupHeader(root: View) {
        root.findViewById<TextView>(R.id.tv_version).text = getString(R.string.version)
    }

    private fun setupTiles(root: View) {
        // Each tile records itself as the focus target before any navigation, so it is the one
        // refocused on return.
        root.findViewById<View>(R.id.tile_live_tv).setOnClickListener {
            lastFocusedId = R.id.tile_live_tv
            handleTileClick(ChannelCategory.LIVE_TV) {
                startActivity(
                    Intent(requireContext(), LiveTvActivity::class.java)
                        .putExtra("force_fresh_player", true)
                )
            }
        }
        root.findViewById<View>(R.id.tile_movies).setOnClickListener {
            lastFocusedId = R.id.tile_movies
            handleTileClick(ChannelCategory.MOVIE) {
                // The two VOD tiles share VodActivity.start and differ only in the category
                // passed.
                VodActivity.start(requireContext(), ChannelCategory.MOVIE)
            }
        }
        root.findViewById<View>(R.id.tile_series).setOnClickListener {
            lastFocusedId = R.id.tile_series
            handleTileClick(ChannelCategory.SERIES) {
                VodActivity.start(requireContext(), ChannelCategory.SERIES)
            }
        }
    }

    /**
     * Sekme tıklanınca kategori dolu mu kontrol eder — boşsa kategoriyi yenileyip yönlendirir,
     * doluysa [handleTileClick] (Xtream yenileme kontrolü) ile navigate eder. Playlist yoksa doğrudan navigate eder.
     */
    private fun handleTileClick(category: ChannelCategory, navigate: () -> Unit) {
        val app = requireActivity().application as ColdPlayerApp
        val url = app.playlistRepository.playlistUrl
        // Without a playlist URL there is nothing to count, so navigation is not held back by a
        // database query.
        if (url == null) {
            navigate()
            return
        }
        // Kategori boş mu diye veritabanına bak
        viewLifecycleOwner.lifecycleScope.launch {
            // requireContext runs before the suspension; after withContext, the isAdded check
            // guards everything that follows.
            val db = AppDatabase.getInstance(requireContext())
            // The count is keyed by playlist URL and the enum's name, for example the string MOVIE
            // for ChannelCategory.MOVIE, on the IO dispatcher.
            val count = withContext(Dispatchers.IO) { ChannelDao(db).countByPlaylistAndCategory(url, category.name) }
            if (!isAdded) return@launch
            // Zero rows means nothing is stored for this category under this URL;
            // triggerCategoryRefresh navigates at once and imports in the background.
            if (count == 0) {
                triggerCategoryRefresh(url, category, navigate)
            } else {
                // Dolu kategori: Xtream ise 24 saatlik yenileme gerekip gerekmediğine bakar
                handleTileClick(app, url, category, this@DashboardFragment, navigate)
            }
        }
    }

    private fun setupButtons(root: View) {
        // One shared tooltip view shows the description of whichever button holds focus.
        val tooltip = root.findViewById<android.widget.TextView>(R.id.tv_icon_tooltip)
        fun setupTooltip(b: android.view.View, desc: String) {
            // Gaining focus shows the view and losing focus hides it; the text is set in both
            // cases, which costs nothing when hiding.
            b.setOnFocusChangeListener { _, hasFocus ->
                tooltip.text = desc
                tooltip.visibility = if (hasFocus) android.view.View.VISIBLE else android.view.View.GONE
            }
        }

        root.findViewById<View>(R.id.btn_refresh).apply {
            setupTooltip(this, getString(R.string.cd_refresh))
            setOnClickListener {
                lastFocusedId = R.id.btn_refresh
                triggerRefresh(root)
            }
        }
        root.findViewById<View>(R.id.btn_playlist).apply {
            setupTooltip(this, getString(R.string.cd_playlist))
            setOnClickListener {
                lastFocusedId = R.id.btn_playlist
                startActivity(Intent(requireContext(), PlaylistSettingsActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.btn_language).apply {
            setupTooltip(this, getString(R.string.cd_language))
            setOnClickListener {
                lastFocusedId = R.id.btn_language
                showLanguageDialog()
            }
        }
        root.findViewById<View>(R.id.btn_vod_view_mode).apply {
            setupTooltip(this, getString(R.string.cd_vod_view_mode))
            setOnClickListener {
                lastFocusedId = R.id.btn_vod_view_mode
                showVodViewModeDialog()
            }
        }
        root.findViewById<View>(R.id.btn_library).apply {
            setupTooltip(this, getString(R.string.cd_library))
            setOnClickListener {
                lastFocusedId = R.id.btn_library
                openPlaceholder(PlaceholderActivity.Section.LIBRARY)
            }
        }
        root.findViewById<View>(R.id.btn_settings).apply {
            setupTooltip(this, getString(R.string.cd_settings))
            setOnClickListener {
                lastFocusedId = R.id.btn_settings
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.btn_info).apply {
            setupTooltip(this, getString(R.string.cd_info))
            setOnClickListener {
                lastFocusedId = R.id.btn_info
                startActivity(Intent(requireContext(), InfoActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.btn_power).apply {
            setupTooltip(this, getString(R.string.cd_power))
            setOnClickListener {
                // The only button that does not record lastFocusedId, since it finishes the
                // activity and removes its task.
                requireActivity().finishAndRemoveTask()
            }
        }
    }

    // ---------------------------------------------------------------- refresh

    private fun triggerRefresh(root: View) {
        val app = requireActivity().application as ColdPlayerApp
        val url = app.playlistRepository.playlistUrl
        if (url == null) {
            Toast.makeText(requireContext(), getString(R.string.no_playlist), Toast.LENGTH_SHORT).show()
            return
        }
        // From here until stopLoadingUi the tiles and the playlist, settings and info buttons are
        // disabled.
        startLoadingUi()

        // Only one progress collector runs at a time, so each import reports once.
        progressJob?.cancel()
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            // İlerleme geldikçe overlay'i ve stuck-check zamanlayıcısını yenile; bitince sonucu bildir
            collectImportProgress(app, this@DashboardFragment)
        }

        // Stored so cancelRunningImport can reach it; both jobs belong to the view lifecycle scope
        // and end with the view.
        importJob = viewLifecycleOwner.lifecycleScope.launch {
            refreshPlaylist(app, url, this@DashboardFragment)
        }
    }

    /** Boş kategoriyi uygulama scope'unda yeniler; navigasyon beklemeden hemen yapılır */
    internal fun triggerCategoryRefresh(url: String, category: ChannelCategory, navigate: () -> Unit) {
        val app = requireActivity().application as ColdPlayerApp
        Toast.makeText(requireContext(), getString(R.string.playlist_updating), Toast.LENGTH_SHORT).show()
        // Navigation comes before the import is launched, so the destination screen opens while
        // the category is still empty.
        navigate()
        // appScope outlives this fragment, so the refresh continues after the user has left;
        // nothing here observes its result.
        app.appScope.launch {
            runCategoryRefresh(app, url, category)
        }
    }

    private fun checkM3uUpdateDue(app: ColdPlayerApp) {
        // Gives the overload that takes the fragment the view lifecycle scope; called at start-up
        // and after a successful no-playlist sync.
        viewLifecycleOwner.lifecycleScope.launch {
            checkM3uUpdateDue(app, this@DashboardFragment)
        }
    }

    internal fun showM3uUpdateDialog(url: String, app: ColdPlayerApp) {
        // Callers may reach this after a suspension, and requireContext would throw on a detached
        // fragment.
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.playlist_update_due_title))
            .setMessage(getString(R.string.playlist_update_due_message))
            .setPositiveButton(getString(R.string.playlist_update_due_yes)) { _, _ ->
                triggerM3uUpdate(url, app)
            }
            .setNegativeButton(getString(R.string.playlist_update_due_no), null)
            .show()
    }

    /**
     * Starts two independent jobs. The progress report is bound to the view lifecycle and stops
     * with it. The import runs in appScope and survives the screen. Its failures are logged only.
     */
    private fun triggerM3uUpdate(url: String, app: ColdPlayerApp) {
        Toast.makeText(requireContext(), getString(R.string.playlist_updating), Toast.LENGTH_SHORT).show()
        // Replaces any manual-refresh collector, so this fragment reports progress for only one
        // operation.
        progressJob?.cancel()
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            collectM3uUpdateProgress(app, this@DashboardFragment)
        }
        // Uygulama scope'unda çalışır; ekran kapansa da sürer
        app.appScope.launch {
            // The catch sits inside the appScope job, so failures end up in the log instead of
            // propagating to appScope.
            try {
                importM3uPlaylist(app, url)
            } catch (e: Exception) {
                Timber.e(e, "M3U fetch hatasi")
            }
        }
    }

    /** Import animasyonunu başlatır: overlay'i göster, navigasyonu kilitle, 2dk stuck-check başlat */
    private fun startLoadingUi() {
        loadingOverlay.startAnimation()
        setNavigationEnabled(false)
        // Seeding the timestamp here lets the stuck check fire even if no progress event ever
        // arrives.
        lastProgressMs = System.currentTimeMillis()
        scheduleStuckCheck()
    }

    /** Import animasyonunu durdur: overlay'i gizle, navigasyonu aç, stuck-check'i iptal et */
    internal fun stopLoadingUi() {
        loadingOverlay.stopAndHide()
        setNavigationEnabled(true)
        // Only the pending check is removed; lastProgressMs keeps its value until the next
        // startLoadingUi.
        stuckHandler.removeCallbacks(stuckRunnable)
    }

    /** Progress callback'ten çağrılır — "son aktivite" zamanını günceller */
    internal fun onProgressReceived() {
        lastProgressMs = System.currentTimeMillis()
        // Each event pushes the check a full STUCK_TIMEOUT_MS past the latest progress; for
        // example, events at 0 s and 90 s move the first check from 120 s to 210 s.
        scheduleStuckCheck()
    }

    private fun scheduleStuckCheck() {
        // Removing first keeps at most one check pending; postDelayed alone would stack one per
        // progress event.
        stuckHandler.removeCallbacks(stuckRunnable)
        stuckHandler.postDelayed(stuckRunnable, STUCK_TIMEOUT_MS)
    }

    private fun setNavigationEnabled(enabled: Boolean) {
        // Does nothing without a view; the refresh, language, VOD mode, library and power buttons
        // are never disabled here.
        val r = view ?: return
        // Each lookup is null-safe, so an id missing from the layout is skipped.
        r.findViewById<View>(R.id.tile_live_tv)?.isEnabled = enabled
        r.findViewById<View>(R.id.tile_movies)?.isEnabled = enabled
        r.findViewById<View>(R.id.tile_series)?.isEnabled = enabled
        r.findViewById<View>(R.id.btn_playlist)?.isEnabled = enabled
        r.findViewById<View>(R.id.btn_settings)?.isEnabled = enabled
        r.findViewById<View>(R.id.btn_info)?.isEnabled = enabled
    }

    private fun showCancelImportDialog() {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.playlist_import_stuck_title))
            .setMessage(getString(R.string.playlist_import_stuck_message))
            .setPositiveButton(getString(R.string.playlist_import_stuck_cancel)) { _, _ ->
                cancelRunningImport()
            }
            .setNegativeButton(getString(R.string.playlist_import_stuck_wait), null)
            .show()
    }

    private fun cancelRunningImport() {
        importJob?.cancel()
        val app = requireActivity().application as ColdPlayerApp
        // The coroutine is cancelled first, then the repository is asked to stop its own import
        // work, then the UI is reset.
        app.playlistRepository.cancelImport()
        stopLoadingUi()
        Toast.makeText(requireContext(), getString(R.string.playlist_import_cancelled), Toast.LENGTH_SHORT).show()
    }

    // ---------------------------------------------------------------- placeholders

    private fun openPlaceholder(section: PlaceholderActivity.Section) {
        // The section travels as its enum name under the extra_section key.
        startActivity(
            Intent(requireContext(), PlaceholderActivity::class.java)
                .putExtra("extra_section", section.name)
        )
    }

    // ---------------------------------------------------------------- language

    private fun showLanguageDialog() {
        val ctx = requireContext()
        // SUPPORTED's entry order sets the dialog order, and which indexes back into this same
        // list.
        val locales = LocaleHelper.SUPPORTED.entries.toList()
        val current = LocaleHelper.load(ctx)
        val names = locales.map { entry ->
            val mark = if (entry.key == current) "✓  " else "     "
            mark + entry.value
        }
        showColdPlayerDialog(
            ctx,
            ctx.getString(R.string.nav_language_dialog_title),
            names
        ) { which ->
            val selected = locales[which].key
            // Picking the current language does nothing; any other choice is saved and the
            // activity recreated to apply it.
            if (selected != current) {
                LocaleHelper.save(ctx, selected)
                requireActivity().recreate()
            }
        }
    }

    private fun showFirstTimeLanguageDialog() {
        val ctx = requireContext()
        val locales = LocaleHelper.SUPPORTED.entries.toList()
        val names = locales.map { it.value }
        // cancelable = false forces a choice, since this dialog only appears while no locale has
        // been explicitly set.
        showColdPlayerDialog(
            ctx,
            ctx.getString(R.string.nav_language_dialog_title),
            names,
            cancelable = false
        ) { which ->
            val selected = locales[which].key
            // Unlike showLanguageDialog, this saves and recreates even when the pick matches the
            // current locale.
            LocaleHelper.save(ctx, selected)
            requireActivity().recreate()
        }
    }

    // ---------------------------------------------------------------- VOD view mode

    private fun showVodViewModeDialog() {
        val ctx = requireContext()
        val current = SettingsPrefs.getVodViewMode(ctx)
        val modes = SettingsPrefs.VodViewMode.entries.toList()
        // Both when expressions are exhaustive over the enum, so a new mode will not compile until
        // it has a label and a preview drawable.
        val options = modes.map { mode ->
            val label = when (mode) {
                SettingsPrefs.VodViewMode.GRID -> ctx.getString(R.string.settings_vod_view_mode_grid)
                SettingsPrefs.VodViewMode.HORIZONTAL -> ctx.getString(R.string.settings_vod_view_mode_horizontal)
            }
            val mark = if (mode == current) "✓  " else "     "
            val image = when (mode) {
                SettingsPrefs.VodViewMode.GRID -> R.drawable.preview_vod_grid
                SettingsPrefs.VodViewMode.HORIZONTAL -> R.drawable.preview_vod_horizontal
            }
            IconDialogOption(image, mark + label)
        }
        showColdPlayerDialogWithIcons(
            ctx,
            ctx.getString(R.string.settings_vod_view_mode_title),
            options
        ) { which ->
            val selected = modes[which]
            // The new mode takes effect only after a restart, as the toast says; nothing is
            // recreated here.
            if (selected != current) {
                SettingsPrefs.setVodViewMode(ctx, selected)
                Toast.makeText(ctx, R.string.vod_view_mode_restart_hint, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---------------------------------------------------------------- license banner

    /**
     * Lisans durumunu gösteren banner'ı XML view'ı üzerinde set eder.
     * BannerKind NONE veya FOREVER değilse ve kullanıcı kapatmadıysa banner görünür + URL QR + aktivasyon butonu.
     * Aksi halde banner gizli.
     *
     * [lastRenderedBannerKind] — kullanıcının X'e basıp kapattığı banner
     * tekrar görünmesin diye, kategori değişirse dismissed flag sıfırlanır.
     */
    private var licenseBannerDismissed = false
    /**
     * Starts at NONE, so the first render of any other kind resets the dismissed flag, which is
     * already false.
     */
    private var lastRenderedBannerKind: LicenseInfoFormatter.BannerKind =
        LicenseInfoFormatter.BannerKind.NONE
    /**
     * URL of the QR currently in the ImageView; null makes the first visible render generate one.
     */
    private var lastRenderedQrUrl: String? = null
    /**
     * Called once from onViewCreated, again on every license state emission and on resume
     * ([onResumeRefresh]).
     */
    internal fun renderLicenseBanner(root: View) {
        val app = requireActivity().application as ColdPlayerApp
        // The summary is built before the banner lookup, so it is computed even when the layout
        // has no banner.
        val summary = LicenseInfoFormatter.loadSummary(
            requireContext(),
            app.licenseManager,
            deviceIdFallback = { app.deviceIdRepository.getOrCreate() }
        )
        
        // A layout without the banner root ends the render here.
        val banner = root.findViewById<View>(R.id.license_banner_root) ?: return
        val tvTitle = root.findViewById<TextView>(R.id.tv_banner_title)
        val tvSubtitle = root.findViewById<TextView>(R.id.tv_banner_subtitle)
        val tvAction = root.findViewById<TextView>(R.id.tv_banner_action)
        val ivQr = root.findViewById<ImageView>(R.id.iv_banner_qr)
        val btnClose = root.findViewById<ImageButton>(R.id.btn_banner_close)

        // Kategori değiştiyse dismissed flag'ini sıfırla
        if (summary.bannerKind != lastRenderedBannerKind) {
            licenseBannerDismissed = false
        }
        lastRenderedBannerKind = summary.bannerKind

        // For example, a dismissed banner stays hidden through resumes and state emissions until
        // bannerKind changes, which clears the flag above.
        val shouldShow = summary.bannerKind != LicenseInfoFormatter.BannerKind.NONE
            && summary.bannerKind != LicenseInfoFormatter.BannerKind.FOREVER
            && !licenseBannerDismissed

        if (shouldShow) {
            AppLog.d("DashboardFragment", "renderLicenseBanner: kind=${summary.bannerKind}, days=${summary.daysRemaining}, expires=${summary.expiresAtFormatted}")
            banner.visibility = View.VISIBLE
            tvTitle.text = LicenseInfoFormatter.titleForKind(requireContext(), summary.bannerKind)
            tvSubtitle.text = LicenseInfoFormatter.subtitleForSummary(requireContext(), summary)
            // Aktivasyon URL'i: butonla tarayıcıda açılır, QR ile telefondan taranır
            val activationUrl = LicenseActivationLinks
                .activationUrl(summary.deviceId)

            // Buton etiketini lokalize et
            tvAction.text = getString(R.string.license_banner_action_activate)

            // Tarayıcı bulunamazsa toast göster
            tvAction.setOnClickListener {
                try {
                    // An ACTION_VIEW with no app to handle it throws ActivityNotFoundException,
                    // which the catch below turns into a toast.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(activationUrl))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        requireContext(),
                        R.string.license_banner_action_activate,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }

            // QR sadece URL değiştiyse yeniden üret
            if (lastRenderedQrUrl != activationUrl) {
                lastRenderedQrUrl = activationUrl
                // 96dp'yi px'e çevir
                val qrSizePx = (96f * resources.displayMetrics.density).toInt()
                // For example, at density 2.0 the 96 dp target is 192 px; toInt truncates, so
                // density 1.33 gives 127 rather than 128.
                ivQr.setImageBitmap(QrCodeGenerator.generate(activationUrl, qrSizePx))
            }

            // X kapat butonu
            btnClose.visibility = View.VISIBLE
            // Closing only hides the view and sets the flag; later renders keep it hidden while
            // the kind stays the same.
            btnClose.setOnClickListener {
                banner.visibility = View.GONE
                licenseBannerDismissed = true
            }
        } else {
            banner.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Used both as the timer delay and as the elapsed-time threshold in stuckRunnable.
         */
        private const val STUCK_TIMEOUT_MS = 120_000L
        private const val KEY_LAST_FOCUS = "last_focus_id"
    }

    /** Son progress event'inin alındığı zaman (System.currentTimeMillis) */
    private var lastProgressMs = 0L

    /**
     * A main-looper handler lets the runnable show a dialog; it is not tied to the view lifecycle,
     * hence the removals in stopLoadingUi and onDestroyView.
     */
    private val stuckHandler = Handler(Looper.getMainLooper())
    private val stuckRunnable = Runnable {
        // Guards requireActivity, which would throw once the fragment is detached.
        if (!isAdded) return@Runnable
        val app = requireActivity().application as ColdPlayerApp
        // Repo hâlâ importing=true ve son aktiviteden 2dk+ geçtiyse sıkışmış say
        if (app.playlistRepository.isImporting &&
            System.currentTimeMillis() - lastProgressMs >= STUCK_TIMEOUT_MS
        ) {
            // If the repository is no longer importing, the timer lapses silently and is not
            // re-armed.
            showCancelImportDialog()
        }
    }


}
