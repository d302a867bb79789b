/*
 * Prepares everything a progressive backdrop draws with and hands it to BackdropContentDrawer. A
 * fade start derived from fadeDistance shapes 33 gradient stops that three brushes share. The
 * effect layer is sized to the node plus a blur margin and shrunk by 1/density. It gets a chain of
 * two runtime shaders on API 33+ when shaders exist, a plain blur from API 31 otherwise, and no
 * effect below 31, in Scrim quality or at zero radius.
 */
package com.dalbenex.eltatec.ui.component.common

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * Mutates the objects it is given: uniforms on both shaders, renderEffect on effectLayer and
 * compositingStrategy on contentLayer.
 */
internal class BackdropCacheDrawer(
    private val tint: Color,
    private val fadeDistance: Dp?,
    private val blurRadius: Dp,
    private val state: ProgressiveBackdropState,
    private val effectLayer: GraphicsLayer,
    private val quality: BackdropQuality,
    private val shaders: ProgressiveBackdropShaders?,
    private val direction: BackdropDirection,
    private val contentLayer: GraphicsLayer,
    private val offsetState: State<Offset>,
) : (CacheDrawScope) -> DrawResult {
    override fun invoke(scope: CacheDrawScope): DrawResult {
        // Fraction of the height where the fade starts: 40dp at density 2 on a 400px node gives 1
        // - 80/400 = 0.8; a distance past the height clamps to 0, and null means 0.
        val fadeProgress = fadeDistance
            ?.let { value -> 1f - with(scope) { value.toPx() } / scope.size.height.coerceAtLeast(1f) }
            ?.coerceIn(0f, 0.9999f)
            ?: 0f
        // Each stop pairs a gradient position with a progress that stays 0 until fadeProgress and
        // then rises linearly to 1; Bottom mirrors the position first. With fadeProgress 0.8 and
        // Top, position 0.9 gives 0.1 / 0.2 = 0.5.
        val scrimStops = (0..BackdropScrimSteps).map { step ->
            val position = step / BackdropScrimSteps.toFloat()
            val directedPosition = if (direction == BackdropDirection.Top) position else 1f - position
            position to ((directedPosition - fadeProgress) / (1f - fadeProgress).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        }
        // The tint's alpha is replaced by 0.125 times the eased progress.
        val scrimBrush = Brush.verticalGradient(
            *scrimStops.map { (position, progress) ->
                position to tint.copy(
                    alpha = BackdropScrimStartAlpha * progress.easeProgress(direction),
                )
            }.toTypedArray(),
        )
        // (progress - 0.75) / 0.25 maps the last quarter of progress onto 0..1 before easing, e.g.
        // 0.875 gives 0.5; Uniform quality also multiplies by the eased progress.
        val maskBrush = Brush.verticalGradient(
            *scrimStops.map { (position, progress) ->
                position to Color.Black.copy(
                    alpha = ((progress - 0.75f) / 0.25f).easeProgress(direction) *
                        (if (quality == BackdropQuality.Uniform) progress.easeProgress(direction) else 1f),
                )
            }.toTypedArray(),
        )
        // Downscale factor for the effect layer: at density 3 it is 1/3, and below density 1 it
        // stays 1.
        val feather = (1f / scope.density).coerceAtMost(1f)
        // Only Top applies the maskBrush-style last-quarter ramp here; Bottom uses a factor of 1.
        val topMaskBrush = Brush.verticalGradient(
            *scrimStops.map { (position, progress) ->
                val exitMask = if (direction == BackdropDirection.Top)
                    ((progress - 0.75f) / 0.25f).easeProgress(direction) else 1f
                position to tint.copy(
                    alpha = progress.easeProgress(direction) * BackdropExitMaskAlpha * exitMask,
                )
            }.toTypedArray(),
        )
        val blurPx = with(scope) { blurRadius.toPx() }.coerceIn(0f, with(scope) { 64.dp.toPx() })
        // Extra room around the content so the blur has pixels to sample at the edges.
        val padding = ceil(2f + blurPx * 3f)
        // With blurPx 10, padding is 32, and a 1080px-wide node at density 3 gives ceil(1144 / 3)
        // = 382; sizes never drop below 1.
        val layerWidth = ceil(((scope.size.width + padding * 2f) * feather)).toInt().coerceAtLeast(1)
        val layerHeight = ceil(((scope.size.height + padding * 2f) * feather)).toInt().coerceAtLeast(1)
        val layerSize = IntSize(layerWidth, layerHeight)
        // The state's area in downscaled layer coordinates, clamped to the layer bounds, is sent
        // to the shaders as the crop uniform.
        val clipLeft = ((padding + offsetState.value.x) * feather).coerceAtLeast(0f)
        val clipTop = ((padding + offsetState.value.y) * feather).coerceAtLeast(0f)
        val clipRight = ((padding + offsetState.value.x + state.size.width) * feather).coerceAtMost(layerWidth.toFloat())
        val clipBottom = ((padding + offsetState.value.y + state.size.height) * feather)
            .coerceAtMost(layerHeight.toFloat())
        val maskCrop = floatArrayOf(clipLeft, clipTop, clipRight, clipBottom)
        val renderEffect = when {
            // RenderEffect needs API 31 and runtime shader effects need API 33.
            quality == BackdropQuality.Scrim || blurPx <= 0f || Build.VERSION.SDK_INT < 31 -> null
            Build.VERSION.SDK_INT >= 33 && shaders != null -> {
                val radius = blurPx * feather
                val top = padding * feather
                val height = (scope.size.height * feather).coerceAtLeast(1f)
                val reverse = direction == BackdropDirection.Bottom
                // Both shaders get the same uniforms, all in downscaled units, with reverse set to
                // 1 for Bottom.
                listOf(shaders.forwardShader, shaders.reverseShader).forEach { shader ->
                    shader.run {
                        setFloatUniform(DirectionRadiusUniform, radius)
                        setFloatUniform(DirectionTopUniform, top)
                        setFloatUniform(DirectionHeightUniform, height)
                        setFloatUniform(DirectionReverseUniform, if (reverse) 1f else 0f)
                        setFloatUniform(DirectionStartUniform, fadeProgress)
                        setFloatUniform(DirectionCropUniform, maskCrop)
                    }
                }
                // createChainEffect runs its inner (second) effect first, so forwardShader
                // processes the content and reverseShader processes its output.
                RenderEffect
                    .createChainEffect(
                        RenderEffect.createRuntimeShaderEffect(
                            shaders.reverseShader,
                            DirectionTexture,
                        ),
                        RenderEffect.createRuntimeShaderEffect(
                            shaders.forwardShader,
                            DirectionTexture,
                        ),
                    )
                    .asComposeRenderEffect()
            }
            else -> RenderEffect
                .createBlurEffect(blurPx * feather, blurPx * feather, Shader.TileMode.CLAMP)
                .asComposeRenderEffect()
        }
        effectLayer.renderEffect = renderEffect
        // Offscreen compositing keeps the DstIn brush drawn into contentLayer from clearing
        // anything below that layer.
        contentLayer.compositingStrategy = CompositingStrategy.Offscreen
        val contentSize = IntSize(
            ceil(scope.size.width).toInt(),
            ceil(scope.size.height).toInt(),
        )
        // Arguments bind by position: topMaskBrush fills the drawer's scrimBrush slot, scrimBrush
        // its topMask, maskBrush its bottomMask, effectLayer its maskLayer and feather its scale.
        return scope.onDrawWithContent(
            BackdropContentDrawer(
                quality,
                state,
                topMaskBrush,
                effectLayer,
                layerSize,
                contentLayer,
                contentSize,
                offsetState,
                tint,
                feather,
                padding,
                scrimBrush,
                maskBrush,
            ),
        )
    }
}

private const val BackdropScrimSteps = 32

private const val BackdropScrimStartAlpha = 0.125f

private const val BackdropExitMaskAlpha = 0.94f

// Names the directional blur shader (ProgressiveBackdrop.kt) declares for its uniforms and its input.
private const val DirectionRadiusUniform = "radius"
private const val DirectionTopUniform = "top"
private const val DirectionHeightUniform = "height"
private const val DirectionReverseUniform = "reverse"
private const val DirectionStartUniform = "fadeStart"
private const val DirectionCropUniform = "crop"
private const val DirectionTexture = "content"
