package com.dalbenex.eltatec.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.withContext

/** Renders [content] off screen at the given pixel size and returns it as a half-float (RGBA_F16) bitmap, as the export encoder takes it. */
suspend fun Activity.captureComposable(widthPx: Int, heightPx: Int, content: @Composable () -> Unit): Bitmap =
    withContext(Dispatchers.Main) {
        val root = window.decorView as ViewGroup
        val view = ComposeView(this@captureComposable).apply {
            translationX = -widthPx.toFloat() * 2
            setContent(content)
        }
        root.addView(view, ViewGroup.LayoutParams(widthPx, heightPx))
        try {
            awaitFrame()
            view.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, widthPx, heightPx)
            Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.RGBA_F16).also { view.draw(Canvas(it)) }
        } finally {
            root.removeView(view)
        }
    }
