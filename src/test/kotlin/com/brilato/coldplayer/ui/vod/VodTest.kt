package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.markDashboardShown
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.XtreamPanelStub

/**
 * Base of the VOD screen tests: the Xtream stand-in's account imported as the active playlist
 * (films: Fast Road in Action, Quiet House in Drama; series: Harbour Detectives in Crime).
 */
abstract class VodTest : DataTest() {

    protected lateinit var panel: XtreamPanelStub
    protected lateinit var url: String
    protected val app: ColdPlayerApp get() = ctx as ColdPlayerApp

    @Before
    fun importPanel() = runBlocking {
        panel = XtreamPanelStub()
        url = "${panel.baseUrl}/player_api.php?username=${panel.username}&password=${panel.password}"
        app.playlistRepository.importPlaylist(url)
        waitUntil { !app.playlistRepository.isVodSeriesImporting }
    }

    @After
    fun closePanel() = panel.close()

    protected fun channel(name: String): Channel =
        runBlocking { app.playlistRepository.getChannels().first { it.name == name } }

    /** Runs the main looper until [condition] holds; the repositories work on real IO threads. */
    protected fun idleUntil(stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // A step moves the clock too, for work scheduled on it (the player's loading and retries).
            ShadowLooper.idleMainLooper(stepMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    protected fun openVod(category: ChannelCategory, mode: SettingsPrefs.VodViewMode): ActivityController<VodActivity> {
        SettingsPrefs.setVodViewMode(ctx, mode)
        val intent = Intent(ctx, VodActivity::class.java).putExtra(VodActivity.EXTRA_CATEGORY, category.name)
        markDashboardShown()
        return Robolectric.buildActivity(VodActivity::class.java, intent).setup()
    }

    /** The focused view (Robolectric's Activity.getCurrentFocus does not follow view focus). */
    protected fun Activity.focused(): View? = window.decorView.findFocus()

    protected fun VodActivity.grid(): VodFragment =
        supportFragmentManager.findFragmentById(R.id.container_vod) as VodFragment

    /** A press and release of [keyCode] sent to [target] (an activity or a dialog). */
    protected fun press(target: Any, keyCode: Int, repeat: Int = 0) {
        val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat)
        val up = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        when (target) {
            is Activity -> { target.dispatchKeyEvent(down); target.dispatchKeyEvent(up) }
            is Dialog -> { target.dispatchKeyEvent(down); target.dispatchKeyEvent(up) }
        }
        ShadowLooper.idleMainLooper()
    }

    /** OK held down: the first repeat of the press opens a context menu. */
    protected fun holdOk(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        ShadowLooper.idleMainLooper()
    }

    /** Clicks row [index] of the list dialog on top (showColdPlayerDialog). */
    protected fun chooseInMenu(index: Int): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<LinearLayout>(R.id.dialog_options_container).getChildAt(index).performClick()
        ShadowLooper.idleMainLooper()
        return dialog
    }

    protected fun RecyclerView.itemAt(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 1080)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
