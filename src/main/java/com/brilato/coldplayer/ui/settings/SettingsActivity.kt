package com.brilato.coldplayer.ui.settings

import android.os.Bundle
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

/** Hosts [SettingsFragment]. */
class SettingsActivity : LocaleAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_settings, SettingsFragment())
                .commit()
        }
    }
}
