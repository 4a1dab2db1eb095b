package com.brilato.coldplayer.data.prefs

import android.content.Context

/** The live player's volume (0..1, full by default). */
object PlayerPrefs {

    fun getVolume(ctx: Context): Float =
        ctx.applicationContext.getSharedPreferences("coldplayer_player", Context.MODE_PRIVATE)
            .getFloat("volume", 1f)
}
