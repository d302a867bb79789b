/*
 * Blurs a recorded copy of on-screen content behind a header or footer and lays a
 * background-coloured gradient on top. progressiveBackdropSource records its content into a
 * ProgressiveBackdropState each time it draws, along with its root position, size, a ready flag
 * and a frame counter. progressiveBackdrop reads that state, redraws whenever the counter changes,
 * and picks a quality tier from the API level and the available shaders. Only the Progressive tier
 * varies the blur strength along y; the Uniform tier applies a fixed blur, and the Scrim tier
 * draws only the gradient. The chosen tier is written back into the shared state.
 */
package com.dalbenex.eltatec.ui.component.common

import android.graphics.RenderEffect
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.utils.LocalDynamicLayoutPalette

/**
 * A static local, so changing its value recomposes the whole subtree below the provider; it is
 * false when nothing provides it.
 */
val LocalScreenBackdropHeader: androidx.compose.runtime.ProvidableCompositionLocal<Boolean> =
    androidx.compose.runtime.staticCompositionLocalOf { false }

/** Adds both values, treating any non-finite or non-positive value as zero. */
internal fun Float.sumPositiveFinite(other: Float): Float =
    (takeIf { it.isFinite() && it > 0f } ?: 0f) + (other.takeIf { it.isFinite() && it > 0f } ?: 0f)

/** One pass of a separable gaussian blur whose radius fades out along the y axis. */
internal fun buildShaderSource(reversed: Boolean): String = """
    uniform shader content;
    uniform float radius;
    uniform float top;
    uniform float height;
    uniform float reverse;
    uniform float fadeStart;
    uniform float4 crop;
    float4 sampleAt(float2 p) {
        return content.eval(clamp(p, crop.xy + float2(0.5), max(crop.xy + float2(0.5), crop.zw - float2(0.5))));
    }
    float gaussian(float x, float sigma) {
        return exp(-(x * x) / (2.0 * sigma * sigma));
    }
    float4 main(float2 p) {
        float t = clamp((p.y - top) / height, 0.0, 1.0);
        t = mix(t, 1.0 - t, reverse);
        t = clamp((t - fadeStart) / max(1.0 - fadeStart, 0.0001), 0.0, 1.0);
        float strength = 1.0 - smoothstep(0.0, 1.0, t);
        float r = radius * strength;
        float sigma = max(r / 2.0, 0.5);
        float4 result = sampleAt(p);
        float weightSum = 1.0;
        for (float i = 1.0; i <= 64.0; i += 2.0) {
            if (i >= r + 1.0) { break; }
            float lo = gaussian(i, sigma) * clamp(r - i + 1.0, 0.0, 1.0);
            float hi = gaussian(i + 1.0, sigma) * clamp(r - i, 0.0, 1.0);
            float weight = lo + hi;
            float distance = i + hi / max(weight, 0.000001);
            float2 delta = ${if (reversed) "float2(0.0, distance)" else "float2(distance, 0.0)"};
            result += weight * (sampleAt(p - delta) + sampleAt(p + delta));
            weightSum += 2.0 * weight;
        }
        return result / weightSum;
    }
""".trimIndent()

/**
 * Applies smoothstep to the value clamped to 0..1 and inverts the result, so 0 maps to 1 and 1
 * maps to 0; 0.25 gives a smoothstep of 0.15625 and returns 0.84375.
 */
internal fun Float.easeProgress(direction: BackdropDirection): Float {
    val p = coerceIn(0f, 1f)
    val smooth = p * p * (3f - 2f * p)
    return 1f - smooth
}

/** The ribbon backdrop spans the status bar and the tab row beneath it. */
fun progressiveBackdropHeight(tabHeight: Dp, statusBarHeight: Dp): Dp = tabHeight + statusBarHeight

/**
 * Builds three heights, dropping any NaN, infinite or non-positive input. For example,
 * backdropHeight 100, gradientExtra 10 and topExtra 5 give 134, 205 and 105.
 */
internal fun computePlanetHeights(
    backdropHeight: Float,
    gradientExtra: Float,
    topExtra: Float
): PlanetBackdropHeights {
    // Sanitised first, so a NaN or negative height becomes 0 before it is offset or doubled.
    val bh = backdropHeight.sumPositiveFinite(0f)
    return PlanetBackdropHeights(
        (24f + bh).sumPositiveFinite(gradientExtra),
        (2f * bh).sumPositiveFinite(topExtra),
        bh.sumPositiveFinite(topExtra)
    )
}

