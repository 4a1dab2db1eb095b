package com.brilato.coldplayer

import android.view.View
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.update.UpdateApiClient
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The application Robolectric created from the manifest. */
internal val app: ColdPlayerApp get() = RuntimeEnvironment.getApplication() as ColdPlayerApp

/** Points the clients back at their own servers after a test used the stand-ins. */
internal fun resetServerUrls() {
    LicenseApiClient.baseUrlOverride = null
    UpdateApiClient.baseUrlOverride = null
    DiagApiClient.baseUrl = "https://diag.example"
}

/** Runs the main looper and waits (IO work runs on real threads) until [condition] holds. */
internal fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The first TextView under [root] showing [text]. */
internal fun View.textView(text: String): TextView =
    requireNotNull(findText(this, text)) { "no view with text '$text'" }

private fun findText(v: View, text: String): TextView? {
    if (v is TextView && v.text.toString() == text) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
    return null
}
