package com.brilato.coldplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.playlist.PlaylistApiClient
import com.brilato.coldplayer.data.update.UpdateApiClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.DiagServerStub
import stubs.LicenseServerStub
import stubs.PlaylistBackendStub
import stubs.StaticFileServer
import stubs.UpdateServerStub
import stubs.XtreamPanelStub

/**
 * Starts the app as Android does, under Robolectric: the stand-ins of stubs/ on 127.0.0.1 with the
 * app's base-URL settings pointed at them, then the application from the manifest and the activity
 * the package manager resolves for MAIN/LAUNCHER. Prints the texts on screen and writes a screenshot
 * to target/start-screen.png. Not part of `mvn test` (the class name does not end in Test):
 *
 *     mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppStart {

    @Test
    fun start() {
        // A fresh device holds no credentials, and the licence stand-in refuses to give any.
        val licence = LicenseServerStub()
        val update = UpdateServerStub(versionCode = 49)
        val diag = DiagServerStub("", "")
        val backend = PlaylistBackendStub("", "")
        val panel = XtreamPanelStub()
        val files = StaticFileServer(File("stubs"))
        LicenseApiClient.baseUrlOverride = licence.baseUrl
        UpdateApiClient.baseUrlOverride = update.baseUrl
        DiagApiClient.baseUrl = diag.baseUrl
        PlaylistApiClient.baseUrlOverride = backend.baseUrl
        println("Stand-ins: licence ${licence.baseUrl}, update ${update.baseUrl}, diagnostics ${diag.baseUrl}, " +
            "playlist backend ${backend.baseUrl}, Xtream panel ${panel.baseUrl}, files ${files.baseUrl}")

        // First access creates the application named in the manifest.
        val app = RuntimeEnvironment.getApplication()
        // Every Android device has an ANDROID_ID (the device id is made from it); Robolectric's has none.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        println("Application ${app.javaClass.name}, launcher ${launcher.name}")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, Intent(main).setClassName(app, launcher.name))
            .setup().get()

        // Lets the main looper settle while the network stand-ins answer on their own threads.
        repeat(30) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        ShadowLooper.idleMainLooper()

        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        println("Texts on screen:")
        windows.forEach { printTexts(it) }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Dialog windows are drawn centred over the screen, as the window manager places them.
        windows.drop(1).forEach { w ->
            canvas.save()
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot (${root.width}x${root.height}): ${out.absolutePath}")

        listOf(licence, update, diag, backend, panel, files).forEach { it.close() }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