/**
 * Draws a blurred copy of what the source with the same state recorded, aligned to where this
 * element sits, and then draws the gradient scrim over it.
 */
fun Modifier.progressiveBackdrop(
    state: ProgressiveBackdropState,
    direction: BackdropDirection = BackdropDirection.Top,
    blurDp: Dp = when (direction) {
        BackdropDirection.Top, BackdropDirection.Bottom -> 32.dp
    },
    contrast: Boolean = true,
    effect: ProgressiveBackdropEffectState? = null,
    fadeHeight: Dp? = null
): Modifier = composed {
    val palette = LocalDynamicLayoutPalette.current
    // Falls back to the theme background when no dynamic palette is provided.
    val bg = palette?.background ?: FcColors.background
    val firstPassLayer = rememberGraphicsLayer()
    val secondPassLayer = rememberGraphicsLayer()
    // This element's position in the root, updated on every global layout pass.
    val originState = remember { mutableStateOf(Offset.Zero) }
    // Bounds of the recorded source, in this backdrop's own coordinates.
    val cropState = remember(state) {
        // Structural equality means draw scopes are invalidated only when the rectangle actually
        // changes. For example, a source at root (0,0) sized 1080x300 and a backdrop at (0,200)
        // give a rect from (0,-200) to (1080,100).
        derivedStateOf(structuralEqualityPolicy()) {
            Rect(state.origin - originState.value, state.size.toSize())
        }
    }
    val sdk = Build.VERSION.SDK_INT
    // Without contrast, or below API 31, only the scrim is drawn. API 31 and 32 use the platform
    // blur, and API 33 and above use the variable-strength shaders.
    val requestedQuality = if (contrast && sdk >= Build.VERSION_CODES.S) {
        if (sdk < Build.VERSION_CODES.TIRAMISU) BackdropQuality.Uniform else BackdropQuality.Progressive
    } else {
        BackdropQuality.Scrim
    }
    val effectState = effect ?: remember { ProgressiveBackdropEffectState() }
    val shaders = if (requestedQuality == BackdropQuality.Progressive) effectState.shaders else null
    // If the effect state has no shaders, the Progressive tier drops to the Uniform tier.
    val quality = if (requestedQuality == BackdropQuality.Progressive && shaders == null) {
        BackdropQuality.Uniform
    } else {
        requestedQuality
    }

    // Publishes the tier into the shared state after each successful composition.
    SideEffect { state.quality = quality }
    // Remembered so the same callback instance is reused across recompositions.
    val onPositioned: (LayoutCoordinates) -> Unit = remember {
        { coordinates -> originState.value = coordinates.positionInRoot() }
    }

    onGloballyPositioned(onPositioned)
        .graphicsLayer()
        .drawWithCache {
            val blurPx = blurDp.toPx()
            // An explicit fade height is used in pixels, with NaN or negative values treated as 0;
            // otherwise the fade spans the full height.
            val fadePx = fadeHeight?.toPx()?.sumPositiveFinite(0f) ?: size.height
            val fromTop = direction == BackdropDirection.Top
            // For Bottom, the band ends at the bottom edge; for example, height 300 and fade 120
            // give fadeTop 180.
            val fadeTop = if (fromTop) 0f else size.height - fadePx
            // The gradient is opaque at the anchored edge and transparent at the far end of the
            // band.
            val scrim = Brush.verticalGradient(
                colors = if (fromTop) listOf(bg, bg.copy(alpha = 0f)) else listOf(bg.copy(alpha = 0f), bg),
                startY = fadeTop,
                endY = fadeTop + fadePx
            )
            onDrawBehind {
                val crop = cropState.value
                // Reading the frame counter redraws the backdrop whenever the source records new content.
                if (quality != BackdropQuality.Scrim && state.ready && state.frame > 0) {
                    // The source layer is drawn shifted by the crop origin so its pixels line up
                    // with this element's coordinates.
                    firstPassLayer.record {
                        translate(crop.left, crop.top) { drawLayer(state.layer) }
                    }
                    // The repeated SDK check keeps the RuntimeShader calls limited to API 33 and
                    // above.
                    if (quality == BackdropQuality.Progressive && shaders != null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        // Both passes get identical uniforms. The blur radius is scaled by 1 minus
                        // smoothstep of the position within the band, so it is full at the
                        // anchored edge and zero at the other end. Samples are clamped to half a
                        // pixel inside the crop rect.
                        for (shader in listOf(shaders.forwardShader, shaders.reverseShader)) {
                            shader.setFloatUniform("radius", blurPx)
                            shader.setFloatUniform("top", fadeTop)
                            shader.setFloatUniform("height", fadePx)
                            shader.setFloatUniform("reverse", if (fromTop) 0f else 1f)
                            shader.setFloatUniform("fadeStart", 0f)
                            shader.setFloatUniform("crop", crop.left, crop.top, crop.right, crop.bottom)
                        }
                        // The first pass blurs along x using the source content recorded in this
                        // layer.
                        firstPassLayer.renderEffect = RenderEffect
                            .createRuntimeShaderEffect(shaders.forwardShader, "content")
                            .asComposeRenderEffect()
                        // The second layer records the already-blurred first layer and blurs it
                        // along y, so the two 1D passes add up to a 2D blur.
                        secondPassLayer.record { drawLayer(firstPassLayer) }
                        secondPassLayer.renderEffect = RenderEffect
                            .createRuntimeShaderEffect(shaders.reverseShader, "content")
                            .asComposeRenderEffect()
                        drawLayer(secondPassLayer)
                    } else {
                        // The Uniform path applies the same blur radius everywhere, with no fade
                        // along y.
                        firstPassLayer.renderEffect = BlurEffect(blurPx, blurPx)
                        drawLayer(firstPassLayer)
                    }
                }
                // The scrim is drawn in every tier, and in the Scrim tier it is the only output.
                drawRect(scrim)
            }
        }
}

