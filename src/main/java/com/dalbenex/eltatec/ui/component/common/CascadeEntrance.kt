/*
 * Shows content after a delay that grows with its index, so neighbouring entries appear one after
 * another. A LaunchedEffect sets revealContent after that delay, but hiding takes effect at once.
 * When distance is 0.dp, the flag drives an alpha fade that keeps the content composed. Otherwise
 * it drives an AnimatedVisibility that fades in while sliding up and fades out.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Content reads false outside CascadeEntrance and inside the AnimatedVisibility branch, because
 * only the zero-distance branch provides this value.
 */
val LocalCascadeRevealed = compositionLocalOf { false }

@Composable
@JvmName("CascadeEntrance_WH_ejsw")
fun CascadeEntrance(
    visible: Boolean,
    index: Int,
    contentKey: Any? = Unit,
    modifier: Modifier = Modifier,
    distance: Dp = 20.dp,
    content: @Composable () -> Unit
) {
    // Keying on contentKey makes new content start hidden and replay its entrance.
    var revealContent by remember(contentKey) { mutableStateOf(false) }
    val distancePx = with(LocalDensity.current) { distance.roundToPx() }
    // A negative index is clamped to 0, and each index step adds 82.5 before FcMotion scales the
    // total.
    val delayMillis = FcMotion.scaleMillisToBpm(82.5 * max(index, 0))
    // A change to visible restarts the effect and cancels any pending delay, so hiding during the
    // wait applies immediately.
    LaunchedEffect(visible, contentKey) {
        if (visible) {
            delay(delayMillis.toLong())
        }
        revealContent = visible
    }
    // With no slide, the content stays composed and can read LocalCascadeRevealed to time its own
    // animations.
    val visibilityOwnedByConsumer = distance == 0.dp
    if (visibilityOwnedByConsumer) {
        val alpha by animateFloatAsState(
            targetValue = if (revealContent) 1f else 0f,
            animationSpec = if (revealContent) FcMotion.tweenSpecWithDefaults() else FcMotion.tweenSpec(FcMotion.Movement.Small),
            label = "cascadeEntranceAlpha"
        )
        Box(
            modifier = modifier.graphicsLayer { this.alpha = alpha },
            contentAlignment = Alignment.TopStart
        ) {
            CompositionLocalProvider(LocalCascadeRevealed provides revealContent) {
                content()
            }
        }
        return
    }

    // The entry starts distancePx below its final place.
    AnimatedVisibility(
        visible = revealContent,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = FcMotion.tweenSpecWithDefaults(),
            initialAlpha = 0f
        ) + slideInVertically(
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
            initialOffsetY = { distancePx }
        ),
        exit = fadeOut(
            animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small),
            targetAlpha = 0f
        )
    ) {
        content()
    }
}
