package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.domain.message.MessageSync

/**
 * Runs a license-status refresh (no minimum age), shows the activation
 * dialog (if blocked) or the trial notice (if on trial) when needed, and
 * shows the next pending message on entry to the dashboard.
 */
internal suspend fun onViewCreatedRefresh(app: ColdPlayerApp, fragment: DashboardFragment) {
    // A minimum age of 0 ms requests a check however recent the last one was.
    val statusResult = app.licenseManager.refreshStatusIfDue(0L)
    if (statusResult != null) {
        MessageSync.fetchAndQueueFromPrefs(fragment.requireContext())
    }
    // This is read after the refresh so the dialogs reflect the updated status.
    val permission = app.licenseManager.currentPermission
    if (permission is PlaybackPermission.Blocked) {
        // Blocked and trial are exclusive. An Allowed status other than TRIAL shows neither
        // dialog.
        app.licenseManager.showActivationDialogIfNeeded(fragment.requireActivity())
    } else if (permission is PlaybackPermission.Allowed
        && permission.status == LicenseStatus.TRIAL
    ) {
        app.licenseManager.showTrialNoticeDialogIfNeeded(fragment.requireActivity())
    }
    // Show first message on dashboard entry
    MessageSync.showNext(fragment.requireActivity())
}
