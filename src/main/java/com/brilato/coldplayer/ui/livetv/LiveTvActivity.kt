package com.brilato.coldplayer.ui.livetv

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

/**
 * Canlı TV ekranını barındıran activity.
 */
class LiveTvActivity : LocaleAwareActivity() {

    companion object {
        /** Dashboard'dan Live TV açılırken true geçilir; mevcut player serbest bırakılır. */
        const val EXTRA_FORCE_FRESH_PLAYER = "force_fresh_player"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dashboard'dan geliyorsak, layout kurulmadan önce
        // Application'daki live player'ı serbest bırak.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_FORCE_FRESH_PLAYER, false)) {
            Log.d("ColdPlayer/LiveTv", "Dashboard entry: releaseLivePlayer for fresh player")
            (application as ColdPlayerApp).releaseLivePlayer()
        }

        setContentView(R.layout.activity_live_tv)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_live_tv, LiveTvFragment())
                .commit()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val fragment = supportFragmentManager
                .findFragmentById(R.id.container_live_tv) as? LiveTvFragment

            fragment?.let { frag ->
                val isOkKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        event.keyCode == KeyEvent.KEYCODE_ENTER
                // A held OK key shows up as repeated ACTION_DOWN events, so the first repeat
                // (count of one) counts as a long press; if the fragment declines it, the key falls
                // through to normal D-pad handling.
                if (isOkKey && event.repeatCount == 1 && frag.handleLongOk()) {
                    return true
                }
                // MENU triggers the same action as a long OK press.
                if (event.keyCode == KeyEvent.KEYCODE_MENU && frag.handleLongOk()) {
                    return true
                }
                if (frag.handleDpadKey(event.keyCode, event.repeatCount > 0)) {
                    return true
                }
            }
        }
        // Key-up events and keys the fragment does not consume get default dispatch.
        return super.dispatchKeyEvent(event)
    }
}
