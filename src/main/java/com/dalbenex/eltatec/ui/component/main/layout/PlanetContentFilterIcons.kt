/*
 * Holds two bitmap painters made from resources. Each is built on its first read and then reused
 * for this instance; the posts and events getters only read those lazy values.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter

internal class PlanetContentFilterIcons(
    @JvmField val resources: Resources
) {
    /**
     * lazy with only an initializer is synchronized, so concurrent first reads still create one
     * painter.
     */
    private val postsPainter = lazy(PlanetIconPainterProvider(this, 0))
    private val eventsPainter = lazy(PlanetIconPainterProvider(this, 1))

    val posts: BitmapPainter
        get() = postsPainter.value

    val events: BitmapPainter
        get() = eventsPainter.value
}

/** The whole [image] at low filter quality; Java cannot call BitmapPainter's value-class constructor. */
internal fun bitmapPainter(image: ImageBitmap): BitmapPainter = BitmapPainter(image)
