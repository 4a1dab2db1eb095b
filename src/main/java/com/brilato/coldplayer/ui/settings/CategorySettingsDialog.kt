package com.brilato.coldplayer.ui.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Category settings of one playlist and category: the group sort mode, hiding and pinning groups
 * (pinned groups keep their pin order at the top) and, for films and series, the groups of the
 * "newly added" and "top rated" rows. Every change is stored at once and reported through
 * onChanged. Menu on the left, the chosen panel on the right (0 = none, 1 = hide/show, 2 = pin,
 * 3 = newly added, 4 = top rated).
 */
object CategorySettingsDialog {

    fun show(
        context: Context,
        playlistUrl: String,
        category: ChannelCategory,
        allGroups: List<String>,
        hiddenGroups: Set<String>,
        manualOrderSnapshot: List<String>,
        onChanged: () -> Unit,
    ) {
        val names = Ref.ObjectRef<List<String>>().apply { element = allGroups }
        open(context, context.applicationContext as ColdPlayerApp, playlistUrl, category, names,
            hiddenGroups, manualOrderSnapshot, onChanged)
    }

    /** Opens the dialog over the app's current activity; without one nothing opens. */
    fun showCategorySettingsDialog(
        app: ColdPlayerApp,
        playlistUrl: String,
        category: ChannelCategory,
        names: Ref.ObjectRef<List<String>>,
        onChanged: () -> Unit,
    ) {
        val activity = app.currentActivity ?: return
        open(activity, app, playlistUrl, category, names, emptySet(), emptyList(), onChanged)
    }

    fun applyPinnedRowStyle(row: LinearLayout, density: Float) {
        row.isActivated = true
        styleRow(row, density, Color.parseColor("#FF5412"), Color.parseColor("#33FF5412"))
    }

    fun applyHiddenRowStyle(row: LinearLayout, density: Float) {
        row.isSelected = true
        styleRow(row, density, Color.parseColor("#66FFFFFF"), Color.parseColor("#22FFFFFF"))
    }

    /** Restyles every hide/show row (name at child 0, eye at child 1) from the hidden set. */
    fun updateHideShowRows(hideShowContainer: LinearLayout, hiddenNames: Set<String>, categoryNames: List<String>) {
        val density = hideShowContainer.resources.displayMetrics.density
        for (i in categoryNames.indices) {
            val row = hideShowContainer.getChildAt(i) as? LinearLayout ?: continue
            val hidden = categoryNames[i] in hiddenNames
            (row.getChildAt(0) as? TextView)?.setTextColor(Color.parseColor(if (hidden) "#66FFFFFF" else "#FFFFFF"))
            (row.getChildAt(1) as? TextView)?.apply {
                text = if (hidden) "👁\u200D🔭" else "👁"
                setTextColor(Color.parseColor(if (hidden) "#66FFFFFF" else "#FF5412"))
            }
            if (hidden) applyHiddenRowStyle(row, density) else {
                row.isSelected = false
                row.isActivated = false
                row.setBackgroundResource(R.drawable.bg_season_btn)
            }
        }
    }

    fun showPanel(
        currentPanel: Ref.IntRef,
        placeholderText: TextView,
        hideShowContainer: LinearLayout,
        pinContainer: LinearLayout,
        filterNewlyAddedContainer: LinearLayout,
        filterTopRatedContainer: LinearLayout,
        rightPanel: LinearLayout,
        panel: Int,
    ) {
        currentPanel.element = panel
        placeholderText.visibility = if (panel == 0) View.VISIBLE else View.GONE
        listOf(hideShowContainer, pinContainer, filterNewlyAddedContainer, filterTopRatedContainer)
            .forEachIndexed { i, c -> c.visibility = if (panel == i + 1) View.VISIBLE else View.GONE }
        (rightPanel.parent as? ScrollView)?.scrollTo(0, 0)
    }

