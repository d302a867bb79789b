/*
 * Renders a chat message's text with a one-time arrival effect: a brief blur that sharpens and a
 * white glow that fades. Whether the effect applies is fixed when a message key first composes. It
 * starts only once the text overlaps the given bounds while active is true. onGloballyPositioned
 * uses overlapFraction to set a visibility flag, and two effects turn that flag into a played flag
 * and then into the animations.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passed as null when the message should get no arrival effect.
 */
data class ChatMessageArrival(val wasTypedLive: Boolean)

@Composable
@JvmName("ChatArrivalText_sW7UJKQ")
fun ChatArrivalText(
    message: Message,
    color: Color,
    arrival: ChatMessageArrival?,
    coordinates: LayoutCoordinates?,
    active: Boolean,
) {
    /**
     * Keying on the trimmed message code and isTemp resets every remembered value below when
     * either changes, so a temp message that becomes final starts fresh.
     */
    key(message.message?.messageCode?.trim().orEmpty(), message.isTemp) {
        // Evaluated once per key. A 64-code-point message qualifies, while a 65-code-point one
        // stays static.
        val plays = remember {
            arrival != null && !message.isTemp &&
                message.content.codePointCount(0, message.content.length) <= 64
        }
        // Messages that were not typed live start blurred and come into focus.
        val focus = remember { Animatable(if (plays && arrival != null && !arrival.wasTypedLive) 2.5f else 0f) }
        // The glow alpha; the shadow is dropped once this reaches zero.
        val bloom = remember { Animatable(if (plays) 0.55f else 0f) }
        var visible by remember { mutableStateOf(false) }
        var played by remember { mutableStateOf(false) }
        // True when the system has animations turned off.
        val reduced = !ValueAnimator.areAnimatorsEnabled()

        // played only ever moves from false to true here, so scrolling the text away later does
        // not replay or cancel the effect.
        LaunchedEffect(visible, active) {
            if (plays && visible && active) played = true
        }

        LaunchedEffect(played, reduced) {
            // Both values snap to zero without waiting for visibility, so the text shows plainly
            // right away.
            if (reduced) {
                focus.snapTo(0f)
                bloom.snapTo(0f)
                played = true
                return@LaunchedEffect
            }
            // Also returns on the first run, before the text has been seen.
            if (!played) return@LaunchedEffect
            launch { focus.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)) }
            launch {
                // The glow fades after the focus change has begun, rather than at the same moment.
                delay(FcMotion.cascadeDelayMillis.toLong())
                bloom.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
            }
        }

        // Converts the 10 dp glow radius to pixels for the current screen density.
        val glowRadius = with(LocalDensity.current) { 10.dp.toPx() }
        SelectionContainer {
            Text(
                text = message.content,
                color = color,
                style = MaterialTheme.typography.titleLarge.copy(
                    shadow = if (bloom.value > 0f) {
                        Shadow(
                            color = Color.White.copy(alpha = bloom.value),
                            blurRadius = glowRadius,
                        )
                    } else {
                        null
                    },
                ),
                fontWeight = FcFontWeight.medium,
                modifier = Modifier
                    .padding(vertical = FcSpacing.gridSeam)
                    .fillMaxWidth()
                    .onGloballyPositioned { coords ->
                        val bounds = coordinates ?: return@onGloballyPositioned
                        // Window coordinates put this text and the bounds in the same space.
                        val top = coords.positionInWindow().y
                        val boundsTop = bounds.positionInWindow().y
                        // Any overlap counts. A 100 px tall text whose bottom 1 px sits inside the
                        // bounds gives 0.01, which marks it visible.
                        visible = overlapFraction(
                            top,
                            top + coords.size.height,
                            boundsTop,
                            boundsTop + bounds.size.height,
                        ) > 0f
                    }
                    .blur(focus.value.dp, BlurredEdgeTreatment.Unbounded),
            )
        }
    }
}

// Share of the span [top, bottom] that lies inside [otherTop, otherBottom].
fun overlapFraction(
    top: Float,
    bottom: Float,
    otherTop: Float,
    otherBottom: Float,
): Float {
    // An empty or inverted span gives 0, which also prevents dividing by zero below.
    if (bottom <= top || otherBottom <= otherTop) return 0f
    // Disjoint spans give a negative difference, which is clamped to 0.
    val overlap = (minOf(bottom, otherBottom) - maxOf(top, otherTop)).coerceAtLeast(0f)
    // With the span 0..100 and the other span 50..200, the overlap is 100 − 50 = 50, giving 0.5.
    return (overlap / (bottom - top)).coerceIn(0f, 1f)
}
