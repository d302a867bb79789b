/*
 * Applies an EXIF orientation to a bitmap by building a matrix that mirrors horizontally and then
 * rotates.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.Matrix

internal fun Bitmap.applyExifOrientation(
    metadata: ExifBitmapOrientation,
): Bitmap {
    // Returns the receiver itself when nothing changes; callers compare identity to decide whether
    // to recycle.
    if (!metadata.flipped && metadata.degrees == 0) {
        return this
    }
    val matrix = Matrix().apply {
        if (metadata.flipped) {
            postScale(-1f, 1f)
        }
        if (metadata.degrees != 0) {
            postRotate(metadata.degrees.toFloat())
        }
    }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
