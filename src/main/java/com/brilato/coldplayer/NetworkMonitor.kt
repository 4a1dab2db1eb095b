package com.brilato.coldplayer

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

object NetworkMonitor {

    /**
     * After playback was refused: checks the licence again and, if it stays blocked, shows the
     * activation dialog on the activity in front ([activity] may be closing by then).
     */
    fun showLicenseBlocked(app: ColdPlayerApp, activity: FragmentActivity) {
        app.appScope.launch {
            app.licenseManager.refreshStatus()
            val front = app.currentActivity as? FragmentActivity ?: activity
            app.licenseManager.showActivationDialogIfNeeded(front)
        }
    }
}
