/*
 * Holds a bitmap orientation as a flip flag and rotation degrees; swapsAxes is true only for 90
 * and 270.
 */
package com.dalbenex.eltatec.utils

internal data class ExifBitmapOrientation(
    val flipped: Boolean,
    val degrees: Int,
) {
    val swapsAxes: Boolean
        get() = degrees == 90 || degrees == 270
}
