package com.brilato.coldplayer.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.DataTest
import java.io.File
import kotlinx.coroutines.runBlocking
import android.provider.Settings
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.StaticFileServer

/** Base of the screen tests: the app, a file server for playlists made by the test, looper-aware waits. */
abstract class ShellTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()

    protected val app: ColdPlayerApp get() = RuntimeEnvironment.getApplication() as ColdPlayerApp

    protected val files: StaticFileServer by lazy { StaticFileServer(tmp.root) }

    /** Robolectric's device has no ANDROID_ID, which the device id is made from. */
    @Before
    fun androidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun stopFiles() = files.close()

    /** Serves the given M3U lines as a playlist file and returns its URL. */
    protected fun playlist(name: String, vararg entries: Pair<String, String>): String {
        File(tmp.root, name).writeText("#EXTM3U\n" + entries.joinToString("\n") { (extinf, url) -> "#EXTINF:-1 $extinf\n$url" })
        return files.url(name)
    }

    /** Imports a playlist through the app's repository, which makes it the active one. */
    protected fun import(url: String, name: String = "Test") = runBlocking {
        app.playlistRepository.importPlaylist(url, true, name, true)
    }

    /** Runs the main looper until the condition holds; IO work runs on real threads meanwhile. */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        com.brilato.coldplayer.waitUntil(timeoutMs, condition)

    protected fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    protected fun <T : View> View.first(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(type)?.let { return it }
        return null
    }
}