    private fun open(
        ctx: Context,
        app: ColdPlayerApp,
        playlistUrl: String,
        category: ChannelCategory,
        names: Ref.ObjectRef<List<String>>,
        hidden: Set<String>,
        pinned: List<String>,
        onChanged: () -> Unit,
    ) {
        val density = ctx.resources.displayMetrics.density
        val dp = { v: Int -> (v * density).toInt() }
        val repository = app.categorySettingsRepository
        val scope = MainScope()
        val categoryNames = names.element
        val hiddenNames = Ref.ObjectRef<Set<String>>().apply { element = hidden }
        val pinnedNames = Ref.ObjectRef<List<String>>().apply { element = pinned }
        val currentPanel = Ref.IntRef()
        val vertical = { LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL } }

        val placeholderText = text(ctx, ctx.getString(R.string.cat_settings_select_option), dp)
        val hideShowContainer = vertical()
        val pinContainer = vertical()
        val filterNewlyAddedContainer = vertical()
        val filterTopRatedContainer = vertical()
        val rightPanel = vertical().apply {
            listOf(placeholderText, hideShowContainer, pinContainer, filterNewlyAddedContainer, filterTopRatedContainer)
                .forEach { addView(it) }
        }

        categoryNames.forEachIndexed { i, name ->
            hideShowContainer.addView(row(ctx, name, dp) { row, nameView, eyeView ->
                scope.launch {
                    applyHiddenToggle(name !in hiddenNames.element, repository, playlistUrl, category, name,
                        hiddenNames, nameView, eyeView, row, density, onChanged, i, categoryNames, hideShowContainer)
                }
            })
            pinContainer.addView(row(ctx, name, dp) { row, _, pinIcon ->
                scope.launch {
                    applyPinToggle(name !in pinnedNames.element, repository, playlistUrl, category, name,
                        pinnedNames, pinIcon, row, density, onChanged, i, categoryNames, pinContainer)
                }
            })
        }
        updateHideShowRows(hideShowContainer, hiddenNames.element, categoryNames)
        val vod = category != ChannelCategory.LIVE_TV
        if (vod) {
            fillFilter(ctx, filterNewlyAddedContainer, categoryNames, dp,
                { SettingsPrefs.getNewlyAddedFilter(ctx, playlistUrl, category) },
                { SettingsPrefs.setNewlyAddedFilter(ctx, playlistUrl, category, it); onChanged() })
            fillFilter(ctx, filterTopRatedContainer, categoryNames, dp,
                { SettingsPrefs.getTopRatedFilter(ctx, playlistUrl, category) },
                { SettingsPrefs.setTopRatedFilter(ctx, playlistUrl, category, it); onChanged() })
        }
        val panels = { panel: Int ->
            showPanel(currentPanel, placeholderText, hideShowContainer, pinContainer,
                filterNewlyAddedContainer, filterTopRatedContainer, rightPanel, panel)
        }

        val menu = vertical()
        // Live TV has no rating, so its sort modes stop before BY_RATING.
        val sortModes = SettingsPrefs.SortMode.entries.filter { vod || it != SettingsPrefs.SortMode.BY_RATING }
        val sortLabel = { mode: SettingsPrefs.SortMode ->
            ctx.getString(R.string.cat_settings_sort) + ": " + ctx.getString(when (mode) {
                SettingsPrefs.SortMode.STANDARD -> R.string.cat_sort_standard
                SettingsPrefs.SortMode.A_Z -> R.string.cat_sort_az
                SettingsPrefs.SortMode.Z_A -> R.string.cat_sort_za
                SettingsPrefs.SortMode.BY_RATING -> R.string.vod_sort_by_rating
            })
        }
        menu.addView(menuItem(ctx, sortLabel(SettingsPrefs.getSortMode(ctx, playlistUrl, category)), dp) { item ->
            val current = SettingsPrefs.getSortMode(ctx, playlistUrl, category)
            val next = sortModes[(sortModes.indexOf(current) + 1) % sortModes.size]
            SettingsPrefs.setSortMode(ctx, playlistUrl, category, next)
            item.text = sortLabel(next)
            panels(0)
            onChanged()
        })
        menu.addView(menuItem(ctx, ctx.getString(R.string.cat_settings_hide_show), dp) {
            scope.launch {
                loadHiddenRows(hiddenNames, repository, playlistUrl, category, hideShowContainer, categoryNames,
                    currentPanel, placeholderText, pinContainer, filterNewlyAddedContainer,
                    filterTopRatedContainer, rightPanel)
            }
        })
        menu.addView(menuItem(ctx, ctx.getString(R.string.cat_settings_pin_to_top), dp) {
            scope.launch {
                refreshPinnedRows(pinnedNames, repository, playlistUrl, category, categoryNames, pinContainer,
                    density, currentPanel, placeholderText, hideShowContainer, filterNewlyAddedContainer,
                    filterTopRatedContainer, rightPanel)
            }
        })
        if (vod) {
            menu.addView(menuItem(ctx, ctx.getString(R.string.cat_settings_filter_newly_added), dp) { panels(3) })
            menu.addView(menuItem(ctx, ctx.getString(R.string.cat_settings_filter_top_rated), dp) { panels(4) })
        }
        panels(0)

