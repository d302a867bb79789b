package com.eltatec.ui.component.main.screen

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
