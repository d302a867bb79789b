/*
 * Draws the shared grain bitmap, repeated along both axes, over a composable's whole area. JvmName
 * fixes the generated class name for this file's top-level functions.
 */
@file:JvmName("GrainKt")

package com.dalbenex.eltatec.ui.component.common

import android.graphics.BitmapShader
import android.graphics.Shader

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/**
 * Overlay that tiles the [Grain] noise bitmap across the bounds of [modifier].
 */
@Composable
fun GrainOverlay(modifier: Modifier = Modifier) {
    // Built once per composition; reading Grain.tile here creates the lazy tile on first use.
    val paint = remember {
        val paint = Paint()
        paint.asFrameworkPaint().shader = BitmapShader(
            Grain.tile,
            Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT,
        )
        paint
    }
    // The rectangle spans the full canvas size, and REPEAT tiling fills any area larger than the
    // tile.
    Canvas(modifier) { drawIntoCanvas { canvas -> canvas.drawRect(size.toRect(), paint) } }
}