        val root = vertical().apply {
            setPadding(dp(20), dp(16), dp(20), dp(16))
            addView(text(ctx, ctx.getString(R.string.cat_settings_title), dp).apply { textSize = 20f })
            addView(LinearLayout(ctx).apply {
                addView(menu, LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(ScrollView(ctx).apply { addView(rightPanel) },
                    LinearLayout.LayoutParams(0, dp(420), 1f).apply { leftMargin = dp(16) })
            })
        }
        val dialog = Dialog(ctx)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        dialog.window?.setLayout(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setOnDismissListener { scope.cancel() }
        dialog.show()
        menu.getChildAt(0)?.requestFocus()
    }

    /** Hint, "select all" (no filter) and one check row per group; an empty set means every group. */
    private fun fillFilter(
        ctx: Context, container: LinearLayout, categoryNames: List<String>, dp: (Int) -> Int,
        load: () -> Set<String>, save: (Set<String>) -> Unit,
    ) {
        container.addView(text(ctx, ctx.getString(R.string.cat_settings_filter_hint), dp))
        val rows = mutableListOf<TextView>()
        val render = {
            val selected = load()
            categoryNames.forEachIndexed { i, name ->
                rows[i].text = (if (selected.isEmpty() || name in selected) "☑  " else "☐  ") + name
            }
        }
        container.addView(menuItem(ctx, ctx.getString(R.string.cat_settings_filter_select_all), dp) {
            save(emptySet()); render()
        })
        categoryNames.forEach { name ->
            rows += menuItem(ctx, name, dp) {
                val selected = load().ifEmpty { categoryNames.toSet() }
                save(if (name in selected) selected - name else selected + name)
                render()
            }.also { container.addView(it) }
        }
        render()
    }

    private fun row(
        ctx: Context, name: String, dp: (Int) -> Int,
        onClick: (LinearLayout, TextView, TextView) -> Unit,
    ): LinearLayout {
        val nameView = text(ctx, name, dp)
        val marker = text(ctx, "", dp)
        return LinearLayout(ctx).apply {
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.bg_season_btn)
            addView(nameView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(marker)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) }
            setOnClickListener { onClick(this, nameView, marker) }
        }
    }

    private fun menuItem(ctx: Context, label: String, dp: (Int) -> Int, onClick: (TextView) -> Unit): TextView =
        text(ctx, label, dp).apply {
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.bg_dialog_item)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) }
            setOnClickListener { onClick(this) }
        }

    private fun text(ctx: Context, value: String, dp: (Int) -> Int) = TextView(ctx).apply {
        text = value
        textSize = 15f
        setTextColor(Color.WHITE)
        setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    private fun styleRow(row: LinearLayout, density: Float, stroke: Int, fill: Int) {
        fun shape(color: Int) = GradientDrawable().apply {
            cornerRadius = 6 * density
            setColor(color)
            setStroke((2 * density).toInt(), stroke)
        }
        row.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(Color.parseColor("#FF1E88E5")))
            addState(intArrayOf(), shape(fill))
        }
    }
}
