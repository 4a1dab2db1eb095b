package com.brilato.coldplayer.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Picture modes of the players, cycled in declaration order. */
enum class AspectMode(val label: String) {
    AUTO("Auto"),
    WIDE("16:9"),
    CLASSIC("4:3"),
    ZOOM("Zoom")
}

/** The players' picture mode and whether subtitles are on (off by default). */
object AspectPrefs {

    private const val PREFS_NAME = "coldplayer_player"
    private const val KEY_ASPECT = "aspect_mode"
    private const val KEY_SUBTITLES = "subtitles_enabled"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(ctx: Context): AspectMode =
        prefs(ctx).getString(KEY_ASPECT, null)
            ?.let { name -> AspectMode.entries.firstOrNull { it.name == name } }
            ?: AspectMode.AUTO

    fun save(ctx: Context, mode: AspectMode) = prefs(ctx).edit { putString(KEY_ASPECT, mode.name) }

    fun loadSubtitles(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SUBTITLES, false)

    fun saveSubtitles(ctx: Context, enabled: Boolean) = prefs(ctx).edit { putBoolean(KEY_SUBTITLES, enabled) }
}
