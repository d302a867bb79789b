/*
 * Returns the ascent of the first line of s as a positive distance above the baseline.
 */
package com.dalbenex.eltatec.utils

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.max

fun measureAscent(
    paint: TextPaint,
    s: String,
): Float {
    // The width is the text width rounded up plus one, at least 1, so s lays out on a single line.
    // An empty s gets width 1.
    val layout = StaticLayout.Builder.obtain(
        s,
        0,
        s.length,
        paint,
        max(1, ceil(paint.measureText(s)).toInt() + 1)
    )
        .setIncludePad(false)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setUseLineSpacingFromFallbacks(true)
        .build()
    // Line ascent is negative above the baseline, hence the negation.
    return -layout.getLineAscent(0).toFloat()
}
