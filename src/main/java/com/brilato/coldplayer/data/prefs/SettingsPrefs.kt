package com.brilato.coldplayer.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

/**
 * App settings in "coldplayer_settings": the VOD view mode, the PIN (default "0000") and, per
 * playlist and category, the group sort mode ("sort_" keys) and the group filters of the
 * "newly added" and "top rated" rows (empty = all groups).
 */
object SettingsPrefs {

    enum class VodViewMode { GRID, HORIZONTAL }

    enum class SortMode { STANDARD, A_Z, Z_A, BY_RATING }

    private const val PREFS_NAME = "coldplayer_settings"
    private const val KEY_VOD_VIEW_MODE = "vod_view_mode"
    private const val KEY_PIN = "pin"
    private const val DEFAULT_PIN = "0000"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getVodViewMode(ctx: Context): VodViewMode =
        prefs(ctx).getString(KEY_VOD_VIEW_MODE, null)
            ?.let { name -> VodViewMode.entries.firstOrNull { it.name == name } }
            ?: VodViewMode.GRID

    fun setVodViewMode(ctx: Context, mode: VodViewMode) =
        prefs(ctx).edit { putString(KEY_VOD_VIEW_MODE, mode.name) }

    fun checkPin(ctx: Context, pin: String): Boolean =
        pin == (prefs(ctx).getString(KEY_PIN, DEFAULT_PIN) ?: DEFAULT_PIN)

    fun setPin(ctx: Context, pin: String) = prefs(ctx).edit { putString(KEY_PIN, pin) }

    fun getSortMode(ctx: Context, playlistUrl: String, category: ChannelCategory): SortMode =
        prefs(ctx).getString("sort_${category.name}_$playlistUrl", null)
            ?.let { name -> SortMode.entries.firstOrNull { it.name == name } }
            ?: SortMode.STANDARD

    fun getNewlyAddedFilter(ctx: Context, playlistUrl: String, category: ChannelCategory): Set<String> =
        prefs(ctx).getStringSet("newly_added_${category.name}_$playlistUrl", null)?.toSet() ?: emptySet()

    fun getTopRatedFilter(ctx: Context, playlistUrl: String, category: ChannelCategory): Set<String> =
        prefs(ctx).getStringSet("top_rated_${category.name}_$playlistUrl", null)?.toSet() ?: emptySet()

    fun setSortMode(ctx: Context, playlistUrl: String, category: ChannelCategory, mode: SortMode) =
        prefs(ctx).edit { putString("sort_${category.name}_$playlistUrl", mode.name) }

    fun setNewlyAddedFilter(ctx: Context, playlistUrl: String, category: ChannelCategory, groups: Set<String>) =
        prefs(ctx).edit { putStringSet("newly_added_${category.name}_$playlistUrl", groups) }

    fun setTopRatedFilter(ctx: Context, playlistUrl: String, category: ChannelCategory, groups: Set<String>) =
        prefs(ctx).edit { putStringSet("top_rated_${category.name}_$playlistUrl", groups) }
}
