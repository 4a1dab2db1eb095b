/*
 * Builds a dialog that lists the player's current audio or text tracks as focusable rows and
 * applies the row the user picks to the player's trackSelectionParameters. show() builds the view
 * tree in code: a header, then for subtitles an "Off" row as the first child, then one row per
 * track in each matching group, or a message when there are no groups. It installs a key listener
 * that moves focus by hand between listContainer children and wraps around on a second fresh press
 * at either end. After the dialog is shown, focus is posted to the selected row and that row is
 * scrolled toward the centre. createTrackItem styles each row and buildTrackLabel builds its text;
 * a click writes new parameters, and for subtitles also saves the on/off choice through
 * AspectPrefs, before dismissing.
 */
package com.brilato.coldplayer.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.prefs.AspectPrefs
import java.util.Locale

/**
 * Generic track selection dialog for audio and subtitle tracks.
 *
 * @param context The context
 * @param player The ExoPlayer instance
 * @param trackType The type of tracks to select (AUDIO or SUBTITLE)
 * @param onDismiss Callback when dialog is dismissed
 */
class TrackSelectionDialog private constructor() {

    /**
     * Chooses both the header string and the media3 track type (C.TRACK_TYPE_AUDIO or
     * C.TRACK_TYPE_TEXT) used to filter groups and build overrides.
     */
    enum class TrackType {
        AUDIO,
        SUBTITLE
    }

    companion object {
        /**
         * Returns the dialog already shown, so a caller that keeps it can dismiss it; onDismiss
         * runs however it closes.
         */
        fun show(
            context: Context,
            player: ExoPlayer,
            trackType: TrackType,
            onDismiss: () -> Unit
        ): Dialog {
            // Every pixel size below is a dp value times this density, truncated by toInt, e.g. 16
            // dp at density 2.0 gives 32 px.
            val dp = context.resources.displayMetrics.density

            // The full-screen theme gives no title bar; the window is later shrunk to 380 dp wide
            // and centred.
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val hPad = (16 * dp).toInt()
                val vPad = (14 * dp).toInt()
                setPadding(hPad, vPad, hPad, (16 * dp).toInt())
                setBackgroundColor(Color.parseColor("#DD000000"))
            }

            val titleText = when (trackType) {
                TrackType.AUDIO -> context.getString(R.string.track_menu_audio_title)
                TrackType.SUBTITLE -> context.getString(R.string.track_menu_subtitle_title)
            }
            // Locale.ROOT keeps the uppercasing independent of the device language, so letters
            // like the Turkish dotted i are not mapped differently.
            val headerText = titleText.uppercase(Locale.ROOT)

            // Header
            val header = TextView(context).apply {
                text = headerText
                textSize = 14f
                setTextColor(Color.parseColor("#A0F0EF"))
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.08f
                setPadding(0, 0, 0, (10 * dp).toInt())
            }
            root.addView(header)

            // Scrollable track list
            val scrollView = ScrollView(context)
            val listContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            // A ScrollView holds a single child, so rows live in listContainer, and the key
            // handler finds rows by their child index there.
            scrollView.addView(listContainer)

            val trackTypeInt = when (trackType) {
                TrackType.AUDIO -> C.TRACK_TYPE_AUDIO
                TrackType.SUBTITLE -> C.TRACK_TYPE_TEXT
            }
            // Each group can hold several tracks, and each track gets its own row; the list is
            // empty when the player reports no tracks of this type.
            val tracks = player.currentTracks.groups.filter { it.type == trackTypeInt }

            // Track the first focusable item for initial focus
            var firstFocusableItem: TextView? = null

            // The Off row is added first, so it is child 0, and the empty-list branch below relies
            // on that position.
            if (trackType == TrackType.SUBTITLE) {
                // Off shows as selected only when the text type is disabled, not merely when no
                // text override exists.
                val subtitlesDisabled =
                    player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                val offItem = createTrackItem(
                    context,
                    context.getString(R.string.track_menu_subtitle_off),
                    dp
                ).apply {
                    isSelected = subtitlesDisabled
                    isActivated = subtitlesDisabled
                    setOnClickListener {
                        // Disabling the text type and clearing its overrides means no subtitle
                        // track stays forced; the saved preference records subtitles as off.
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .build()
                        AspectPrefs.saveSubtitles(context, false)
                        dialog.dismiss()
                    }
                    if (subtitlesDisabled) {
                        firstFocusableItem = this
                    }
                }
                listContainer.addView(offItem)
            }

            tracks.forEach { group ->
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    // The index passed is the position inside the group, so two groups without a
                    // language both produce "Track 0".
                    val label = buildTrackLabel(fmt, i)

                    val isSelected = group.isTrackSelected(i)
                    val trackItem = createTrackItem(context, label, dp).apply {
                        // The first selected row becomes the focus target only if no earlier row
                        // has claimed it.
                        isSelected.let { active ->
                            setSelected(active)
                            setActivated(active)
                            if (active && firstFocusableItem == null) {
                                firstFocusableItem = this
                            }
                        }

                        // For subtitles, the disabled flag wins over the group's own selection
                        // state; when subtitles are on, a selected row replaces the focus target
                        // unconditionally, so the last selected subtitle row wins.
                        if (trackType == TrackType.SUBTITLE) {
                            val subtitlesDisabled =
                                player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                            if (subtitlesDisabled) {
                                setSelected(false)
                                setActivated(false)
                            } else if (isSelected) {
                                firstFocusableItem = this
                            }
                        }

                        setOnClickListener {
                            if (trackType == TrackType.SUBTITLE) {
                                // setOverrideForType replaces any existing text override, so only
                                // this track is forced, and the text type is re-enabled in the
                                // same build.
                                player.trackSelectionParameters = player.trackSelectionParameters
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(
                                        TrackSelectionOverride(group.mediaTrackGroup, i)
                                    )
                                    .build()
                                AspectPrefs.saveSubtitles(context, true)
                            } else {
                                // Audio only sets the override and leaves disabled track types as
                                // they are.
                                player.trackSelectionParameters = player.trackSelectionParameters
                                    .buildUpon()
                                    .setOverrideForType(
                                        TrackSelectionOverride(group.mediaTrackGroup, i)
                                    )
                                    .build()
                            }
                            // Dismissing fires the dismiss listener, which calls onDismiss.
                            dialog.dismiss()
                        }
                    }
                    listContainer.addView(trackItem)
                }
            }

