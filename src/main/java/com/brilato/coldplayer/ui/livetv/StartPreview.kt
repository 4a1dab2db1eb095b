/*
 * Asks the app's license manager to refresh and, if needed, show an activation dialog over the
 * fragment's activity.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp

private suspend fun startPreview(
    app: ColdPlayerApp,
    fragment: LiveTvFragment,
) {
    app.licenseManager.refreshAndShowActivationDialogIfNeeded(fragment.requireActivity())
}
