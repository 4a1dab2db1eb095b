/*
 * Opens PlaceholderActivity for the "LIBRARY" section, checks that it shows the library title
 * string, and checks that its back button finishes the activity.
 */
package com.brilato.coldplayer.ui.placeholder

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brilato.coldplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceholderActivityTest {

    @Test
    fun showsTheSectionTitleAndGoesBack() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookups.
        val activity = Robolectric.buildActivity(PlaceholderActivity::class.java,
            Intent().putExtra(PlaceholderActivity.EXTRA_SECTION, "LIBRARY")).setup().get()
        assertEquals(activity.getString(R.string.nav_library), activity.findViewById<TextView>(R.id.tv_section_title).text.toString())
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
