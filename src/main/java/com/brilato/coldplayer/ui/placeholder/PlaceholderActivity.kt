/*
 * Shows a screen with only a section title and a back button. The caller picks the section by
 * putting a Section constant's name in the intent extra under EXTRA_SECTION, and onCreate turns
 * that name into the title string shown.
 */
package com.brilato.coldplayer.ui.placeholder

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

class PlaceholderActivity : LocaleAwareActivity() {

    companion object {
        const val EXTRA_SECTION = "extra_section"
    }

    enum class Section(val titleRes: Int) {
        LIVE_TV(R.string.nav_live_tv),
        MOVIES(R.string.nav_movies),
        SERIES(R.string.nav_series),
        RADIO(R.string.nav_radio),
        SETTINGS(R.string.nav_settings),
        PLAYLIST(R.string.playlist_settings_title),
        LANGUAGE(R.string.nav_language),
        LIBRARY(R.string.nav_library),
        REFRESH(R.string.nav_refresh),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_placeholder)
        val sectionName = intent.getStringExtra(EXTRA_SECTION)
        // A missing extra and a name that matches no constant both fall back to SETTINGS, since
        // runCatching catches the exception valueOf throws. For example, "RADIO" shows nav_radio,
        // while "radio" shows the settings title.
        val section = sectionName
            ?.let { runCatching { Section.valueOf(it) }.getOrNull() }
            ?: Section.SETTINGS
        findViewById<TextView>(R.id.tv_section_title).text = getString(section.titleRes)

        val back = findViewById<View>(R.id.btn_back)
        // Focus starts on the back button, so a D-pad user can leave the screen with one press.
        back.requestFocus()
        back.setOnClickListener { finish() }
    }
}
