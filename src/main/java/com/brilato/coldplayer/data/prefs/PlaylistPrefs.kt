package com.brilato.coldplayer.data.prefs

import android.content.Context

/** The last (active) playlist, as PlaylistRepository stores it. */
object PlaylistPrefs {

    fun getLastPlaylist(ctx: Context): String? =
        ctx.applicationContext.getSharedPreferences("playlist_prefs", Context.MODE_PRIVATE)
            .getString("playlist_url", null)?.takeIf { it.isNotBlank() }
}
