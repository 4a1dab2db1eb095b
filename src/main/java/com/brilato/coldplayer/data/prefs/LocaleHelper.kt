package com.brilato.coldplayer.data.prefs

import android.content.Context
import androidx.core.content.edit
import java.util.Locale

/** The app language: one of [SUPPORTED], chosen by the user or taken from the device. */
object LocaleHelper {

    /** Language codes and their names, in the order the language dialog lists them. */
    val SUPPORTED: Map<String, String> = linkedMapOf(
        "de" to "Deutsch",
        "en" to "English",
        "tr" to "Türkçe"
    )

    private const val PREFS_NAME = "coldplayer_locale"
    private const val KEY_LANGUAGE = "language"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The saved language; before one is chosen the device's language when supported, else "en". */
    fun load(ctx: Context): String =
        prefs(ctx).getString(KEY_LANGUAGE, null)
            ?: Locale.getDefault().language.takeIf { it in SUPPORTED } ?: "en"

    fun save(ctx: Context, code: String) = prefs(ctx).edit { putString(KEY_LANGUAGE, code) }

    fun isExplicitlySet(ctx: Context): Boolean = prefs(ctx).contains(KEY_LANGUAGE)
}
