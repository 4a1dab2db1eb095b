package com.brilato.coldplayer

import android.app.Application
import kotlin.jvm.internal.Ref
import org.robolectric.RuntimeEnvironment

/**
 * Records that the dashboard has been shown, as it is before a user opens any content screen:
 * ActivityLifecycleTracker sends a content screen started without it to the dashboard.
 */
fun markDashboardShown() {
    val app = RuntimeEnvironment.getApplication()
    val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        .apply { isAccessible = true }.get(app) as List<*>
    val tracker = callbacks.filterIsInstance<ActivityLifecycleTracker>().single()
    (ActivityLifecycleTracker::class.java.getDeclaredField("dashboardShown")
        .apply { isAccessible = true }.get(tracker) as Ref.BooleanRef).element = true
}
