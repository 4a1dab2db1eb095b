package com.brilato.coldplayer.ui.dashboard

import android.view.View

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.domain.message.MessageSync

/**
 * Refreshes the license status if the last check is older than 30 minutes.
 * When a check ran, queues and shows pending messages; the license banner
 * is re-rendered in either case.
 */
internal suspend fun onResumeRefresh(app: ColdPlayerApp, fragment: DashboardFragment, currentView: View) {
    // 30 * 60 * 1000L = 1,800,000 ms (30 minutes). A null result means no check ran.
    val statusResult = app.licenseManager.refreshStatusIfDue(30 * 60 * 1000L)
    if (statusResult == null) {
        // The banner is still re-rendered when no check ran, so this early return must keep the
        // call.
        fragment.renderLicenseBanner(currentView)
        return
    }
    MessageSync.fetchAndQueueFromPrefs(fragment.requireContext())
    MessageSync.showNext(fragment.requireActivity())
    fragment.renderLicenseBanner(currentView)
}
