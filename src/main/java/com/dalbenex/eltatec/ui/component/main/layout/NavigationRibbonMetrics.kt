/*
 * Derives the ribbon overlay width from the available width and the side insets, all scaled. The
 * content inset is 16 plus the larger inset.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import kotlin.math.max
import kotlin.math.min

data class NavigationRibbonMetrics(
    val width: Float,
    val leading: Float,
    val trailing: Float,
    val scale: Float
) {
    val contentInset: Float = 16f * scale + max(leading, trailing)

    val fitsFullLayout: Boolean
        get() = width >= max(512f * scale, 256f * scale + contentInset * 2)

    /**
     * With scale 1 and insets 0 and 24, the inset is 40, and widths of 512 or more give min(512,
     * width − 80).
     */
    val overlayWidth: Float
        get() =
            if (fitsFullLayout) min(512f * scale, width - contentInset * 2)
            else width
}
