package com.dalbenex.eltatec.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A submit button that SubmitButtonListener animates: its width runs to [targetSize] (the outline
 * turns grey there) and a ring then fills with [animatedProgress].
 */
class SubmitButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Share of the ring drawn, 0..1. */
    var animatedProgress = 0f

    /** Current width in px; 0 draws the full width. */
    var animatedSize = 0

    /** Width in px the button shrinks to. */
    var targetSize = 0

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Paint of the progress ring, kept apart from [paint], whose outline turns grey at [targetSize]. */
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        val w = if (animatedSize > 0) animatedSize.toFloat() else width.toFloat()
        val left = (width - w) / 2f
        val r = height / 2f
        canvas.drawRoundRect(left, 0f, left + w, height.toFloat(), r, r, paint)
        if (animatedProgress > 0f) {
            val inset = progressPaint.strokeWidth / 2f
            canvas.drawArc(left + inset, inset, left + w - inset, height - inset, -90f, 360f * animatedProgress, false, progressPaint)
        }
    }
}
