package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp

/** Aktualisiert die Lizenz und zeigt bei Bedarf den Aktivierungsdialog. */
internal suspend fun VodPlayerActivity.initPlayer(app: ColdPlayerApp) {
    // Only the license refresh and dialog run here. No player state changes.
    app.licenseManager.refreshAndShowActivationDialogIfNeeded(this)
}
