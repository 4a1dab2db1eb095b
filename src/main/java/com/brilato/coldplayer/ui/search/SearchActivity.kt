/*
 * Hosts a SearchFragment on a screen that returns a chosen channel to its caller as an activity
 * result. On first creation the requested categories are handed to the fragment as arguments. Key
 * events are offered to the fragment before normal dispatch. onResultSelected and onCancel each
 * set the result and finish.
 */
package com.brilato.coldplayer.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

class SearchActivity : LocaleAwareActivity() {

    companion object {
        const val EXTRA_SEARCH_CATEGORIES = "search_categories"
        const val EXTRA_RESULT_CHANNEL_ID      = "result_channel_id"
        const val EXTRA_RESULT_CHANNEL_NUMBER  = "result_channel_number"
        const val EXTRA_RESULT_CATEGORY        = "result_category"
    }

    /**
     * Null until onCreate assigns it. If the restored fragment is not a SearchFragment, it stays
     * null and keys use only normal dispatch.
     */
    private var searchFragment: SearchFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Only on first creation. On recreation the fragment manager restores the fragment and
        // searchFragment is looked up again, so keys still reach it.
        if (savedInstanceState == null) {
            // A missing extra gives an empty array, so the fragment always receives a list,
            // possibly empty.
            val categories = intent.getStringArrayExtra(EXTRA_SEARCH_CATEGORIES) ?: emptyArray()
            val frag = SearchFragment()
            frag.arguments = Bundle().apply {
                // Converted to an ArrayList because putStringArrayList needs one.
                putStringArrayList("arg_search_categories", ArrayList(categories.toList()))
            }
            searchFragment = frag
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_search, frag)
                .commit()
        } else {
            searchFragment = supportFragmentManager.findFragmentById(R.id.container_search) as? SearchFragment
        }
    }

    // Return the selected channel to the caller
    fun onResultSelected(channelId: Long, channelNumber: Int, category: String) {
        val data = Intent().apply {
            putExtra(EXTRA_RESULT_CHANNEL_ID,     channelId)
            putExtra(EXTRA_RESULT_CHANNEL_NUMBER, channelNumber)
            putExtra(EXTRA_RESULT_CATEGORY,       category)
        }
        // The extras use the companion constants, so the caller can read them back under the same
        // keys.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    // Close without a result
    fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    // Let SearchFragment handle key down / up events first
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val frag = searchFragment ?: return super.dispatchKeyEvent(event)
        // Only down and up actions reach the fragment. If the fragment returns true, the event is
        // consumed and the activity's default key handling never runs.
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
            if (frag.handleKey(event.keyCode, event)) return true
        }
        return super.dispatchKeyEvent(event)
    }
}
