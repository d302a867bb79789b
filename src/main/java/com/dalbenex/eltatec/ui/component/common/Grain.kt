package com.dalbenex.eltatec.ui.component.common

import android.graphics.Bitmap

/**
 * Noise tile used by [GrainOverlay].
 */
object Grain {
    // Built lazily on first use.
    val tile: Bitmap by lazy { synthesizeGrainTile() }
}
