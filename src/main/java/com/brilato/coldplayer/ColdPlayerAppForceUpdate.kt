package com.brilato.coldplayer

import androidx.fragment.app.FragmentActivity
import com.brilato.coldplayer.data.update.UpdateInfo
import com.brilato.coldplayer.ui.update.ForceUpdateDialogFragment

/**
 * Bekleyen zorunlu güncelleme diyalogunu şu anki activity'ye göster.
 * Activity bir FragmentActivity değilse veya kapanıyorsa hiçbir şey yapılmaz.
 */
internal fun ColdPlayerApp.showForceUpdateDialog(info: UpdateInfo) {
    val act = currentActivity as? FragmentActivity ?: return
    if (act.isFinishing) return
    // Cleared only after both checks pass, so the update stays pending when no usable activity is
    // showing.
    pendingForceUpdate = null
    ForceUpdateDialogFragment.newInstance(info)
        .show(act.supportFragmentManager, "force_update_dialog")
}
