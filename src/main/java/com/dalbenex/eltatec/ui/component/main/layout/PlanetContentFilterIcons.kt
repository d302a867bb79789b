package com.dalbenex.eltatec.ui.component.main.layout

import android.content.res.Resources
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.dalbenex.eltatec.R

private class PlanetContentFilterIcons(
    private val resources: Resources
) {
    /**
     * Each bitmap loads only when its getter is first read, then the same painter is reused.
     */
    private val postsPainter = lazy { resources.gameIconPainter(R.drawable.comment24) }
    private val eventsPainter = lazy { resources.gameIconPainter(R.drawable.ic_baseline_schedule_24) }

    val posts: BitmapPainter
        get() = postsPainter.value

    val events: BitmapPainter
        get() = eventsPainter.value
}
