package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlin.math.roundToInt

/**
 * The composer's slide control: a knob in the middle of a track (RouteDrawer), dragged by
 * sliderGestureHandler. Released at the start edge it runs [onPrimaryAction] (only while
 * [primaryVisible]), at the end edge [onSecondaryAction] (only while [secondaryVisible]); each
 * reports whether it fired, and [onPrimaryCompleted] hears true once the primary one has.
 */
@Composable
fun ComposerNavigationSlider(
    primaryVisible: Boolean,
    secondaryVisible: Boolean,
    onPrimaryAction: () -> Boolean,
    onSecondaryAction: () -> Boolean,
    onPrimaryCompleted: (Boolean) -> Unit = {},
) {
    val density = LocalDensity.current
    val offset = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    val firedEdge = remember { mutableStateOf<Int?>(null) }
    val hintCount = remember { mutableIntStateOf(0) }
    val settled = animateFloatAsState(offset.floatValue, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small), label = "sliderKnob")
    // The knob follows the finger while dragging and springs to where the release left it.
    val shownOffset = remember { derivedStateOf { if (dragging.value) offset.floatValue else settled.value } }
    val discardAction = rememberUpdatedState {
        val fired = onPrimaryAction()
        if (fired) onPrimaryCompleted(true)
        fired
    }
    val publishAction = rememberUpdatedState(onSecondaryAction)
    val color = FcColors.onBackground
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        val knob = 40.dp
        val travel = with(density) { ((maxWidth - knob) / 2 - 10.dp).toPx() }.coerceAtLeast(0f)
        Canvas(Modifier.matchParentSize(), onDraw = RouteDrawer(color, with(density) { maxWidth.toPx() } / 2f + shownOffset.value))
        Box(
            Modifier
                .matchParentSize()
                .pointerInput(
                    primaryVisible,
                    secondaryVisible,
                    travel,
                    block = sliderGestureHandler(
                        primaryVisible,
                        density,
                        secondaryVisible,
                        travel,
                        shownOffset,
                        firedEdge,
                        dragging,
                        offset,
                        discardAction,
                        publishAction,
                        hintCount,
                    ),
                ),
        )
        Box(
            Modifier
                .offset { IntOffset(shownOffset.value.roundToInt(), 0) }
                .size(knob)
                .then(if (dragging.value) Modifier.drawBehind(RouteDrawer(12.dp, color)) else Modifier)
                .background(color, CircleShape),
        )
    }
}

/**
 * One icon of the composer's slider, [index] its place: [icon] at [size] in [tint], on a round
 * [background] while [selected], full size when selected and smaller otherwise (eased when
 * [animated]). Nothing shows unless [visible]; it fades unless [enabled]. [count] and [total] show
 * beside it as "count/total", or the one given.
 */
@Composable
@JvmName("SliderIcon")
fun SliderIcon(
    icon: ImageVector,
    index: Int,
    size: Dp,
    selected: Boolean,
    count: Int? = null,
    enabled: Boolean = true,
    visible: Boolean = true,
    total: Int? = null,
    animated: Boolean = false,
    tint: Color = FcColors.onBackground,
    background: Color = Color.Transparent,
) {
    val scale by animateFloatAsState(if (selected) 1f else 0.85f, if (animated) spring() else snap(), label = "sliderIcon$index")
    if (!visible) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .scale(scale)
                .then(if (selected) Modifier.background(background, CircleShape) else Modifier),
            tint = tint.copy(alpha = if (enabled) 1f else 0.5f),
        )
        val numbers = listOfNotNull(count, total)
        if (numbers.isNotEmpty()) Text(numbers.joinToString("/"), color = tint)
    }
}