/**
 * Records the element's content into the shared layer on every draw and still shows it on screen.
 * It adds nothing when contrast is off or the API level is below 31.
 */
internal fun Modifier.progressiveBackdropSource(
    state: ProgressiveBackdropState,
    contrast: Boolean
): Modifier = composed {
    DisposableEffect(state, contrast) {
        // Clearing ready when the source leaves composition, or when its keys change, stops
        // backdrops from drawing a stale layer.
        onDispose { state.ready = false }
    }
    if (contrast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        onGloballyPositioned { coordinates ->
            state.origin = coordinates.positionInRoot()
            state.size = coordinates.size
        }.drawWithContent {
            state.layer.record { this@drawWithContent.drawContent() }
            drawLayer(state.layer)
            // ready is set only after the layer holds content, which is what gates drawing in
            // progressiveBackdrop.
            state.ready = true
            // The increment reads frame without subscribing this draw scope, so the write
            // invalidates the backdrops that read it but not the source itself.
            Snapshot.withoutReadObservation { state.frame += 1 }
        }
    } else {
        Modifier
    }
}

@Composable
fun rememberProgressiveBackdrop(): ProgressiveBackdropState {
    // The state is keyed on its layer, so the same instance survives recomposition. It must be
    // passed to both the source and the backdrop.
    val layer = rememberGraphicsLayer()
    return remember(layer) { ProgressiveBackdropState(layer) }
}

@Composable
@JvmName("ProgressiveBackdrop_RgJUA9I")
fun ProgressiveBackdrop(
    state: ProgressiveBackdropState,
    modifier: Modifier = Modifier,
    direction: BackdropDirection = BackdropDirection.Top,
    blurDp: Dp = when (direction) {
        BackdropDirection.Top, BackdropDirection.Bottom -> 32.dp
    },
    header: Boolean,
    contrast: Boolean = true,
    effect: ProgressiveBackdropEffectState? = null,
    fadeHeight: Dp? = null
) {
    // An empty Box whose size comes only from the modifier passed in; the blur and scrim are drawn
    // by progressiveBackdrop.
    Box(
        modifier = modifier.progressiveBackdrop(
            state = state,
            direction = direction,
            blurDp = blurDp,
            contrast = contrast,
            effect = effect,
            fadeHeight = fadeHeight
        )
    )
}
