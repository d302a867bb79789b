/*
 * Draws a loading indicator of three colored circles that slide back and forth from the center.
 * Each circle follows an eased triangle wave of one shared progress value, with its own period.
 * LoadingAnimation gives each circle a reveal alpha, which springs to its target or snaps when
 * system animations are off. It then stacks two LoadingCircles passes at the same positions: a
 * faint 0.3-alpha solid pass and a full-alpha glow pass. The glow uses Modifier.blur on Android 12
 * and later, and otherwise a pre-blurred white bitmap tinted per circle. Tapping the indicator
 * triggers the activity's back dispatcher.
 */
package com.dalbenex.eltatec.utils

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import kotlin.math.ceil
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint as AndroidPaint

/**
 * Serves as the distance each circle travels from center, and as the base for the glow's blur
 * radius.
 */
val circleRadius = 42.dp

@Composable
fun LoadingAnimation(
    circleVisibility: List<Boolean>,
    progress: Float,
    visible: Boolean
) {
    // The cast throws if the composition's context is not a ComponentActivity; the click handler
    // needs the activity for its back dispatcher.
    val context = LocalContext.current as ComponentActivity
    val density = LocalDensity.current.density

    // Pre-rendered blurred glow, used where Modifier.blur is unavailable (before Android 12)
    val glowBitmap = remember(density) {
        // On S and later the glow comes from Modifier.blur, so no bitmap is built; a null here
        // also sends LoadingCircles down the blur path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            null
        } else {
            val coreRadius = 40f * density
            val glowRadius = circleRadius.value * density
            // Leaves three glow radii around the core on each side so the blur is not clipped; at
            // density 2, (3*84 + 80)*2 = 664 px square.
            val bitmapSize = ceil((3 * glowRadius + coreRadius) * 2)
                .toInt().coerceAtLeast(1)
            Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888).also { bmp ->
                val paint =
                    AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
                        color = android.graphics.Color.WHITE
                        // Uses the same radius formula as blurRadius in LoadingCircles, clamped at
                        // zero, so the bitmap glow and the blur-modifier glow match in size.
                        maskFilter =
                            BlurMaskFilter(
                                ((glowRadius - 0.5f) / 0.57735f).let { if (it < 0f) 0f else it },
                                BlurMaskFilter.Blur.NORMAL
                            )
                    }
                val canvas = AndroidCanvas(bmp)
                val cx = bitmapSize / 2f
                // Drawn in white so ColorFilter.tint can recolor the one bitmap for each circle.
                canvas.drawCircle(cx, cx, coreRadius, paint)
            }.asImageBitmap()
        }
    }

    val easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()

    val reveals =
        circleVisibility.mapIndexed { index, isVisible ->
            val animatable = remember(index) { Animatable(if (visible && isVisible) 1f else 0f) }
            // Relaunches whenever this circle's visibility or the motion setting changes; the
            // target depends only on isVisible, not on visible.
            LaunchedEffect(isVisible, reduceMotion) {
                val target = if (isVisible) 1f else 0f
                if (reduceMotion) {
                    animatable.snapTo(target)
                } else {
                    animatable.animateTo(
                        targetValue = target,
                        animationSpec = FcMotion.springSpec(FcMotion.Movement.Large)
                    )
                }
            }
            // Reading the value during composition recomposes the indicator on every animation
            // frame.
            animatable.value
        }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Renders both passes into one offscreen layer before they reach the screen, so they blend
        // with each other first.
        Box(
            modifier = Modifier
                .size(160.dp)
                .drawWithCache {
                    // Composite both circle layers offscreen
                    val layerPaint = Paint()
                    onDrawWithContent {
                        drawIntoCanvas { canvas ->
                            canvas.saveLayer(Rect(0f, 0f, size.width, size.height), layerPaint)
                            drawContent()
                            canvas.restore()
                        }
                    }
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    context.onBackPressedDispatcher.onBackPressed()
                }
        ) {
            // Faint solid pass; the second call repeats the same positions at full alpha with the
            // glow.
            LoadingCircles(
                seq0 = easedTriangleWave(progress, easing, 8f),
                seq1 = easedTriangleWave(progress, easing, 16f),
                seq2 = -easedTriangleWave(progress, easing, 12f),
                circleAlpha = 0.3f,
                alphaFactors = reveals
            )
            LoadingCircles(
                seq0 = easedTriangleWave(progress, easing, 8f),
                seq1 = easedTriangleWave(progress, easing, 16f),
                seq2 = -easedTriangleWave(progress, easing, 12f),
                circleAlpha = 1f,
                alphaFactors = reveals,
                blur = true,
                glowOverlay = glowBitmap
            )
        }
    }
}

