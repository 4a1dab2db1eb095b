package com.brilato.coldplayer.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** The last played live channel: its number, group title and the favourite list it was played from (-1: none). */
object LastPlayedPrefs {

    data class LastPlayed(val channelNumber: Int, val groupTitle: String, val favListId: Int)

    private const val PREFS_NAME = "coldplayer_last_played"
    private const val KEY_CHANNEL_NUMBER = "channel_number"
    private const val KEY_GROUP_TITLE = "group_title"
    private const val KEY_FAV_LIST_ID = "fav_list_id"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(ctx: Context, channelNumber: Int, groupTitle: String, favListId: Int) = prefs(ctx).edit {
        putInt(KEY_CHANNEL_NUMBER, channelNumber)
        putString(KEY_GROUP_TITLE, groupTitle)
        putInt(KEY_FAV_LIST_ID, favListId)
    }

    fun load(ctx: Context): LastPlayed? {
        val p = prefs(ctx)
        if (!p.contains(KEY_CHANNEL_NUMBER)) return null
        return LastPlayed(
            p.getInt(KEY_CHANNEL_NUMBER, 0),
            p.getString(KEY_GROUP_TITLE, "") ?: "",
            p.getInt(KEY_FAV_LIST_ID, -1)
        )
    }

    fun clear(ctx: Context) = prefs(ctx).edit { clear() }
}
