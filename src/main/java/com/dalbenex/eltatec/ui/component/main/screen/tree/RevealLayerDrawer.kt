/*
 * Draws composable content with a reveal transition driven by an animated progress value. Before
 * reveal, content is recorded into a GraphicsLayer and drawn from it. After reveal, progress
 * drives a runtime shader over the snapshot, a fading bitmap, or a fading layer, depending on
 * which state is present.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas

import com.eltatec.ui.component.main.screen.DustShaderHelper

class RevealLayerDrawer(
    val layer: GraphicsLayer,
    val progress: Animatable<Float, AnimationVector1D>,
    val revealed: MutableState<Boolean>,
    val snapshot: MutableState<Bitmap?>,
    val shader: MutableState<Shader?>,
    val paint: Paint,
    val padding: Float
) : Function1<ContentDrawScope, Unit> {

    override fun invoke(scope: ContentDrawScope) {
        val view = scope
        if (!revealed.value) {
            // Record the content into the layer, then draw the layer
            with(view) {
                // Re-recording on every frame keeps the layer current, so the fallback branch
                // below draws the last recorded frame.
                layer.record { view.drawContent() }
            }
            view.drawLayer(layer)
            return
        }
        val bmp = snapshot.value
        val shd = shader.value
        // Clamping keeps alpha within 0..255 and shader progress within 0..1 even if the animation
        // overshoots.
        val value = progress.value.coerceIn(0f, 1f)
        if (bmp != null) {
            val canvas = scope.drawContext.canvas
            paint.shader = shd
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shd is RuntimeShader) {
                DustShaderHelper.setProgress(shd, value)
                paint.alpha = 255
                // The rectangle extends padding * 40 pixels past every edge, for example 40 px on
                // each side when padding is 1, so the shader can draw beyond the content bounds.
                val width = view.size.width + padding * 40F
                val height = view.size.height + padding * 40F
                canvas.nativeCanvas.drawRect(
                    -padding * 40F,
                    -padding * 40F,
                    width,
                    height,
                    paint
                )
            } else {
                // Fades linearly: progress 0.25 gives 0.75 * 255 = 191.25, truncated to 191.
                paint.alpha = ((1.0F - value) * 255).toInt()
                canvas.nativeCanvas.drawBitmap(bmp, 0.0F, 0.0F, paint)
            }
        } else {
            layer.alpha = 1.0F - value
            view.drawLayer(layer)
        }
    }
}
