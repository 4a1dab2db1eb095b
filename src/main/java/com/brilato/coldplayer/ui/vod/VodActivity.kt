package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

/**
 * Standalone-Container für die VOD-Fragments. Je nach eingestelltem
 * Ansichtsmodus wird das horizontale oder das Grid-Fragment mit der
 * [EXTRA_CATEGORY] instanziiert (Standard: MOVIE).
 */
class VodActivity : LocaleAwareActivity() {
    /**
     * Fragment that gets the first chance at every key event; null until set in onCreate.
     */
    private var keyHost: com.brilato.coldplayer.ui.vod.VodKeyHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)

        // Without the extra, MOVIE is used.
        val categoryName = intent.getStringExtra(EXTRA_CATEGORY)
            ?: ChannelCategory.MOVIE.name
        // An unknown name falls back to MOVIE instead of throwing.
        val category = runCatching { ChannelCategory.valueOf(categoryName) }
            .getOrDefault(ChannelCategory.MOVIE)

        // Only on first creation: after a restore the FragmentManager already holds the fragment,
        // and adding another would duplicate it.
        if (savedInstanceState == null) {
            val frag: com.brilato.coldplayer.ui.vod.VodKeyHost =
                when (SettingsPrefs.getVodViewMode(this)) {
                    SettingsPrefs.VodViewMode.HORIZONTAL ->
                        VodHorizontalFragment.newInstance(category)
                    SettingsPrefs.VodViewMode.GRID ->
                        VodFragment.newInstance(category)
                }
            keyHost = frag
            // The cast requires every VodKeyHost chosen above to be a Fragment.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_vod, frag as Fragment)
                .commit()
        } else {
            // Nach Wiederherstellung existiert das Fragment noch im FragmentManager –
            // Referenz neu holen, sonst bleibt dispatchKeyEvent ohne Handler.
            keyHost = supportFragmentManager.findFragmentById(R.id.container_vod)
                as? com.brilato.coldplayer.ui.vod.VodKeyHost
        }
    }

    /**
     * Reicht Tastenereignisse zuerst an das VOD-Fragment weiter; nur wenn
     * dieses sie nicht verarbeitet, greift die Standardbehandlung.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val frag = keyHost
        // Both key down and key up events reach handleKey; true consumes the event.
        if (frag != null && frag.handleKey(event.keyCode, event)) return true
        return super.dispatchKeyEvent(event)
    }

    companion object {
        const val EXTRA_CATEGORY = "extra_vod_category"

        /**
         * The category is passed by enum name so valueOf in onCreate can read it back.
         */
        fun start(from: Context, category: ChannelCategory) {
            val intent = Intent(from, VodActivity::class.java)
                .putExtra(EXTRA_CATEGORY, category.name)
            from.startActivity(intent)
        }
    }
}
