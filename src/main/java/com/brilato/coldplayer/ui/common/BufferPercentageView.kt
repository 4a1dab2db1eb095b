/*
 * Draws a rounded overlay with a left accent stripe and a centred loading label showing a
 * percentage or an ellipsis. show() makes the view visible at once. hide() fades a shared
 * fadeAlpha from 255 to 0, which onDraw applies to each paint, and then sets the view GONE.
 * onMeasure sizes the view for its widest possible label.
 */
package com.brilato.coldplayer.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.brilato.coldplayer.R

class BufferPercentageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val accentColor = context.getColor(R.color.accent)
    private val bgColor = 0xCC000000.toInt()
    private val textColor = 0xFFFFFFFF.toInt()

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bgColor
        style = Paint.Style.FILL
    }
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = spToPx(12f)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val bgRect = RectF()

    private val cornerRadius = dpToPx(6f)
    private val accentWidth = dpToPx(3f)
    private val padH = dpToPx(10f)
    private val padV = dpToPx(5f)

    /**
     * -1 means indeterminate; any other value is 0–100.
     */
    private var percentage: Int = 0
    private var isVisible = false
    private var fadeAnimator: ValueAnimator? = null
    private var fadeAlpha = 255

    init {
        isFocusable = false
        isClickable = false
    }

    // Negative percentage means indeterminate progress.
    fun show(percentage: Int) {
        // Example: 150 becomes 100, -5 becomes -1 and 42 stays 42.
        this.percentage = if (percentage < 0) -1 else percentage.coerceIn(0, 100)
        fadeAnimator?.cancel()
        if (!isVisible) {
            isVisible = true
            fadeAlpha = 255
            visibility = VISIBLE
        }
        invalidate()
    }

    fun hide() {
        if (!isVisible) return
        fadeAnimator?.cancel()
        // Each animation frame stores the value in fadeAlpha and redraws, going from 255 to 0 over
        // 300 ms.
        fadeAnimator = ValueAnimator.ofInt(255, 0).apply {
            duration = 300
            addUpdateListener {
                fadeAlpha = it.animatedValue as Int
                invalidate()
            }
            start()
        }
        postDelayed({
            // A show() that cancels the fade early leaves fadeAlpha above 0, and this check then
            // keeps the view shown.
            if (fadeAlpha <= 0) {
                isVisible = false
                visibility = GONE
            }
        }, 350)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isVisible && fadeAlpha <= 0) return

        val a = fadeAlpha

        // Dark background
        bgPaint.alpha = (a * 0.80f).toInt()
        bgRect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint)

        // Accent left edge
        accentPaint.alpha = a
        val accentRect = RectF(0f, 0f, accentWidth, height.toFloat())
        canvas.drawRoundRect(accentRect, cornerRadius, cornerRadius, accentPaint)
        canvas.drawRect(accentWidth - cornerRadius, 0f, accentWidth, height.toFloat(), accentPaint)

        // Text
        textPaint.alpha = a
        // Centres text between the left padding and the right padding. Example in px: width 120,
        // stripe 3 and padH 10 give 13 + (120 - 3 - 20) / 2 = 61.5.
        val cx = accentWidth + padH + (width - accentWidth - padH * 2) / 2f
        // ascent is negative, so subtracting half of descent + ascent puts the text's vertical
        // middle at height/2.
        val cy = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(displayText(), cx, cy, textPaint)
    }

    private fun displayText(): String =
        if (percentage < 0) "${context.getString(R.string.rebuffer_loading)} …"
        else "${context.getString(R.string.rebuffer_loading)} $percentage%"

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textStr = context.getString(R.string.rebuffer_loading)
        textPaint.textSize = spToPx(12f)
        // Sizing for the wider of the "100%" and ellipsis labels keeps the width steady as the
        // value changes.
        val textW = maxOf(
            textPaint.measureText("$textStr 100%"),
            textPaint.measureText("$textStr …"),
        )
        val desiredW = (accentWidth + padH + textW + padH).toInt()
        // Height reserves at least 14 sp of text room plus vertical padding.
        val desiredH = (padV + maxOf(textPaint.textSize, spToPx(14f)) + padV).toInt()
        // resolveSize keeps the desired size unless the parent spec is exact or caps it lower.
        val w = resolveSize(desiredW, widthMeasureSpec)
        val h = resolveSize(desiredH, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density
    /**
     * Example: 12 sp at font scale 1.3 and density 2 gives 31.2 px.
     */
    private fun spToPx(sp: Float): Float = sp * resources.configuration.fontScale * resources.displayMetrics.density
}
