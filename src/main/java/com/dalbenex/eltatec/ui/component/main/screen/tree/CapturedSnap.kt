/*
 * Wraps content whose drawing is recorded into a graphics layer on every frame. When capturing
 * becomes true, it waits one frame, copies the layer into a bitmap and, where supported, builds a
 * snap shader from it. It then freezes on that picture and calls onCaptured, even when the capture
 * failed. When snapped becomes true, progress animates from 0 to 1, driving either the shader or a
 * fade of the bitmap. Setting snapped to false resets progress and unfreezes, showing live content
 * again. The capture should finish before snapped turns true, or the animation plays over live
 * content.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import com.eltatec.ui.component.main.screen.DustShaderHelper
import com.eltatec.ui.component.main.screen.createSnapShader
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun CapturedSnap(
    capturing: Boolean,
    snapped: Boolean,
    onCaptured: () -> Unit,
    content: @Composable () -> Unit
) {
    val layer = rememberGraphicsLayer()
    val density = LocalDensity.current.density
    val progress = remember { Animatable(0f) }

    val shaderPaint = remember { 
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG) 
    }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var shader by remember { mutableStateOf<android.graphics.Shader?>(null) }
    var frozen by remember { mutableStateOf(false) }
    // Keeps the newest callback for the end of the capture coroutine without restarting it when
    // the lambda changes.
    val captured by rememberUpdatedState(onCaptured)

    // Frees the snapshot bitmap when the composable leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            shaderPaint.shader = null
            bitmap?.recycle()
            bitmap = null
        }
    }

    LaunchedEffect(capturing) {
        if (!capturing) return@LaunchedEffect
        val picture = try {
            // Gives up after 500 ms, and a timeout counts as a failed capture.
            withTimeoutOrNull(500) {
                // Waits one frame so the layer has been recorded at its current size.
                withFrameNanos { }
                val size = layer.size
                val pixels = size.width.toLong() * size.height.toLong()
                // Rejects empty layers and anything over 16,000,000 pixels; 4000×4000 is exactly
                // the limit and passes.
                if (size.width <= 0 || size.height <= 0 || pixels > 2_000_000L * 8L) {
                    return@withTimeoutOrNull null
                }
                // Copies into an immutable ARGB_8888 bitmap so the pixels no longer depend on the
                // layer.
                layer.toImageBitmap().asAndroidBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, false)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so a changed capturing value stops this effect.
            throw e
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        // Frees any earlier snapshot before replacing it.
        bitmap?.recycle()
        bitmap = picture
        // Needs API 33 and enabled animations; otherwise the bitmap fade below is used.
        shader = if (android.os.Build.VERSION.SDK_INT >= 33 && picture != null && android.animation.ValueAnimator.areAnimatorsEnabled()) {
            runCatching {
                createSnapShader(picture, density)
            }.getOrElse { null }
        } else null
        // Frozen is set even on failure; with no snapshot, drawing falls back to the live layer.
        frozen = true
        captured()
    }

    LaunchedEffect(snapped) {
        if (snapped) {
            progress.animateTo(1f, animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
        } else {
            // Resetting progress before unfreezing keeps a stale frame from showing.
            progress.snapTo(0f)
            frozen = false
        }
    }

    Box(
        modifier = Modifier.drawWithContent {
            // The live content is always recorded into the layer so it can be captured
            layer.record { this@drawWithContent.drawContent() }
            val snapshot = bitmap
            val snapShader = shader
            // A null snapshot (not captured or failed) shows live content.
            if (!frozen || snapshot == null) {
                drawLayer(layer)
            } else if (snapShader != null) {
                // Reading progress here redraws each frame of the snap animation.
                DustShaderHelper.setProgress(snapShader as android.graphics.RuntimeShader, progress.value)
                shaderPaint.shader = snapShader
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, shaderPaint)
                }
            } else {
                // Fallback fade: at progress 0.25 the snapshot is drawn at alpha 0.75.
                drawImage(snapshot.asImageBitmap(), alpha = 1f - progress.value)
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
