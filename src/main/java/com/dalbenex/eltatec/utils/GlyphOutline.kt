/*
 * Holds a TextPaint fixed at text size 100 with the given typeface, plus a cache of shapes keyed
 * by string, each a point list with its ascent.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset

class GlyphOutline(
    typeface: Typeface,
) {
    internal val paint = TextPaint().apply {
        textSize = 100f
        this.typeface = typeface
    }
    internal val shapeCache = mutableMapOf<String, Shape>()

    data class Shape(
        val points: List<Offset>,
        val ascent: Float,
    )
}
