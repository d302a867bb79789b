package com.dalbenex.eltatec.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.withContext

/**
 * Bitmaps an export renders instead of loading images, keyed by image URL; null outside an export.
 */
val LocalExportImages: ProvidableCompositionLocal<Map<String, Bitmap>?> = compositionLocalOf { null }

/** The page an export is drawn on: the content over the theme's background. */
@Composable
fun ExportScreenshotLayout(content: @Composable () -> Unit) {
    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
        content()
    }
}

/**
 * Renders [content] off screen, [widthPx] wide at its natural height, into a half-float extended
 * sRGB bitmap (what the gallery encoder takes); the composition joins [compositionContext] so it
 * reads the caller's composition locals.
 */
suspend fun Activity.renderColorManagedExport(
    widthPx: Int,
    compositionContext: CompositionContext,
    content: @Composable () -> Unit,
): Bitmap = withContext(Dispatchers.Main) {
    val root = window.decorView as ViewGroup
    val view = ComposeView(this@renderColorManagedExport).apply {
        translationX = -widthPx.toFloat() * 2
        setParentCompositionContext(compositionContext)
        setContent(content)
    }
    root.addView(view, ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
    try {
        awaitFrame()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val heightPx = view.measuredHeight
        view.layout(0, 0, widthPx, heightPx)
        Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.RGBA_F16, true, ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB))
            .also { view.draw(Canvas(it)) }
    } finally {
        root.removeView(view)
    }
}
