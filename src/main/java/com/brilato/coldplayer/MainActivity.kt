package com.brilato.coldplayer

import android.os.Bundle
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.dashboard.DashboardFragment

/**
 * Launcher: hosts the [DashboardFragment] in the container of activity_main.
 */
class MainActivity : LocaleAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After a recreate (language change) the fragment manager restores the dashboard itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, DashboardFragment())
                .commit()
        } else HealthCollector.recordActivityRecreation()
    }
}
