package com.dalbenex.eltatec.ui.component.common

import android.graphics.Bitmap
import com.dalbenex.eltatec.utils.noise

/**
 * Noise tile used by [GrainOverlay].
 */
object Grain {
    // Built lazily on first use.
    val tile: Bitmap by lazy { synthesizeGrainTile() }

    /** A square of grey pixels, each of its own pseudo-random shade, at low alpha so it only grains what lies under it. */
    private fun synthesizeGrainTile(size: Int = 128): Bitmap {
        val pixels = IntArray(size * size) { index ->
            val shade = (noise(index, 7) * 255).toInt()
            (0x10 shl 24) or (shade shl 16) or (shade shl 8) or shade
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
