/*
 * Reads a 16-bit half-precision float at an absolute byte index and widens it to Float.
 */
package com.dalbenex.eltatec.utils

import android.annotation.SuppressLint
import android.util.Half
import java.nio.ByteBuffer

@SuppressLint("HalfFloat")
internal fun ByteBuffer.readHalfFloat(index: Int): Float =
    Half.toFloat(getShort(index))
