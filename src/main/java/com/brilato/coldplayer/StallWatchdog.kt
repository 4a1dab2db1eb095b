package com.brilato.coldplayer

import android.util.Log

/**
 * Stall-Watchdog: meldet einen haengenden Stream an den RecoveryManager.
 */
internal fun ColdPlayerApp.runStallWatchdog() {
    Log.d("ColdPlayer/Player", "Stall-Watchdog: Stream haengt seit 15000ms – starte Recovery")
    // Uses the same recovery entry point as the buffer-stall check.
    recoveryManager.onStreamStalled()
}
