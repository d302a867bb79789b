/*
 * Supplies the animation values for planet avatars and bubbles: a clamped selection scale, an
 * open/closed transition, a blur amount driven by that transition, a shared spring, and a helper
 * that turns a dp blur radius into a render effect.
 */
package com.eltatec.ui.component.main.screen

import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * Any spring overshoot is clipped by coerceIn, so a transient 1.04 comes out as 1.0; with animate
 * false, snap jumps straight to the target.
 */
@Composable
fun animatedPlanetAvatarScale(
    selection: PlanetPostMarkerState,
    animate: Boolean
): Float = animateFloatAsState(
    targetValue = selection.avatarScale,
    animationSpec = if (animate) planetBubbleSpring else snap(),
    label = "planetAvatarSelectionScale"
).value.coerceIn(
    0.5f,
    1f
)

@Composable
fun rememberPlanetBubbleTransition(open: Boolean): Transition<Boolean> {
    // Starting at false means a bubble first composed with open true still animates open.
    val state = remember {
        MutableTransitionState(false)
    }
    LaunchedEffect(open) {
        state.targetState = open
    }
    return rememberTransition(
        transitionState = state,
        label = "planetBubblePresentation"
    )
}

/**
 * Linear over half the medium movement duration: state true targets 0 blur and false targets 2.
 */
@Composable
fun rememberPlanetBubbleBlur(
    transition: Transition<Boolean>
): Float = transition.animateFloat(
    transitionSpec = {
        tween(
            durationMillis = FcMotion.mediumMovementDurationMillis / 2,
            easing = LinearEasing
        )
    },
    label = "planetBubbleBlur"
) { expired ->
    if (expired) 0f else 2f
}.value

/**
 * A getter, so each read builds a fresh spec.
 */
val planetBubbleSpring: SpringSpec<Float>
    get() = FcMotion.springSpecFromMillis(
        FcMotion.durationMillis(FcMotion.Movement.Medium),
        FcMotion.Bounce.Gentle,
        0.001f
    )

fun GraphicsLayerScope.applyBlurEffect(radius: Float) {
    // The radius arrives in dp; at density 3, a radius of 2 becomes 6 px.
    val pixelRadius = radius * density
    // BlurEffect needs API 31, and radii at or below 0.05 px get no effect.
    renderEffect = if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        pixelRadius > 0.05f
    ) {
        BlurEffect(
            radiusX = pixelRadius,
            radiusY = pixelRadius,
            edgeTreatment = TileMode.Decal
        )
    } else {
        // Null clears any earlier render effect.
        null
    }
}
