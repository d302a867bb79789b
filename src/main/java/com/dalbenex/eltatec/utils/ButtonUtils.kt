/*
 * Lays out a list of composable buttons either on a ring or in a centred row, and provides the
 * round icon buttons placed in them. ArrangedButtons picks the layout and falls back to the row
 * when there are fewer than three buttons. Both layouts wrap each button in
 * RippleButtonAppearance, which staggers a scale-and-fade entrance by list index. The ring layout
 * measures its first button once and then recomputes the ring radius from that size.
 * CircleIconButton draws the buttons for the navigation ribbon and the arrows, and those two add a
 * one-time fade through NavigationControlEntrance.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.warmAccent
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** How ArrangedButtons places its buttons: on a circle, or in a centred row. */
enum class ArrangementStyle { CIRCULAR, HORIZONTAL_CENTER }

@JvmName("ArrangedButtons_6PoWaU8")
@Composable
fun ArrangedButtons(
    modifier: Modifier = Modifier,
    buttons: List<@Composable () -> Unit>,
    style: ArrangementStyle = ArrangementStyle.CIRCULAR,
    radius: Dp = 10.dp,
    spacing: Dp = 8.dp
) {
    // An empty list draws nothing at all, not even an empty container taking the modifier.
    if (buttons.isEmpty()) return

    // With one or two buttons a ring reads badly (two would sit opposite each other), so the row
    // is forced whatever style was asked for.
    val effectiveStyle = if (buttons.size < 3) ArrangementStyle.HORIZONTAL_CENTER else style

    when (effectiveStyle) {
        // Only radius reaches the ring and only spacing reaches the row, so the other argument is
        // ignored for the chosen layout.
        ArrangementStyle.CIRCULAR -> CircularArrangementInternal(
            modifier = modifier,
            buttons = buttons,
            radius = radius
        )
        ArrangementStyle.HORIZONTAL_CENTER -> HorizontalCenterArrangement(
            modifier = modifier,
            buttons = buttons,
            spacing = spacing
        )
    }
}


@Composable
internal fun RippleButtonAppearance(
    index: Int,
    content: @Composable () -> Unit,
) {
    // Scale starts at half size and springs to full; the Animatable is remembered, so a restarted
    // effect continues from the current value rather than jumping back.
    val scale = remember { Animatable(0.5f) }
    LaunchedEffect(index) {
        // Each button waits index times the ripple delay, so buttons appear one after another; a
        // negative index is treated as 0 and starts at once.
        delay((index.coerceAtLeast(0) * FcMotion.rippleDelayMillis).toLong())
        scale.animateTo(1f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Bouncy))
    }

    // Maps scale to opacity: 0.5 gives 0, 0.75 gives 0.5, 1 gives 1. A bouncy overshoot above 1
    // stays clamped at fully opaque.
    val alpha = ((scale.value - 0.5f) * 2f).coerceIn(0f, 1f)
    Box(
        modifier = Modifier.graphicsLayer {
            this.alpha = alpha
            scaleX = scale.value
            scaleY = scale.value
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
fun NavigationControlEntrance(content: @Composable () -> Unit) {
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, the fade runs once when the control first enters composition and never
    // replays on recomposition.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, FcMotion.smallBouncySpringSpec())
    }

    Box(
        modifier = Modifier.graphicsLayer {
            this.alpha = progress.value
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
@JvmName("CircularArrangementInternal_6a0pyJM")
fun CircularArrangementInternal(
    modifier: Modifier = Modifier,
    buttons: List<@Composable () -> Unit>,
    radius: Dp
) {
    if (buttons.isEmpty()) return

    // Holds the larger side, in pixels, of the first button's box. It stays 0 until that box is
    // positioned, and the change then triggers recomposition and a new radius.
    var containerSize by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {

        // A lone button gets no offset and sits in the centre; ArrangedButtons never sends fewer
        // than three, but this function is public.
        if (buttons.size <= 1) {
            // Center single button
            buttons.forEachIndexed { index, button ->
                RippleButtonAppearance(index, button)
            }
            return@Box
        }

        // --- radius adjustments ---
        val finalRadius = remember(buttons.size, containerSize, radius) {
            // Recomputed when the count, the measured size or the radius argument changes, so the
            // ring is drawn first from an estimate and then from the measured size.
            val maxButtonSize = 30.dp // hardcoded button size
            // Estimate before measurement: each button claims its assumed size plus the radius as
            // arc length. With 4 buttons and 10dp this gives 160, and 160 / 2π ≈ 25.5dp.
            val circumference = ((radius * buttons.size) + maxButtonSize * buttons.size).value
            val calculatedRadius = (circumference / (2 * PI).toFloat()).dp

            // The radius is based on the measured size once it exists. For a 42dp measure and 4
            // buttons: sin(π/4) ≈ 0.707, 21 / 0.707 ≈ 29.7, plus 10 gives 39.7, and it never drops
            // below 21dp, half the measure.
            val actualRadius = if (containerSize > 0f) {
                with(density) { (containerSize.toDp()) }
            } else {
                0.dp
            }

            val adjustedRadius = if (actualRadius > 0.dp) {
                // Neighbouring centres on a ring of radius R are 2R·sin(π/n) apart, so R =
                // (size/2)/sin(π/n) makes adjacent buttons just touch, and adding radius opens a
                // gap.
                val angle = PI.toFloat() / buttons.size
                val sinAngle = sin(angle)
                val baseRadius = if (sinAngle == 0f) actualRadius.value / 2f else (actualRadius.value / 2f) / sinAngle
                maxOf(baseRadius + radius.value, actualRadius.value / 2f).dp
            } else {
                50.dp + radius
            }

            // Falls back to the estimate only while nothing has been measured yet.
            if (containerSize <= 0f) calculatedRadius else adjustedRadius
        }

// rotation step
        val angleStep = (2 * PI) / buttons.size

// offset by half a step when the button count is even
        val angleOffset = if (buttons.size % 2 == 0) {
            (-PI / 2 - angleStep / 2)   // -90° - half step
        } else {
            (-PI / 2)  // -90° → 12 o'clock
        }

        // Angles are in screen coordinates where y grows downward, so −90° is the top. Example
        // with 4 buttons: step 90°, offset −135°, giving −135°, −45°, 45° and 135°, the four
        // diagonals. With 3 buttons they sit at −90°, 30° and 150°.
        buttons.forEachIndexed { index, button ->
            val angle = (angleOffset + (index * angleStep)).toFloat()
            val x = finalRadius * cos(angle)
            val y = finalRadius * sin(angle)

            Box(
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        if (index == 0 && containerSize <= 0f) {
                            // Only the first box reports, and only while the size is unset, so the
                            // state is written once rather than on every layout pass.
                            val size = coordinates.size
                            containerSize = max(size.width.toFloat(), size.height.toFloat())
                        }
                    }
                    .offset(x = x, y = y),
                contentAlignment = Alignment.TopStart
            ) {
                RippleButtonAppearance(index, button)
            }
        }
    }
}

@Composable
@JvmName("HorizontalCenterArrangement_6a0pyJM")
fun HorizontalCenterArrangement(
    modifier: Modifier = Modifier,
    buttons: List<@Composable () -> Unit>,
    spacing: Dp = 8.dp
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // spacedBy puts exactly spacing between neighbours and centres the whole group
        // horizontally in the Box.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Buttons in the row still get the staggered entrance, left to right by index.
            buttons.forEachIndexed { index, button ->
                RippleButtonAppearance(index, button)
            }
        }
    }
}

/**
 * Predefined button builders for common use cases
 */
@JvmName("CircleIconButton_9wVkZ5k")
@Composable
fun CircleIconButton(
    vector: ImageVector,
    contentDescription: String? = null,
    onClick: () -> Unit,
    tint: Color = MaterialTheme.colorScheme.warmAccent,
    size: Dp = 42.dp,
    borderColor: Color = MaterialTheme.colorScheme.warmAccent.copy(alpha = 0.1f),
    borderWidth: Dp = 3.dp,
    alpha: Float = 1f,
    iconScale: Float = 0.65f
) {
    // The border, background and icon all follow the scaled size, not the raw size argument.
    val scaledSize = scaledDimension(size)
    Box(
        modifier = Modifier
            .size(scaledSize)
            .alpha(alpha)
            .shadowBehind(FcShadows.translucentControl, CircleShape)
            .background(FcColors.surface, CircleShape)
            .then(
                if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, CircleShape)
                else Modifier
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon is iconScale of the button: at a scaled size of 42dp and 0.65 it is 27.3dp.
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(scaledSize * iconScale),
            tint = tint
        )
    }
}

