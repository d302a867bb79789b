package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Bitmaps an export renders instead of loading images, keyed by image URL; null outside an export.
 */
val LocalExportImages: ProvidableCompositionLocal<Map<String, Bitmap>?> = compositionLocalOf { null }
