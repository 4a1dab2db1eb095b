/*
 * Builds and shows a full-screen dialog with a four-digit PIN keypad, built entirely in code. It
 * has two modes. In verify mode it checks the entered PIN against SettingsPrefs. In change mode it
 * first checks the current PIN, then saves a second entry as the new PIN. The digit keys, the
 * confirm button and the phase logic all read and write the local currentPin and phase variables,
 * which their click listeners capture. Views are built and wired first, then the dialog is shown,
 * and only after that does the first key take focus.
 */
package com.brilato.coldplayer.ui.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.prefs.SettingsPrefs

/**
 * The constructor is private, so nothing outside can create an instance; callers use the companion
 * functions, which build a Dialog and return it.
 */
class PinDialog private constructor() {

    companion object {

        /**
         * Verify mode: a single entry of four digits. onResult(true) fires only when
         * SettingsPrefs.checkPin accepts the entry. Closing the dialog any other way never calls
         * onResult.
         */
        fun verify(context: Context, onResult: (Boolean) -> Unit = {}): Dialog =
            showInternal(context, verifyOnly = true, onResult)

        /**
         * Change mode: the user first enters the current PIN, then a new PIN, which is saved
         * before onResult(true) fires.
         */
        fun show(context: Context, onResult: (Boolean) -> Unit = {}): Dialog =
            showInternal(context, verifyOnly = false, onResult)

        private fun showInternal(
            context: Context,
            verifyOnly: Boolean,
            onResult: (Boolean) -> Unit
        ): Dialog {
            val density = context.resources.displayMetrics.density
            // The application context is what gets passed to SettingsPrefs, while the dialog's
            // views use the caller's context.
            val appCtx = context.applicationContext

            // The fullscreen theme drops the title bar. Further down, the window is narrowed to
            // 380dp and its background made transparent.
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

            // Holds zero to four digit characters. The keypad listeners and the confirm listener
            // all reset it to "" in several places.
            var currentPin = ""
            // 1 = entering the current PIN, 2 = entering the new PIN
            var phase = 1

            // These are declared lateinit so the listeners can refer to them; each is assigned
            // below before any click can run.
            lateinit var titleText: TextView
            lateinit var errorText: TextView
            lateinit var confirmBtn: TextView

            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
                // The DD alpha byte makes this black background mostly opaque, not solid.
                setBackgroundColor(Color.parseColor("#DD000000"))
                gravity = Gravity.CENTER_HORIZONTAL
            }

            titleText = TextView(context).apply {
                // The title starts out naming the mode; in change mode it is replaced when phase 2
                // begins.
                text = if (verifyOnly) context.getString(R.string.cat_settings_require_pin).uppercase() else context.getString(R.string.pin_enter_current).uppercase()
                textSize = 14f
                setTextColor(Color.parseColor("#A0F0EF"))
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.08f
                gravity = Gravity.CENTER
            }
            root.addView(titleText)

            // This is the first of three weight-1 spacers. Together with the keypad group's weight
            // of 4 they split the free height by a total weight of 7, so the keypad gets 4/7 and
            // each spacer 1/7.
            root.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, 0, 1f) })

            val pinDots = mutableListOf<TextView>()
            val dotsRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            // Exactly four dots, one for each of the four PIN digits that the key handler allows.
            for (i in 0 until 4) {
                val dot = TextView(context).apply {
                    text = "\u2014"
                    textSize = 22f
                    setTextColor(Color.parseColor("#A0F0EF"))
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        (36 * density).toInt(), (36 * density).toInt()
                    ).apply { marginStart = (6 * density).toInt(); marginEnd = (6 * density).toInt() }
                }
                pinDots.add(dot)
                dotsRow.addView(dot)
            }
            root.addView(dotsRow)

            root.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, 0, 1f) })

            confirmBtn = TextView(context).apply {
                text = if (verifyOnly) context.getString(R.string.cat_settings_require_pin) else context.getString(R.string.pin_change)
                textSize = 13f
                setTextColor(Color.parseColor("#A0F0EF"))
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                // Kept hidden until currentPin reaches four digits; the key handlers and the
                // confirm handler switch it back and forth.
                visibility = View.GONE
                setPadding((16 * density).toInt(), (6 * density).toInt(), (16 * density).toInt(), (6 * density).toInt())
                setBackgroundResource(R.drawable.bg_dialog_item)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val cancelBtn = TextView(context).apply {
                text = context.getString(R.string.pin_cancel)
                textSize = 13f
                setTextColor(Color.parseColor("#A0F0EF"))
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                setPadding((16 * density).toInt(), (6 * density).toInt(), (16 * density).toInt(), (6 * density).toInt())
                setBackgroundResource(R.drawable.bg_dialog_item)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (12 * density).toInt() }
            }
            // Cancel only closes the dialog, so onResult is not called on this path.
            cancelBtn.setOnClickListener { dialog.dismiss() }

            errorText = TextView(context).apply {
                text = ""
                textSize = 12f
                setTextColor(Color.parseColor("#FF6B6B"))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (4 * density).toInt() }
            }

            val keypadGroup = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 4f
                )
            }

            // The error line sits at the top of the keypad group, so it shares the keypad's
            // weighted height.
            keypadGroup.addView(errorText)

            val keyViews = mutableListOf<TextView>()
            // The bottom row mixes control keys with the 0 key. CLEAR and DEL are matched by these
            // literal names and shown as symbols.
            val rows = listOf(
                listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("CLEAR", "0", "DEL")
            )
            for (rowKeys in rows) {
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                    )
                }
                for (key in rowKeys) {
                    val btn = TextView(context).apply {
                        text = when (key) { "CLEAR" -> "\u2715"; "DEL" -> "\u232b"; else -> key }
                        // The two symbol keys use a smaller text size than the digit keys.
                        textSize = if (key in listOf("CLEAR", "DEL")) 14f else 18f
                        setTextColor(Color.WHITE)
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                        isClickable = true
                        isFocusable = true
                        val m = (3 * density).toInt()
                        // A width of 0 with weight 1 gives each of the three keys in a row the
                        // same width; a height of MATCH_PARENT fills the row's weighted height.
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                        ).apply { setMarginStart(m); setMarginEnd(m); topMargin = m; bottomMargin = m }
                        setBackgroundResource(R.drawable.bg_dialog_item)
                    }
                    btn.setOnClickListener {
                        // Any key press clears the error shown after a wrong PIN.
                        errorText.text = ""
                        when {
                            key == "CLEAR" -> {
                                currentPin = ""
                                updatePinDots(pinDots, currentPin)
                                confirmBtn.visibility = View.GONE
                            }
                            key == "DEL" -> {
                                // DEL on an empty PIN changes nothing, but the dots and the button
                                // are still refreshed.
                                if (currentPin.isNotEmpty()) currentPin = currentPin.dropLast(1)
                                updatePinDots(pinDots, currentPin)
                                confirmBtn.visibility = if (currentPin.length == 4) View.VISIBLE else View.GONE
                            }
                            else -> {
                                // A fifth digit is ignored. For example, "123" plus 4 gives "1234"
                                // and shows confirm; pressing 5 after that leaves "1234".
                                if (currentPin.length < 4) {
                                    currentPin += key
                                    updatePinDots(pinDots, currentPin)
                                    confirmBtn.visibility = if (currentPin.length == 4) View.VISIBLE else View.GONE
                                }
                            }
                        }
                    }
                    keyViews.add(btn)
                    row.addView(btn)
                }
                keypadGroup.addView(row)
            }

            root.addView(keypadGroup)

            root.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, 0, 1f) })

            val btnRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            btnRow.addView(cancelBtn)
            btnRow.addView(confirmBtn)
            root.addView(btnRow)

            confirmBtn.setOnClickListener {
                // This guard repeats the length check, so a click can only act on a full
                // four-digit entry.
                if (currentPin.length != 4) return@setOnClickListener
                when {
                    verifyOnly -> {
                        // A wrong PIN shows the error, clears the entry and hides confirm; the
                        // dialog stays open for another try.
                        if (SettingsPrefs.checkPin(appCtx, currentPin)) {
                            onResult(true); dialog.dismiss()
                        } else {
                            errorText.text = context.getString(R.string.pin_wrong)
                            currentPin = ""; updatePinDots(pinDots, currentPin); confirmBtn.visibility = View.GONE
                        }
                    }
                    // Change mode, step one: a correct current PIN switches to phase 2 and resets
                    // the entry and title for the new PIN.
                    phase == 1 -> {
                        if (SettingsPrefs.checkPin(appCtx, currentPin)) {
                            currentPin = ""; phase = 2; titleText.text = context.getString(R.string.pin_enter_new).uppercase()
                            updatePinDots(pinDots, currentPin)
                            confirmBtn.visibility = View.GONE; errorText.text = ""
                        } else {
                            errorText.text = context.getString(R.string.pin_wrong)
                            currentPin = ""; updatePinDots(pinDots, currentPin); confirmBtn.visibility = View.GONE
                        }
                    }
                    else -> {
                        // Phase 2 saves the four digits just entered as the new PIN, then reports
                        // success and closes.
                        SettingsPrefs.setPin(appCtx, currentPin)
                        onResult(true); dialog.dismiss()
                    }
                }
            }

            dialog.setContentView(root)
            dialog.window?.apply {
                setGravity(Gravity.CENTER)
                // The window is 380dp wide, scaled by density (on a density of 2.0 that is 760px),
                // and fills the screen height; a touch outside it closes the dialog.
                setLayout((380 * density).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.6f)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            dialog.setCanceledOnTouchOutside(true)
            // Only key-down events are handled. Back or Escape closes the dialog and consumes the
            // event; any other key returns false, so normal handling such as focus movement goes
            // on.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                        dialog.dismiss()
                        true
                    }
                    else -> false
                }
            }
            dialog.show()
            // Focus is requested after show(), when the views are attached, so key navigation
            // starts on the "1" key.
            keyViews.firstOrNull()?.requestFocus()
            return dialog
        }

        /**
         * Fills one dot for each entered digit and shows a dash for each digit still missing. For
         * example, pin "12" gives two filled dots followed by two dashes.
         */
        private fun updatePinDots(dots: List<TextView>, pin: String) {
            dots.forEachIndexed { i, dot ->
                dot.text = if (i < pin.length) "\u25CF" else "\u2014"
            }
        }

    }
}
