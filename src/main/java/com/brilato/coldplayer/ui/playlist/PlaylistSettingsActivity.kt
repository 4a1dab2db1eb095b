/*
 * Hosts PlaylistSettingsFragment in container_playlist. A held OK key or a Menu key press is
 * offered to the fragment's handleLongOk, and all other keys pass through unchanged.
 */
package com.brilato.coldplayer.ui.playlist

import android.os.Bundle
import android.view.KeyEvent
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

class PlaylistSettingsActivity : LocaleAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_settings)
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_playlist, PlaylistSettingsFragment())
                .commit()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        if (event.action == KeyEvent.ACTION_DOWN) {
            // A repeatCount of 1 or more means OK is being held, so the first press still acts as
            // a normal click. If the fragment declines the event, it falls through to super.
            if (isOk && event.repeatCount >= 1) {
                if (handleLongOk()) return true
            }
            // KEYCODE_MENU check
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                if (handleLongOk()) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleLongOk(): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.container_playlist) as? PlaylistSettingsFragment
        // Returns false when no such fragment is in the container, so the key is handled normally.
        return fragment?.handleLongOk() ?: false
    }
}
