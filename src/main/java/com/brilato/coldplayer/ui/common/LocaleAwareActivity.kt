package com.brilato.coldplayer.ui.common

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.brilato.coldplayer.data.prefs.LocaleHelper
import java.util.Locale

/** Base activity that shows its screen in the language saved by [LocaleHelper]. */
open class LocaleAwareActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(LocaleHelper.load(newBase)))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