            // The message row gets no click listener; for subtitles the Off row at child 0 becomes
            // the focus target in this case.
            if (tracks.isEmpty()) {
                val emptyText = TextView(context).apply {
                    text = context.getString(R.string.track_menu_no_tracks)
                    textSize = 14f
                    setTextColor(Color.parseColor("#88FFFFFF"))
                    setPadding(0, (10 * dp).toInt(), 0, (10 * dp).toInt())
                }
                listContainer.addView(emptyText)
                if (trackType == TrackType.SUBTITLE) {
                    // The "Off" item was added as the first child.
                    // If no tracks are available, focus the "Off" item.
                    firstFocusableItem = listContainer.getChildAt(0) as? TextView
                }
            }

            root.addView(scrollView)
            dialog.setContentView(root)

            // Position window
            dialog.window?.apply {
                setGravity(Gravity.CENTER)
                val width = (380 * dp).toInt()
                // Width is fixed and height wraps the content, e.g. 380 dp at density 2.0 is 760
                // px wide.
                setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A transparent window background leaves only root's own colour visible, while
                // FLAG_DIM_BEHIND darkens the screen behind by 0.6.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.6f)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }

            // Dismiss on outside tap
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnDismissListener { onDismiss() }

            // Key listener: back/escape dismisses, up/down scrolls with first-keypress focus bounce
            var atBoundary = false
            // Only ACTION_DOWN is handled; returning true for up and down keeps the default focus
            // search from also moving focus.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                // A held key repeats with repeatCount above zero; held presses at an end only set
                // atBoundary and never wrap.
                val isHeld = event.repeatCount > 0

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // With nothing focused the key falls through to default handling.
                        val current = dialog.currentFocus ?: return@setOnKeyListener false
                        val idx = listContainer.indexOfChild(current)

                        // indexOfChild gives -1 for a view that is not a direct child, which this
                        // check treats as the top; e.g. on row 0 a first UP only marks the
                        // boundary and the next fresh UP jumps to the last child.
                        if (idx <= 0) {
                            // At top of list
                            if (atBoundary && !isHeld) {
                                // Second press while at boundary — wrap to bottom
                                listContainer.getChildAt(listContainer.childCount - 1).requestFocus()
                                scrollView.smoothScrollTo(
                                    0,
                                    listContainer.getChildAt(listContainer.childCount - 1).top
                                )
                                atBoundary = false
                            } else {
                                // First press or held — just mark boundary, don't move
                                atBoundary = true
                            }
                        } else {
                            // Normal upward navigation
                            listContainer.getChildAt(idx - 1).requestFocus()
                            // Scrolling to the row's top edge keeps a row above the viewport fully
                            // visible.
                            val scrollTo = listContainer.getChildAt(idx - 1).top
                            scrollView.smoothScrollTo(0, scrollTo)
                            atBoundary = false
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val current = dialog.currentFocus ?: return@setOnKeyListener false
                        val idx = listContainer.indexOfChild(current)

                        // Mirrors the top case: on the last child, the first DOWN marks the
                        // boundary and the next fresh DOWN jumps to child 0.
                        if (idx >= listContainer.childCount - 1) {
                            // At bottom of list
                            if (atBoundary && !isHeld) {
                                // Second press while at boundary — wrap to top
                                listContainer.getChildAt(0).requestFocus()
                                scrollView.smoothScrollTo(
                                    0,
                                    listContainer.getChildAt(0).top
                                )
                                atBoundary = false
                            } else {
                                // First press or held — just mark boundary, don't move
                                atBoundary = true
                            }
                        } else {
                            // Normal downward navigation — auto-scroll to keep focused item visible
                            listContainer.getChildAt(idx + 1).requestFocus()
                            val scrollTo = listContainer.getChildAt(idx + 1).bottom
                            // Aligns the next row's bottom with the viewport's bottom, e.g. a row
                            // ending at 600 px in a 400 px tall view scrolls to 200 px.
                            scrollView.smoothScrollTo(0, scrollTo - scrollView.height)
                            atBoundary = false
                        }
                        true
                    }
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ESCAPE -> {
                        // Back and Escape close the dialog here because the listener consumes
                        // them.
                        dialog.dismiss()
                        true
                    }
                    else -> false
                }
            }

            // Showing first attaches the views; the posts below run after layout, so top and
            // bottom hold measured values.
            dialog.show()

            // Focus on the currently selected item after dialog is shown
            firstFocusableItem?.let { target ->
                target.post {
                    firstFocusableItem?.requestFocus()
                    // Scroll to position the selected item at the vertical center of the ScrollView
                    val item = firstFocusableItem ?: return@post
                    val targetTop = item.top
                    val targetBottom = item.bottom
                    // The second post defers the scroll until the focus request above has been
                    // handled.
                    scrollView.post {
                        // Example: top 300 px, bottom 348 px in a 400 px tall view scrolls to 124 px.
                        scrollView.smoothScrollTo(0, (targetTop + targetBottom) / 2 - scrollView.height / 2)
                    }
                }
            }

            // With no selected row, focus falls back to the first focusable TextView, which is the
            // first track row or the Off row.
            if (firstFocusableItem == null) {
                listContainer.post {
                    for (i in 0 until listContainer.childCount) {
                        val child = listContainer.getChildAt(i)
                        if (child is TextView && child.isFocusable) {
                            child.requestFocus()
                            break
                        }
                    }
                }
            }

            return dialog
        }

        /**
         * Rows are made clickable and focusable so DPAD focus can land on them; 4 dp margins above
         * and below leave 8 dp between neighbouring rows.
         */
        private fun createTrackItem(context: Context, label: String, dp: Float): TextView {
            val vPad = (10 * dp).toInt()
            val hPad = (16 * dp).toInt()
            val margin = (4 * dp).toInt()

            return TextView(context).apply {
                text = label
                textSize = 15f
                setTextColor(Color.WHITE)
                setPadding(hPad, vPad, hPad, vPad)
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_track_item)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = margin
                    bottomMargin = margin
                }
            }
        }

        /**
         * Example: language "en", codecs "mp4a.40.2", bitrate 128000 and 2 channels give "English
         * (mp4a, 128 kbit/s, 2ch)" in an English default locale, since displayLanguage follows
         * that locale.
         */
        private fun buildTrackLabel(fmt: Format, index: Int): String {
            val lang = fmt.language?.let { langCode ->
                try {
                    val dispName = Locale.Builder()
                        .setLanguage(langCode)
                        .build()
                        .displayLanguage
                    // A blank display name, or an exception from Locale.Builder on an ill-formed
                    // code, falls back to the raw language code.
                    if (dispName.isNotBlank()) dispName else langCode
                } catch (e: Exception) {
                    langCode
                }
            } ?: "Track $index"

            val detailParts = mutableListOf<String>()
            fmt.codecs?.takeIf { it.isNotEmpty() }?.let { codec ->
                detailParts.add(codec.substringBefore("."))
            }
            // media3 uses Format.NO_VALUE (-1) for an unknown bitrate, which this check skips;
            // integer division truncates, so 128999 shows as 128.
            if (fmt.bitrate > 0) detailParts.add("${fmt.bitrate / 1000} kbit/s")
            // An unknown channel count is also Format.NO_VALUE and is left out, as is the whole
            // detail part when nothing qualifies.
            if (fmt.channelCount > 0) detailParts.add("${fmt.channelCount}ch")

            return if (detailParts.isNotEmpty()) {
                "$lang (${detailParts.joinToString(", ")})"
            } else {
                lang
            }
        }
    }
}
