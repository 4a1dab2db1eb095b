package com.brilato.coldplayer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.brilato.coldplayer.ui.livetv.LiveTvActivity
import com.brilato.coldplayer.ui.update.ForceUpdateDialogFragment
import com.brilato.coldplayer.ui.vod.VodActivity
import kotlin.jvm.internal.Ref

/**
 * Trackt Activity-Lifecycle für Foreground/Background-Erkennung.
 *
 * Sind alle Activities gestoppt, wird der Live-Player freigegeben und der
 * Kill-Runnable nach 500ms Grace-Period ausgeführt, sofern bis dahin keine
 * Activity wieder gestartet wurde.
 *
 * Content-Activities werden über [ensureStartsOnDashboard] auf das Dashboard
 * umgeleitet, solange [MainActivity] noch nicht gezeigt wurde. Ein ausstehendes
 * Force-Update wird in der nächsten resumten [FragmentActivity] angezeigt.
 */
internal class ActivityLifecycleTracker(
    private val dashboardShown: Ref.BooleanRef,
    private val killHandler: Handler,
    private val killRunnable: Runnable,
    private val app: ColdPlayerApp,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Counts activities that have started but not yet stopped. Zero means the app is in the
     * background.
     */
    private var activityCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (isContentActivity(activity)) {
            // Checked on create and again on start, so a content activity brought back after the
            // dashboard flag was reset is redirected too.
            ensureStartsOnDashboard(dashboardShown, activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        killHandler.removeCallbacks(killRunnable)
        if (activity is MainActivity) {
            // Dashboard ist sichtbar
            dashboardShown.element = true
        } else if (isContentActivity(activity)) {
            ensureStartsOnDashboard(dashboardShown, activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        app.currentActivity = activity

        // Ausstehendes Force-Update in der ersten passenden Activity anzeigen
        val pending = app.pendingForceUpdate
        // Other activity types and finishing activities leave the update pending for a later
        // resume.
        if (pending != null && activity is FragmentActivity && !activity.isFinishing) {
            // Cleared before showing, so the dialog appears only once.
            app.pendingForceUpdate = null
            ForceUpdateDialogFragment.newInstance(pending)
                .show(activity.supportFragmentManager, "force_update_dialog")
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only if it is still this activity, because another one may already have resumed
        // and set itself.
        if (app.currentActivity == activity) {
            app.currentActivity = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        activityCount--
        if (activityCount <= 0) {
            // Clamped so an unbalanced stop cannot leave the counter negative.
            activityCount = 0
            // Reset für nächsten Start → Dashboard wird wieder gezeigt
            dashboardShown.element = false

            app.releaseLivePlayer()

            // 500ms Grace-Period: Startet in der Zwischenzeit eine Activity,
            // wird der Kill durch onActivityStarted abgebrochen
            killHandler.postDelayed(killRunnable, 500)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** The screens the dashboard tiles open; started without the dashboard they are sent to it. */
internal fun isContentActivity(activity: Activity): Boolean =
    activity is LiveTvActivity || activity is VodActivity

/** Replaces [activity] with the dashboard (a new task) while [MainActivity] has not been shown. */
internal fun ensureStartsOnDashboard(dashboardShown: Ref.BooleanRef, activity: Activity) {
    if (dashboardShown.element || activity.isFinishing) return
    activity.startActivity(
        Intent(activity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
}
