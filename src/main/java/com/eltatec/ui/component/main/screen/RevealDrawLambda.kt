/*
 * Draws a composable's content with an optional dissolve. With no key, it draws normally,
 * optionally through a GraphicsLayer. With a key, it records the content once and each frame reads
 * progress clamped to 0..1. It then draws a runtime-shader rectangle on API 33+, fades a bitmap,
 * or fades the recorded layer. drawnFlags[0] is a shared flag that keeps recording state across
 * frames.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas

class RevealDrawLambda(
    val key: Long?,
    val layerEnabled: Boolean,
    val layer: GraphicsLayer,
    val drawnFlags: BooleanArray,
    val progress: Animatable<*, *>,
    val bitmapState: MutableState<*>,
    val shaderState: MutableState<*>,
    val paint: Paint,
    val scale: Float,
) : Function1<ContentDrawScope, Unit> {
    override fun invoke(scope: ContentDrawScope) {
        val dissolveKey = key
        val revealLayer = layer
        val recorded = drawnFlags
        // A null key means no dissolve is running.
        if (dissolveKey == null) {
            if (layerEnabled) {
                // Re-recorded every frame, so the layer holds the latest content; when a key
                // arrives, the flag is already true and that last frame is what dissolves.
                with(scope) { revealLayer.record { scope.drawContent() } }
                recorded[0] = true
                scope.drawLayer(revealLayer)
            } else {
                scope.drawContent()
            }
        } else {
            // capture the content layer once
            if (!recorded[0]) {
                with(scope) { revealLayer.record { scope.drawContent() } }
                recorded[0] = true
            }
            val dissolveBitmap = bitmapState.value as Bitmap?
            val dissolveShader = shaderState.value as Shader?
            val frameProgress = (progress.value as Number).toFloat().coerceIn(0f, 1f)
            if (dissolveBitmap != null) {
                val platformCanvas = scope.drawContext.canvas
                val dissolvePaint = paint
                // The shader is set even on the fallback path, and may be null there.
                dissolvePaint.shader = dissolveShader
                // RuntimeShader exists only from API 33, so both the version check and the type
                // check are required before using it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && dissolveShader is RuntimeShader) {
                    // API 33+: runtime shader dissolve
                    DustShaderHelper.setProgress(dissolveShader, frameProgress)
                    // Full paint alpha leaves all transparency to the shader's output.
                    dissolvePaint.alpha = 255
                    // extend the drawn area beyond the bounds by a margin scaled with density
                    val bleed = 40f * scale
                    val canvas = platformCanvas.nativeCanvas
                    canvas.drawRect(-bleed, -bleed, scope.size.width + bleed, scope.size.height + bleed, dissolvePaint)
                } else {
                    // fallback: fade the captured bitmap out
                    dissolvePaint.alpha = (255 * (1f - frameProgress)).toInt()
                    val canvas = platformCanvas.nativeCanvas
                    canvas.drawBitmap(dissolveBitmap, 0f, 0f, dissolvePaint)
                }
            } else {
                // no captured bitmap: fade the recorded layer out
                revealLayer.alpha = 1f - frameProgress
                scope.drawLayer(revealLayer)
            }
        }
    }
}
