package com.eltatec.ui.component.main.screen

import kotlin.math.roundToInt

/**
 * The size content is laid out for, as the pixel-size string requests carry as resolutionRatio.
 * The square page records a default; a screen that measured its own area sets an override while
 * it holds [cacheToken]. Reads and writes lock on this object.
 */
object ContentRenderMeasurements {
    /** The screen whose measured size is the override; null when none holds it. */
    @JvmField
    var cacheToken: Any? = null

    @JvmField
    var overrideRenderSize: String? = null

    @JvmField
    var defaultRenderSize: String? = null

    /** The size sent with app_init. */
    val measurementKey: String?
        get() = getMeasuredSize()
}

/** The override size while a screen holds the token, else the default; null before any measurement. */
fun getMeasuredSize(): String? = synchronized(ContentRenderMeasurements) {
    ContentRenderMeasurements.overrideRenderSize?.takeIf { ContentRenderMeasurements.cacheToken != null }
        ?: ContentRenderMeasurements.defaultRenderSize
}

/** "WxH" in whole pixels for a size given in dp (or px with density 1); null for an empty size. */
fun toPixelSizeString(width: Float, height: Float, density: Float): String? {
    val w = (width * density).roundToInt()
    val h = (height * density).roundToInt()
    return if (w > 0 && h > 0) "${w}x$h" else null
}