@JvmName("OutlinedCircleControl_wC_cr3g")
@Composable
fun OutlinedCircleControl(
    vector: ImageVector,
    contentDescription: String?,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 45.dp,
) {
    val scaledSize = scaledDimension(size)
    Box(
        modifier = modifier
            .size(scaledSize)
            .border(
                width = scaledSize / 12,
                color = tint.copy(alpha = tint.alpha / 16f),
                shape = CircleShape
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(scaledSize * 0.69f),
            tint = tint
        )
    }
}

/**
 * Navigation ribbon icon button with circular background
 */
@Composable
fun NavigationRibbonIconButton(
    icon: ImageVector,
    contentDescription: String? = null,
    onClick: () -> Unit,
    size: Dp = 42.dp,
    borderWidth: Dp = 0.dp,
    alpha: Float = 1f,
    iconScale: Float = 0.65f
) {
    // The ribbon button always fades in once, and takes its tint and faint border colour from the
    // ribbon icon colour.
    NavigationControlEntrance {
        CircleIconButton(
            vector = icon,
            contentDescription = contentDescription,
            onClick = onClick,
            size = size,
            borderColor = FcColors.navigationRibbonIcon.copy(alpha = 0.0625f),
            tint = FcColors.navigationRibbonIcon,
            borderWidth = borderWidth,
            alpha = alpha,
            iconScale = iconScale,
        )
    }
}

/**
 * Circular navigation arrow button with icon and border
 */
@JvmName("ArrowIconButton_dPGORm4")
@Composable
fun ArrowIconButton(
    direction: String,
    onClick: () -> Unit,
    color: Color = FcColors.navigationRibbonIcon,
    size: Dp = 45.dp,
    borderColor: Color = FcColors.navigationRibbonIcon.copy(alpha = 0.0625f),
    borderWidth: Dp = 0.dp,
    alpha: Float = 1f,
    animated: Boolean = true,
) {
    // The direction is matched as an exact lowercase string: "left" and "up" have their own
    // arrows, and any other value shows the forward arrow. The description resource depends only
    // on whether the direction equals "left".
    val content: @Composable () -> Unit = {
        val icon = when (direction) {
            "left" -> Icons.AutoMirrored.Rounded.ArrowBack
            "up" -> Icons.Rounded.ArrowUpward
            else -> Icons.AutoMirrored.Rounded.ArrowForward
        }
        val contentDescription = stringResource(if (direction == "left") R.string.left else R.string.right)

        CircleIconButton(
            vector = icon,
            contentDescription = contentDescription,
            onClick = onClick,
            size = size,
            borderColor = borderColor,
            tint = color,
            borderWidth = borderWidth,
            alpha = alpha
        )
    }

    // When animated is false the button is composed directly and shows at once, with no fade.
    if (animated) {
        NavigationControlEntrance(content)
    } else {
        content()
    }
}
