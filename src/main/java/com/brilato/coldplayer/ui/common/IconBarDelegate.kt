package com.brilato.coldplayer.ui.common

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brilato.coldplayer.R

/**
 * The vertical icon bar of include_icon_bar: one item_icon_pill per action (close, favorites,
 * search, settings). A pill whose action is null stays hidden. Up/Down move the focus, OK runs the
 * focused action; the label is shown only on the focused pill.
 */
class IconBarDelegate(
    private val onExit: () -> Unit,
    private val onFavorites: (() -> Unit)? = null,
    private val onSearch: (() -> Unit)? = null,
    private val onSettings: (() -> Unit)? = null,
) {
    private val pills = mutableListOf<Pair<View, () -> Unit>>()
    private var focusIdx = 0
    private var focused = false

    fun attach(root: View) {
        pills.clear()
        val entries = listOf(
            Triple(R.id.icon_close, R.drawable.ic_nav_close to R.string.cd_close, onExit),
            Triple(R.id.icon_fav, R.drawable.ic_nav_favorite to R.string.cd_favorites, onFavorites),
            Triple(R.id.icon_search, R.drawable.ic_nav_search to R.string.cd_search, onSearch),
            Triple(R.id.icon_settings, R.drawable.ic_nav_settings to R.string.cd_settings, onSettings),
        )
        for ((id, art, action) in entries) {
            val pill = root.findViewById<View>(id) ?: continue
            if (action == null) { pill.visibility = View.GONE; continue }
            pill.setBackgroundResource(R.drawable.bg_icon_pill)
            pill.findViewById<ImageView>(R.id.pill_icon)?.setImageResource(art.first)
            pill.findViewById<TextView>(R.id.pill_label)?.setText(art.second)
            pill.contentDescription = root.context.getString(art.second)
            pill.setOnClickListener { action() }
            pills += pill to action
        }
        render()
    }

    fun detach() {
        pills.forEach { it.first.setOnClickListener(null) }
        pills.clear()
    }

    /** Marks the current pill as focused and gives it the view focus. */
    fun updateFocus() {
        focused = true
        render()
        pills.getOrNull(focusIdx)?.first?.requestFocus()
    }

    fun clearFocus() {
        focused = false
        render()
    }

    fun scroll(delta: Int) {
        if (pills.isEmpty()) return
        focusIdx = (focusIdx + delta).coerceIn(0, pills.lastIndex)
        updateFocus()
    }

    fun handleKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> { scroll(-1); true }
        KeyEvent.KEYCODE_DPAD_DOWN -> { scroll(1); true }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            pills.getOrNull(focusIdx)?.second?.invoke()
            pills.isNotEmpty()
        }
        else -> false
    }

    private fun render() {
        pills.forEachIndexed { i, (pill, _) ->
            val on = focused && i == focusIdx
            pill.isActivated = on
            pill.findViewById<TextView>(R.id.pill_label)?.visibility = if (on) View.VISIBLE else View.GONE
        }
    }
}
