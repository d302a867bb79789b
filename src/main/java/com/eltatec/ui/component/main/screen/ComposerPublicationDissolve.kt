/*
 * Cross-fades a snapshot of the outgoing content over the new content. While capturePending is
 * set, the draw pass records the content into a graphics layer, and the effect copies that layer
 * into a bitmap once two frames have passed. When a generation arrives, the effect turns that
 * bitmap into a shader and animates progress from 0 to 1. The draw pass paints the shader with an
 * alpha that falls as progress rises. The effect then reports the generation through onFinished
 * and releases the bitmap.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A null generation with capturePending set only takes a snapshot. A non-null generation runs the
 * dissolve, and onFinished receives that same generation when it completes.
 */
@Composable
internal fun ComposerPublicationDissolve(
    generation: Long?,
    capturePending: Boolean,
    revision: Any?,
    onFinished: (Long) -> Unit,
    content: @Composable () -> Unit,
) {
    val layer = rememberGraphicsLayer()
    val density = LocalDensity.current.density
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val shader = remember { mutableStateOf<Shader?>(null) }
    val progress = remember { Animatable(0f) }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    // Holding the callback this way lets the running effect call the latest lambda without
    // restarting on each recomposition.
    val finish = rememberUpdatedState(onFinished)
    val measuredSize = remember { mutableStateOf(IntSize.Zero) }
    // Revision and size of the outgoing frame held in the bitmap.
    val capturedRevision = remember { arrayOfNulls<Any>(1) }
    // Set by the draw pass once the layer holds a recording.
    val recorded = remember { booleanArrayOf(false) }

    // Recycles whatever snapshot is still held when the composable leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            paint.shader = null
            bitmap.value?.recycle()
            bitmap.value = null
        }
    }

    // A change in any key cancels the running coroutine, so its finally block releases the bitmap,
    // and the effect then restarts with progress at 0.
    LaunchedEffect(capturePending, revision, measuredSize.value, generation) {
        layer.alpha = 1f
        progress.snapTo(0f)

        if (generation == null && !capturePending) {
            shader.value = null
            bitmap.value?.recycle()
            bitmap.value = null
            recorded[0] = false
            return@LaunchedEffect
        }

        // When system animations are disabled, the fade is skipped and completion is reported at
        // once.
        if (!ValueAnimator.areAnimatorsEnabled() && generation != null) {
            finish.value.invoke(generation)
            return@LaunchedEffect
        }

        // The effect recaptures in the capture-only phase, when no bitmap is held, or when the
        // revision or measured size differs from the stored key. A first run always mismatches
        // because the stored key starts as null.
        if (
            generation == null ||
            bitmap.value == null ||
            capturedRevision[0] != Pair(revision, measuredSize.value)
        ) {
            recorded[0] = false
            val captured = try {
                // Gives up with null after 750 ms if frames stop arriving.
                withTimeoutOrNull(750) {
                    // Wait two frames so the draw pass can record the layer.
                    repeat(2) { withFrameNanos { } }
                    if (
                        !recorded[0] ||
                        layer.size.width <= 0 ||
                        layer.size.height <= 0 ||
                        layer.size.width.toLong() * layer.size.height > 16_000_000L
                    ) {
                        null
                    } else {
                        layer
                            .toImageBitmap()
                            .asAndroidBitmap()
                            .copy(Bitmap.Config.ARGB_8888, false)
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrows cancellation so that a key change can still stop this coroutine. Other
                // failures, including running out of memory, leave no snapshot.
                throw cancellation
            } catch (exception: Exception) {
                null
            } catch (error: OutOfMemoryError) {
                null
            }
            bitmap.value?.recycle()
            bitmap.value = captured
            capturedRevision[0] = Pair(revision, measuredSize.value)
        }
        // In the capture-only phase the bitmap is kept for a later dissolve.
        if (generation == null) {
            return@LaunchedEffect
        }
        try {
            // Below API 33, or if shader creation fails, the shader stays null. The draw pass then
            // shows no overlay, but the animation still runs and completion is still reported.
            shader.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bitmap.value?.let { capturedOutgoing ->
                    runCatching { createSnapShader(capturedOutgoing, density) }.getOrNull()
                }
            } else {
                null
            }
            progress.animateTo(
                targetValue = 1f,
                animationSpec = com.dalbenex.eltatec.ui.component.theme.FcMotion.tweenSpecWithDefaults(
                    com.dalbenex.eltatec.ui.component.theme.FcMotion.Movement.Medium
                ),
            )
            // This is reached only after the animation completes, so a cancelled run never reports
            // its generation.
            finish.value.invoke(generation)
        } finally {
            shader.value = null
            paint.shader = null
            bitmap.value?.recycle()
            bitmap.value = null
        }
    }

    Box(
        modifier = Modifier
            .onSizeChanged { measuredSize.value = it }
            .drawWithContent {
            if (capturePending) {
                // Keep the layer recorded so the effect can capture the outgoing frame.
                layer.record { this@drawWithContent.drawContent() }
                recorded[0] = true
                drawLayer(layer)
            } else {
                drawContent()
            }
            val value = progress.value
            val currentShader = shader.value
            if (ValueAnimator.areAnimatorsEnabled() && generation != null && currentShader != null) {
                // The captured outgoing frame fades out over the new content.
                paint.shader = currentShader
                // For example, a progress of 0.25 gives (1 − 0.25) × 255 = 191.25, which truncates
                // to an alpha of 191.
                paint.alpha = ((1f - value) * 255f).toInt().coerceIn(0, 255)
                drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
                paint.shader = null
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
