/*
 * Runs a playlist management screen: the user enters a playlist URL or a host, username and
 * password, imports it through PlaylistRepository, and picks or deletes saved playlists from a
 * list. Each import, switch or server sync disables the import button, starts the loading overlay
 * and launches a coroutine that feeds repo.importProgress into a collector object that receives
 * this fragment. Those collectors, and handleResult, reach back into the internal members
 * (btnImport, loadingOverlay, loadPlaylists, clearInputFields, showErrorDialog). All coroutines
 * run in viewLifecycleOwner's scope. When the active playlist URL changes, the EPG display-name
 * index is cleared.
 */
package com.brilato.coldplayer.ui.playlist

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.ui.common.PlaylistEntryLinks
import com.brilato.coldplayer.ui.common.PlaylistLoadingView
import com.brilato.coldplayer.ui.common.QrCodeGenerator
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * Playlist management fragment.
 * URL and Xtream Codes login modes, cached playlist management.
 */
class PlaylistSettingsFragment : Fragment() {

    /**
     * Resolved on first use from the application object, so it must not be read before the
     * fragment is attached to an activity.
     */
    internal val repo: PlaylistRepository by lazy {
        (requireActivity().application as ColdPlayerApp).playlistRepository
    }

    private lateinit var toggleGroup: MaterialButtonToggleGroup
    private lateinit var sectionUrl: LinearLayout
    private lateinit var sectionXtream: LinearLayout
    private lateinit var etUrl: EditText
    private lateinit var etXtreamHost: EditText
    private lateinit var etXtreamUsername: EditText
    private lateinit var etXtreamPassword: EditText
    internal lateinit var btnImport: Button
    private lateinit var btnWebEntry: Button
    private lateinit var btnBack: View
    private lateinit var btnUrlHelp: ImageView
    internal lateinit var loadingOverlay: PlaylistLoadingView

    private lateinit var etPlaylistName: EditText

    private lateinit var rvPlaylists: RecyclerView
    private lateinit var playlistsAdapter: PlaylistAdapter

    /**
     * Polling loop started in onViewCreated and cancelled in onDestroyView.
     */
    private var syncJob: Job? = null
    // Progress collector of the last URL or Xtream import; the next import cancels it.
    private var importProgressJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_playlist_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toggleGroup   = view.findViewById(R.id.toggle_input_mode)
        sectionUrl    = view.findViewById(R.id.section_url)
        sectionXtream = view.findViewById(R.id.section_xtream)
        etUrl             = view.findViewById(R.id.et_playlist_url)
        etXtreamHost      = view.findViewById(R.id.et_xtream_host)
        etXtreamUsername  = view.findViewById(R.id.et_xtream_username)
        etXtreamPassword  = view.findViewById(R.id.et_xtream_password)
        btnImport     = view.findViewById(R.id.btn_import)
        btnWebEntry   = view.findViewById(R.id.btn_web_entry)
        btnBack       = view.findViewById(R.id.btn_back_playlist)
        btnUrlHelp    = view.findViewById(R.id.btn_url_help)
        loadingOverlay = view.findViewById(R.id.loading_overlay)
        etPlaylistName = view.findViewById(R.id.et_playlist_name)
        rvPlaylists = view.findViewById(R.id.rv_playlists)

        // Runs before the toggle listener is attached, so the first tab selection does not go
        // through that listener.
        switchToUrlMode()

        toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            when (checkedId) {
                R.id.btn_tab_url   -> switchToUrlMode()
                R.id.btn_tab_xtream -> switchToXtreamMode()
            }
        }

        btnImport.setOnClickListener { startImport() }
        btnWebEntry.setOnClickListener { showWebHintDialog() }
        btnBack.setOnClickListener { requireActivity().finish() }

        btnUrlHelp.setOnClickListener { showUrlHelpDialog() }

        // ── Saved playlists ───────────────────────────────────────────────
        rvPlaylists.layoutManager = LinearLayoutManager(context)
        // Both callbacks passed to the adapter open the same options dialog.
        playlistsAdapter = PlaylistAdapter(
            { playlist ->
                showPlaylistOptions(playlist)
            },
            { playlist ->
                showPlaylistOptions(playlist)
            },
        )
        rvPlaylists.adapter = playlistsAdapter
        loadPlaylists()

        // Initial sync on open when device credentials are present
        viewLifecycleOwner.lifecycleScope.launch {
            val deviceId    = LicenseSecurePrefs.getDeviceId(requireContext())
            val deviceToken = LicenseSecurePrefs.getDeviceToken(requireContext())
            // Both the device id and the token must be non-blank, otherwise no sync is attempted
            // on open.
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) syncWithProgress()
        }

        // Poll every 60s for 10 minutes — catches changes within 1 minute
        syncJob = viewLifecycleOwner.lifecycleScope.launch {
            var pollCount = 0
            // The first poll waits a full minute because the block above already synced on open.
            delay(60_000)
            while (true) {
                val deviceId    = LicenseSecurePrefs.getDeviceId(requireContext())
                val deviceToken = LicenseSecurePrefs.getDeviceToken(requireContext())
                if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                    syncWithProgress()
                }
                pollCount++
                if (pollCount >= 10) break // stop after 10 minutes
                delay(60_000)
            }
        }
    }

    /**
     * Sync playlists with loading progress overlay.
     * Starts a collector for import progress, then calls syncPlaylistsFromServer().
     */
    private suspend fun syncWithProgress() {
        // The overlay and the disabled button are undone below only when no import is running.
        loadingOverlay.startAnimation()
        btnImport.isEnabled = false

        val progressJob = viewLifecycleOwner.lifecycleScope.launch {
            repo.importProgress.collect(SyncProgressCollector(this@PlaylistSettingsFragment))
        }

        val result = repo.syncPlaylistsFromServer()

        // If a user import started while the sync ran, the overlay and button stay as they are and
        // that import's own handling resets them.
        if (!repo.isImporting) {
            loadingOverlay.stopAndHide()
            btnImport.isEnabled = true
        }
        // The collector stops only after the sync returns, so it sees every progress value emitted
        // during the sync.
        progressJob.cancel()
        loadPlaylists()
    }

    override fun onDestroyView() {
        // Nulling the reference matters because a new onViewCreated stores a fresh loop here.
        syncJob?.cancel()
        syncJob = null
        super.onDestroyView()
    }

    internal fun loadPlaylists() {
        // Uses viewLifecycleOwner, which throws when there is no view, so this may only be called
        // while the view exists. The active URL is passed with the list so the adapter can relate
        // entries to it.
        viewLifecycleOwner.lifecycleScope.launch {
            val list = repo.getAllPlaylistMetas()
            val activeUrl = repo.getPlaylistUrl()
            playlistsAdapter.submitList(list, activeUrl)
        }
    }

    private fun switchToPlaylist(playlist: PlaylistMeta) {
        // Choosing the playlist that is already active does nothing: no overlay and no index
        // reset.
        if (playlist.url == repo.getPlaylistUrl()) return

        val app = requireActivity().application as ColdPlayerApp
        // Cleared up front because a different playlist is about to become active.
        app.epgRepository.clearDisplayNameIndex()

        btnImport.isEnabled = false
        loadingOverlay.startAnimation()

        val progressJob = viewLifecycleOwner.lifecycleScope.launch {
            repo.importProgress.collect(ImportProgressCollector(this@PlaylistSettingsFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // getPlaylistUrl() still returns the old URL here, since the switch itself starts
            // inside runSwitchToPlaylist. The collector's job goes along with both URLs.
            runSwitchToPlaylist(repo.getPlaylistUrl(), playlist.url, playlist, app, progressJob)
        }
    }

    private fun showPlaylistOptions(playlist: PlaylistMeta) {
        // A playlist with no name falls back to a generic title string.
        val title = playlist.name ?: getString(R.string.delete_playlist_title)
        val options = listOf(
            getString(R.string.playlist_activate),
            getString(R.string.btn_delete_playlist),
        )
        showColdPlayerDialog(
            requireContext(),
            title,
            options,
        ) { which ->
            when (which) {
                // The indices follow the order of the options list: 0 activates and 1 deletes.
                0 -> switchToPlaylist(playlist)
                1 -> confirmDeletePlaylistByUrl(playlist.url)
            }
        }
    }

    private fun confirmDeletePlaylistByUrl(url: String) {
        // Not cancelable, so only the two buttons close the confirmation.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_playlist_confirm_title)
            .setMessage(R.string.delete_playlist_confirm_message)
            .setPositiveButton(R.string.btn_delete_playlist) { _, _ ->
                deletePlaylistByUrl(url)
            }
            .setNegativeButton(R.string.fav_cancel, null)
            .setCancelable(false)
            .show()
    }

    private fun deletePlaylistByUrl(url: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            repo.deletePlaylistFromServer(url)
            // loadPlaylists launches its own coroutine, so the list refresh runs alongside the
            // check below rather than before it.
            loadPlaylists()

            // If no playlist is active anymore, switch to URL tab
            if (repo.getPlaylistUrl() == null) {
                switchToUrlMode()
            }
            Toast.makeText(
                requireContext(),
                getString(R.string.delete_playlist_done),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun switchToUrlMode() {
        toggleGroup.check(R.id.btn_tab_url)
        sectionUrl.visibility   = View.VISIBLE
        sectionXtream.visibility = View.GONE
        // post delays the focus request until after the visibility change has been handled, and
        // view?. skips it when there is no view.
        view?.post { etPlaylistName.requestFocus() }
    }

    private fun switchToXtreamMode() {
        toggleGroup.check(R.id.btn_tab_xtream)
        sectionUrl.visibility    = View.GONE
        sectionXtream.visibility = View.VISIBLE
        view?.post { etXtreamHost.requestFocus() }
    }

    internal fun clearInputFields() {
        // Called after a successful import; both modes' fields and the name are cleared together.
        etUrl.text.clear()
        etXtreamHost.text.clear()
        etXtreamUsername.text.clear()
        etXtreamPassword.text.clear()
        etPlaylistName.text.clear()
    }


    private fun buildXtreamUrls(
        host: String,
        username: String,
        password: String,
    ): List<String> {
        // All trailing slashes are removed so the paths append with a single slash. The username
        // and password are form-encoded, so a space becomes "+" and "&" becomes "%26", which keeps
        // them from breaking the query string.
        val h = host.trimEnd('/')
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")
        // Order matters: importFromXtreamLogin tries these URLs first to last and stops at the
        // first usable result.
        return listOf(
            "$h/get.php?username=$u&password=$p&type=m3u_plus&output=ts",
            "$h/player_api.php?username=$u&password=$p",
        )
    }

    private fun startImport() {
        // Any checked id other than the URL tab, including none, takes the login path.
        when (toggleGroup.checkedButtonId) {
            R.id.btn_tab_url -> {
                val url = etUrl.text.toString().trim()
                if (url.isEmpty()) {
                    showErrorDialog(getString(R.string.status_no_url))
                    return
                }
                importFromUrl(url)
            }
            else -> {
                val host     = etXtreamHost.text.toString().trim()
                val username = etXtreamUsername.text.toString().trim()
                val password = etXtreamPassword.text.toString().trim()
                // All three login fields are required, and a missing one shows the same message as
                // an empty URL.
                if (host.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    showErrorDialog(getString(R.string.status_no_url))
                    return
                }
                importFromXtreamLogin(host, username, password)
            }
        }
    }

    private fun importFromUrl(url: String) {
        // Captured before the import starts so the comparison below uses the playlist that was
        // active beforehand.
        val oldUrl = repo.getPlaylistUrl()

        btnImport.isEnabled = false
        loadingOverlay.startAnimation()

        // Replaces the collector of any earlier import so two collectors do not react to the same
        // progress values.
        importProgressJob?.cancel()
        importProgressJob = viewLifecycleOwner.lifecycleScope.launch {
            repo.importProgress.collect(ImportFromUrlProgressCollector(this@PlaylistSettingsFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A null name from getPlaylistName means no custom name was entered.
            val result = repo.importPlaylist(url, true, getPlaylistName(), true)

            // Active playlist changed: reset the EPG display-name index
            if ((result is PlaylistRepository.ImportResult.Success ||
                    result is PlaylistRepository.ImportResult.OfflineFallback) &&
                oldUrl != null && oldUrl != url
            ) {
                withContext(Dispatchers.IO) {
                    (requireActivity().application as ColdPlayerApp).epgRepository.clearDisplayNameIndex()
                }
            }

            // Import rejected because another import is running:
            // reset the UI and show the error.
            if (result is PlaylistRepository.ImportResult.Error &&
                result.message == getString(R.string.playlist_import_active)
            ) {
                loadingOverlay.stopAndHide()
                btnImport.isEnabled = true
                showErrorDialog(result.message)
            }
        }
    }

    /**
     * A blank entry becomes null, so "   " yields null, not an empty name.
     */
    private fun getPlaylistName(): String? = etPlaylistName.text.toString().trim().ifEmpty { null }

    private fun importFromXtreamLogin(host: String, username: String, password: String) {
        val urls = buildXtreamUrls(host, username, password)
        val customName = getPlaylistName()
        val oldUrl = repo.getPlaylistUrl()

        btnImport.isEnabled = false
        loadingOverlay.startAnimation()

        // Store the Xtream credentials in the repository
        repo.setXtreamLogin(host, username, password)

        viewLifecycleOwner.lifecycleScope.launch {
            var lastError: String? = null
            var success = false

            // Example: if the first URL returns Error "a" and the second returns Success, the loop
            // ends with success true and handleResult runs once. If both fail, lastError holds the
            // second URL's message.
            for (url in urls) {
                val result = repo.importPlaylist(url, true, customName, true)
                when (result) {
                    is PlaylistRepository.ImportResult.Success -> {
                        success = true
                        handleResult(result)
                        break
                    }
                    is PlaylistRepository.ImportResult.OfflineFallback -> {
                        // An offline fallback also counts as success and ends the loop, so the
                        // second URL is not tried.
                        success = true
                        handleResult(result)
                        break
                    }
                    is PlaylistRepository.ImportResult.Error -> {
                        lastError = result.message
                    }
                }
            }

            // Active playlist changed: reset the EPG display-name index
            if (success && oldUrl != null && oldUrl !in urls) {
                withContext(Dispatchers.IO) {
                    (requireActivity().application as ColdPlayerApp).epgRepository.clearDisplayNameIndex()
                }
            }

            if (!success) {
                loadingOverlay.stopAndHide()
                btnImport.isEnabled = true

                showErrorDialog(
                    getString(R.string.status_import_error, lastError ?: "Unknown error")
                )
            }
        }

        // Progress is tracked via importProgress
        importProgressJob?.cancel()
        importProgressJob = viewLifecycleOwner.lifecycleScope.launch {
            repo.importProgress.collect(ImportProgressCollector(this@PlaylistSettingsFragment))
        }
    }


    /**
     * Called from a suspend context, though no step here suspends. Only Success clears the input
     * fields, and its dialog closes the activity. OfflineFallback keeps the entered values and
     * reports the cached count and reason.
     */
    internal suspend fun handleResult(result: PlaylistRepository.ImportResult) {
        when (result) {
            is PlaylistRepository.ImportResult.Success -> {
                clearInputFields()
                loadPlaylists()
                showSuccessDialog(
                    getString(R.string.status_import_success, result.channelCount)
                )
            }

            is PlaylistRepository.ImportResult.OfflineFallback -> {
                loadPlaylists()
                showErrorDialog(
                    getString(
                        R.string.status_offline_fallback,
                        result.cachedCount,
                        result.reason,
                    )
                )
            }

            is PlaylistRepository.ImportResult.Error -> {
                showErrorDialog(
                    getString(R.string.status_import_error, result.message)
                )
            }
        }
    }

    private fun showSuccessDialog(message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_success)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_btn_ok) { _, _ ->
                requireActivity().finish()
            }
            .setCancelable(false)
            .show()
    }

    internal fun showErrorDialog(message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_error)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_btn_ok, null)
            .setCancelable(true)
            .show()
    }

    private fun showUrlHelpDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.playlist_url_label)
            .setMessage(R.string.section_url_desc)
            .setPositiveButton(R.string.dialog_btn_ok, null)
            .setCancelable(true)
            .show()
    }

    private fun showWebHintDialog() {
        // A plain Dialog with a custom layout, so size and position can be set by hand below.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_playlist_web_hint)
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        val app      = requireActivity().application as ColdPlayerApp
        // Falls back to the locally created device id when the license manager has none.
        val deviceId = app.licenseManager.getDeviceId() ?: app.deviceIdRepository.getOrCreate()
        val density  = resources.displayMetrics.density
        val screenH  = resources.displayMetrics.heightPixels / density  // dp
        // Scale QR to 28% of screen height, capped at 200dp
        val qrDp     = minOf(200f, screenH * 0.28f)
        val qrPx     = (qrDp * density).toInt()

        val ivQr = dialog.findViewById<ImageView>(R.id.iv_web_hint_qr)
        ivQr.layoutParams.width  = qrPx
        ivQr.layoutParams.height = qrPx
        // The QR bitmap is generated at the same pixel size as the view, so it is not rescaled.
        ivQr.setImageBitmap(QrCodeGenerator.generate(PlaylistEntryLinks.uploadUrl(deviceId), qrPx))

        dialog.findViewById<TextView>(R.id.tv_web_hint_device_id).text =
            getString(R.string.no_playlist_device_id, deviceId)

        // Uniform auto-size so message shrinks to fit available height
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            dialog.findViewById(R.id.tv_web_hint_message),
            10, 14, 1, TypedValue.COMPLEX_UNIT_SP
        )

        val btnClose = dialog.findViewById<Button>(R.id.btn_web_hint_close)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()

        // Align to the left edge, vertically centred, offset by 48dp
        dialog.window?.let { w ->
            w.setGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
            val offsetPx = (48 * resources.displayMetrics.density).toInt()
            val lp = w.attributes
            lp.x = offsetPx
            w.attributes = lp
        }

        // Puts initial focus on Close so key navigation can dismiss the dialog straight away.
        btnClose.requestFocus()
    }

    // ── Long-OK handler ───────────────────────────────────────────────────────
    // Shows options for the focused playlist tile; returns false when no tile
    // has focus.
    fun handleLongOk(): Boolean {
        // The focused view may be a child inside a tile; findContainingItemView walks up to the
        // tile's root item view.
        val focusedView = rvPlaylists.findFocus() ?: return false
        val itemView = rvPlaylists.findContainingItemView(focusedView) ?: return false
        val position = rvPlaylists.getChildAdapterPosition(itemView)
        // NO_POSITION occurs for an item view that no longer maps to an adapter position, such as
        // one being removed.
        if (position == RecyclerView.NO_POSITION) return false
        val playlist = playlistsAdapter.getPlaylistAt(position) ?: return false
        showPlaylistOptions(playlist)
        return true
    }
}