// Eased ping-pong wave in the range -1..1
fun easedTriangleWave(progress: Float, easing: CubicBezierEasing, period: Float): Float {
    // One full back-and-forth takes 2*period units of progress; for example, progress 20 with
    // period 8 gives x = 0.5, which eases to 0.5 and maps to 0 (centered).
    val x = progress / period % 2f
    val triangle = if (x <= 1f) x else 2f - x
    return easing.transform(triangle) * 2f - 1f
}

@Composable
private fun LoadingCircles(
    seq0: Float,
    seq1: Float,
    seq2: Float,
    circleAlpha: Float,
    alphaFactors: List<Float>,
    blur: Boolean = false,
    glowOverlay: ImageBitmap? = null
) {
    // Colors follow the theme's dark flag that is active when this composes.
    val isUltra = SolarThemeController.activePhase.isDark

    val ballColor0 = Color(if (isUltra) 0xFFFF4245 else 0xFFFF383C)
    val ballColor1 = Color(if (isUltra) 0xFF0091FF else 0xFF0088FF)
    val ballColor2 = Color(if (isUltra) 0xFFFFD600 else 0xFFFFCC00)

    // At density 2, 84 px becomes (84 - 0.5) / 0.57735 ≈ 144.6 px, which is about 72.3 dp.
    val blurRadius = with(LocalDensity.current) {
        ((circleRadius.toPx() - 0.5f) / 0.57735f).let { if (it < 0f) 0f else it }.toDp()
    }

    val baseModifier = Modifier.fillMaxSize().drawWithCache {
        // The layer alpha fades each circle as a whole, so its overlapping draws do not add up.
        val layerPaint = Paint().apply { alpha = circleAlpha }
        onDrawWithContent {
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(0f, 0f, size.width, size.height), layerPaint)
                drawContent()
                canvas.restore()
            }
        }
    }

    // Blur applies only when requested and there is no bitmap, because the bitmap already carries
    // the glow.
    val modifier = if (blur && glowOverlay == null) {
        baseModifier.blur(radius = blurRadius, edgeTreatment = BlurredEdgeTreatment.Unbounded)
    } else {
        baseModifier
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // alphaFactors needs at least three entries, or indexing here throws.
        LoadingCircle(
            animationProgress = seq0,
            color = ballColor0,
            vertical = false,
            modifier = modifier.graphicsLayer { alpha = alphaFactors[0] },
            glowOverlay = glowOverlay
        )
        LoadingCircle(
            animationProgress = seq1,
            color = ballColor1,
            vertical = true,
            modifier = modifier.graphicsLayer { alpha = alphaFactors[1] },
            glowOverlay = glowOverlay
        )
        LoadingCircle(
            animationProgress = seq2,
            color = ballColor2,
            vertical = false,
            modifier = modifier.graphicsLayer { alpha = alphaFactors[2] },
            glowOverlay = glowOverlay
        )
    }
}

@JvmName("LoadingCircle")
@Composable
internal fun LoadingCircle(
    animationProgress: Float,
    color: Color,
    vertical: Boolean,
    modifier: Modifier,
    glowOverlay: ImageBitmap?
) {
    Canvas(
        modifier = modifier
    ) {
        val travel = circleRadius.toPx()
        // A value of -1 on a horizontal circle moves it 42 dp left of center; the wave never
        // exceeds ±1.
        val centerX = size.width / 2f + if (vertical) 0f else animationProgress * travel
        val centerY = size.height / 2f + if (vertical) animationProgress * travel else 0f
        if (glowOverlay != null) {
            // Centers the tinted glow bitmap on the circle's current position.
            drawImage(
                glowOverlay,
                topLeft = Offset(centerX - glowOverlay.width / 2f, centerY - glowOverlay.height / 2f),
                colorFilter = ColorFilter.tint(color)
            )
        } else {
            // Radius of 40 dp, matching coreRadius in the glow bitmap.
            drawCircle(
                color,
                40.dp.toPx(),
                Offset(centerX, centerY)
            )
        }
    }
}
