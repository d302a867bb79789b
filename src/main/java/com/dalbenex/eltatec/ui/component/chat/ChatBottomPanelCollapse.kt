/*
 * Draws a bottom panel that collapses from a full-width bar with controls into a small capsule,
 * driven by one progress value from 0 (expanded) to 1 (collapsed). ChatBottomPanelCollapse holds
 * the shared state, and rememberChatBottomPanelCollapse keeps the settled collapsed flag across
 * saved-state restores. ChatBottomPanelSurface reads progress on each frame to interpolate size,
 * corner radii and handle shape. It measures the controls, writes their height back into the
 * state, and turns taps, accessibility clicks and vertical drags on a fixed drag target into
 * progress changes. Every gesture ends in settle, which sets the flags at once and then springs
 * progress to 0 or 1.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.RoundedCorner
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.lerp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared state for one panel: progress is the visual position and isCollapsed is the settled
 * target; the surface writes the other fields during drags, measurement and placement.
 */
@Stable
class ChatBottomPanelCollapse(initiallyCollapsed: Boolean) {
    /**
     * 0 is fully expanded and 1 is fully collapsed; drags move it with snapTo and settle animates
     * it to an end.
     */
    val progress = Animatable(if (initiallyCollapsed) 1f else 0f)
    /**
     * Changes as soon as a gesture settles, before progress finishes animating, so pointer
     * blocking and accessibility follow the target rather than the animation.
     */
    var isCollapsed by mutableStateOf(initiallyCollapsed)
    var isDragging by mutableStateOf(false)
    /**
     * Pixel distance a drag has been pulled past either end; it is applied as a vertical
     * translation of the whole panel and reset to 0 by settle.
     */
    var overscroll by mutableFloatStateOf(0f)
    /**
     * Measured height of the controls in pixels, written during layout; it is 0 until the first
     * measure pass runs.
     */
    var controlsHeight by mutableIntStateOf(0)
    var midpointCrossings by mutableIntStateOf(0)
    /**
     * Coordinates of the 160 by 48 dp drag target, replaced on each global positioning pass; null
     * until it is first placed.
     */
    var dragTarget: LayoutCoordinates? = null

    companion object {
        val capsuleWidth = 46.dp
        val capsuleHeight = 15.dp
        /**
         * Equal to capsuleHeight, so the interpolated surface height stays 15 dp at every progress
         * value.
         */
        val barRowHeight = capsuleHeight
        val dragTargetWidth = 160.dp
        val dragTargetHeight = 48.dp
        val collapsedBottomInset = 48.dp
        val heldLineStretch = 4.dp
        val heldPillStretch = 8.dp
        val expandedCornerRadius = 24.dp
        val sectionPeakBlur = 4.dp
    }
}

@Composable
internal fun rememberChatBottomPanelCollapse(): ChatBottomPanelCollapse {
    // Only the settled collapsed flag is saved, not the Animatable, so a restored state starts
    // with progress already at 0 or 1.
    val initialCollapsed = rememberSaveable { mutableStateOf(false) }
    val state = remember { ChatBottomPanelCollapse(initialCollapsed.value) }
    // Runs after every successful composition and copies the current flag into the saveable
    // holder, so the next restore seeds the new state with it.
    SideEffect {
        initialCollapsed.value = state.isCollapsed
    }
    return state
}

/**
 * Lays out the background, the handle row and the controls inside one clipped squircle whose size
 * follows progress, and places over the handle a drag target that drives collapse and expansion.
 */
@Composable
@JvmName("ChatBottomPanelSurface_3GLzNTs")
internal fun ChatBottomPanelSurface(
    state: ChatBottomPanelCollapse,
    background: @Composable (Modifier) -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
    expandedInset: Dp = 0.dp,
    collapsedInset: Dp = ChatBottomPanelCollapse.collapsedBottomInset,
    controls: @Composable () -> Unit
) {
    // Reading the Animatable value during composition recomposes the surface on every animation
    // frame, which keeps the interpolated sizes and radii below current.
    val progress = state.progress.value
    val density = LocalDensity.current
    val view = LocalView.current
    val coroutineScope = rememberCoroutineScope()
    // Capsule width grows from 46 dp to 54 dp while a drag is held; the measure pass uses it as
    // the collapsed surface width.
    val pillWidth by animateDpAsState(
        targetValue = ChatBottomPanelCollapse.capsuleWidth + if (state.isDragging) {
            ChatBottomPanelCollapse.heldPillStretch
        } else {
            0.dp
        },
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatPanelCapsuleWidth"
    )
    val surfaceHeight = lerp(ChatBottomPanelCollapse.barRowHeight, ChatBottomPanelCollapse.capsuleHeight, progress)
        .coerceAtLeast(0.dp)
    // Top corners go from 24 dp when expanded to 7.5 dp when collapsed, half the capsule height,
    // which makes the collapsed surface a pill.
    val surfaceRadius = lerp(
        ChatBottomPanelCollapse.expandedCornerRadius,
        ChatBottomPanelCollapse.capsuleHeight / 2,
        progress
    ).coerceAtLeast(0.dp)
    // The display corner radius is read only on API 31 and later; older releases, and windows
    // without insets or a rounded corner, use 0 dp.
    val deviceCornerRadius = if (Build.VERSION.SDK_INT >= 31) {
        view.rootWindowInsets
            ?.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)
            ?.let { corner -> with(density) { corner.radius.toDp() } }
            ?: 0.dp
    } else {
        0.dp
    }
    // Keeps the bottom corners concentric with the display corners at the current inset.
    val surfaceBottomRadius = maxOf(
        surfaceRadius,
        deviceCornerRadius - lerp(expandedInset, collapsedInset, progress)
    )
    // Example: with a 40 dp display corner and insets of 0 and 48 dp, the bottom corners are 40 dp
    // when expanded; when collapsed, 40 minus 48 is negative, so the 7.5 dp top radius wins.
    val panelShape = createSquircleShape(
        surfaceRadius,
        surfaceRadius,
        surfaceBottomRadius,
        surfaceBottomRadius
    )
    // With the default insets this is 15 - 15 - 48 + 0 = -48 dp, so the travel is the controls
    // height minus 48 dp.
    val expandedVerticalPadding =
        ChatBottomPanelCollapse.barRowHeight - ChatBottomPanelCollapse.capsuleHeight - collapsedInset +
            expandedInset
    // Example: at density 2 with controls 200 px tall, the travel is -96 + 200 = 104 px, so a 52
    // px drag moves progress by 0.5.
    val collapseHeightPx = with(density) {
        expandedVerticalPadding.toPx()
    } + state.controlsHeight
    // Kept at least 1 px because drag offsets and fling velocity are divided by it; before the
    // controls are measured, the raw value is negative.
    val collapseDistance = collapseHeightPx.coerceAtLeast(1f)

    val handleColor by animateColorAsState(
        targetValue = if (state.isDragging) Color.White else ChatAppearance.secondary,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatPanelBar"
    )
    val handleStretch by animateDpAsState(
        targetValue = if (state.isDragging) ChatBottomPanelCollapse.heldLineStretch else 0.dp,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatPanelLine"
    )
    // The handle bar narrows from 52 dp to 18 dp as the panel collapses, plus a 4 dp stretch while
    // dragging.
    val handleWidth = lerp(52.dp, 18.dp, progress)

    Box(
        modifier = modifier.graphicsLayer {
            translationY = state.overscroll
        },
        contentAlignment = Alignment.TopCenter
    ) {
        // Custom layout, so that one progress value can interpolate the surface width and height
        // between the full-width bar and the capsule.
        Layout(
            content = {
                background(Modifier)
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .size(
                                width = (handleStretch + handleWidth).coerceAtLeast(0.dp),
                                height = lerp(3.33.dp, 3.dp, progress).coerceAtLeast(0.dp)
                            )
                            .background(handleColor, CircleShape)
                            .semantics { hideFromAccessibility() }
                    )
                }
                var controlsModifier = Modifier.collapsingControls(
                    progress = { state.progress.value },
                    collapsedWidth = { pillWidth }
                )
                if (state.isDragging || state.isCollapsed) {
                    // While dragging or collapsed, the controls swallow touches, so a control
                    // cannot fire during a pull or from the shrunken capsule.
                    controlsModifier = controlsModifier.blockPointers()
                }
                Box(
                    modifier = controlsModifier.semantics {
                        // Collapsed controls are left out of accessibility; at progress 1 they are
                        // also fully transparent.
                        if (state.isCollapsed) {
                            hideFromAccessibility()
                        }
                    }
                ) {
                    controls()
                }
            },
            modifier = Modifier.clip(shape = panelShape)
        ) { measurables, constraints ->
            // Children in order: background, handle row, controls.
            val surfaceWidth = constraints.maxWidth
            // The handle row always gets the full slot width and the interpolated bar height.
            val barRow = measurables[1].measure(
                Constraints.fixed(width = surfaceWidth, height = surfaceHeight.roundToPx())
            )
            // Controls take the full slot width and choose their own height; collapsingControls
            // only scales them when drawn, so their measured height stays the expanded one.
            val controlsPlaceable = measurables[2].measure(
                Constraints(minWidth = surfaceWidth, maxWidth = surfaceWidth)
            )
            // Written during layout; the surface reads it on its next composition to compute the
            // drag travel.
            state.controlsHeight = controlsPlaceable.height

            // Example: a 1000 px wide slot and a 92 px capsule at progress 0.5 give (92 - 1000) *
            // 0.5 + 1000 = 546 px.
            val width = ((pillWidth.roundToPx() - surfaceWidth) * progress + surfaceWidth).toInt()
                .coerceAtLeast(1)
            // The controls add their height only in proportion to how expanded the panel is; with
            // 200 px controls, a 30 px bar and progress 0.5, this is 100 + 30 = 130 px.
            val height = ((1f - progress) * controlsPlaceable.height + barRow.height).toInt()
                .coerceAtLeast(0)
            // The background is measured at the interpolated size, with its height kept at least 1
            // px even when the layout height is 0.
            val surfacePlaceable = measurables[0].measure(
                Constraints.fixed(width = width, height = height.coerceAtLeast(1))
            )
            layout(width, height) {
                // Negative once the surface is narrower than the slot, e.g. (546 - 1000) / 2 =
                // -227 px, so the full-width children stay centred and the clip trims their sides.
                val offsetX = (width - surfaceWidth) / 2
                surfacePlaceable.placeRelative(0, 0)
                barRow.placeRelative(offsetX, 0)
                controlsPlaceable.placeRelative(offsetX, barRow.height)
            }
        }

        // Fixed-size touch target centred on the top edge; it does not shrink with the surface and
        // may overflow it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .wrapContentSize(Alignment.TopCenter, unbounded = true)
                .requiredSize(
                    width = ChatBottomPanelCollapse.dragTargetWidth,
                    height = ChatBottomPanelCollapse.dragTargetHeight
                )
                .graphicsLayer {
                    // Centres the 48 dp target on the 15 dp bar row: (15 - 48) / 2 = -16.5 dp, so
                    // it reaches above the panel's top edge.
                    translationY = (surfaceHeight.toPx() - size.height) / 2f
                }
                .onGloballyPositioned { coordinates ->
                    state.dragTarget = coordinates
                }
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    // An accessibility click toggles the settled state with a haptic tick;
                    // returning true reports the action as handled.
                    onClick {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        settle(
                            state = state,
                            collapsed = !state.isCollapsed,
                            collapseDistance = collapseDistance,
                            velocity = 0f,
                            coroutineScope = coroutineScope,
                            onCollapse = onCollapse
                        )
                        true
                    }
                }
                .pointerInput(Unit) {
                    // A plain tap toggles the state with zero velocity, so settle runs the spring
                    // from rest.
                    detectTapGestures(
                        onTap = {
                            settle(
                                state = state,
                                collapsed = !state.isCollapsed,
                                collapseDistance = collapseDistance,
                                velocity = 0f,
                                coroutineScope = coroutineScope,
                                onCollapse = onCollapse
                            )
                        }
                    )
                }
                .pointerInput(collapseDistance) {
                    // The tracker and the running drag total live in the handler coroutine, which
                    // restarts whenever collapseDistance changes because it is the pointerInput
                    // key.
                    val velocityTracker = VelocityTracker()
                    var totalDrag = 0f
                    detectVerticalDragGestures(
                        onDragStart = {
                            velocityTracker.resetTracking()
                            totalDrag = 0f
                            state.isDragging = true
                        },
                        onDragEnd = {
                            val velocity = velocityTracker.calculateVelocity().y
                            val collapsed = when {
                                // A drag whose movement sums to zero keeps the current settled
                                // state.
                                totalDrag == 0f -> state.isCollapsed
                                // Otherwise a non-zero release velocity decides by direction:
                                // downward collapses and upward expands, so 300 px/s collapses.
                                // Only a release at rest falls back to the halfway threshold.
                                velocity != 0f -> velocity > 0f
                                else -> state.progress.value >= 0.5f
                            }
                            settle(
                                state = state,
                                collapsed = collapsed,
                                collapseDistance = collapseDistance,
                                velocity = velocity,
                                coroutineScope = coroutineScope,
                                onCollapse = onCollapse
                            )
                        },
                        onDragCancel = {
                            settle(
                                state = state,
                                collapsed = state.isCollapsed,
                                collapseDistance = collapseDistance,
                                velocity = 0f,
                                coroutineScope = coroutineScope,
                                onCollapse = onCollapse
                            )
                        },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            velocityTracker.addPosition(change.uptimeMillis, change.position)
                            totalDrag += dragAmount
                            // The drag starts from the settled position; anything past either end is overscroll.
                            val target = (if (state.isCollapsed) 1f else 0f) + totalDrag / collapseDistance
                            val clamped = target.coerceIn(0f, 1f)
                            state.overscroll = (target - clamped) * collapseDistance
                            if (clamped != state.progress.value && (clamped == 0f || clamped == 1f)) {
                                // Ticks when progress arrives at 0 or 1 from another value.
                                // Example: collapsed, with 104 px of travel and 20 px dragged
                                // down, the target is 1.19 and is clamped to 1, giving overscroll
                                // 0.19 * 104 = 20 px.
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            }
                            coroutineScope.launch {
                                // snapTo suspends, so it runs in a launched coroutine; each event
                                // launches a new one, and a later snap or animation cancels any
                                // still running.
                                state.progress.snapTo(clamped)
                            }
                        }
                    )
                }
        )
    }
}

/**
 * Round icon button: a circular clip, a click handler without ripple, the label as its
 * accessibility description, and the icon drawn by hand in drawBehind.
 */
@Composable
internal fun ChatPanelControl(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val controlSize = scaledDimension(45.dp)
    val iconSize = scaledDimension(40.dp)
    // One tint drives both the icon colour filter and the selected background circle.
    val tint = if (enabled) Color.White else ChatAppearance.disabled
    val painter = rememberVectorPainter(icon)
    Box(
        modifier = modifier
            .size(controlSize)
            .graphicsLayer {
                shape = CircleShape
                // Clips everything drawn by this node, including the selected circle and the icon,
                // to a circle.
                clip = true
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = label }
            .drawBehind {
                val iconPx = iconSize.toPx()
                if (selected) {
                    // The selected state draws a full-size circle of the tint at 20% alpha under
                    // the icon.
                    drawCircle(color = tint, alpha = 0.2f)
                }
                // Centres the icon; for example, if the sizes come out at 90 px and 80 px, the
                // offset is 5 px on each side.
                translate(left = (size.width - iconPx) / 2f, top = (size.height - iconPx) / 2f) {
                    with(painter) {
                        draw(Size(iconPx, iconPx), colorFilter = ColorFilter.tint(tint))
                    }
                }
            }
    )
}

/** Shrinks and fades the controls towards the collapsed capsule width as [progress] approaches 1. */
private fun Modifier.collapsingControls(progress: () -> Float, collapsedWidth: () -> Dp): Modifier =
    graphicsLayer {
        // Example: a 1000 px wide row, a 108 px capsule and progress 0.5 give alpha 0.5 and scaleX
        // 1 + (0.108 - 1) * 0.5 = 0.554. At progress 1 the row is drawn exactly capsule-wide and
        // invisible.
        val fraction = progress()
        alpha = 1f - fraction
        // Skips scaling until the layer has a width, which avoids dividing by zero.
        if (size.width > 0f) {
            scaleX = 1f + (collapsedWidth().toPx() / size.width - 1f) * fraction
        }
        // Scaling about the top centre matches the centred placement in the measure pass and keeps
        // the row under the handle.
        transformOrigin = TransformOrigin(0.5f, 0f)
    }

/** Consumes every pointer event in the initial pass so nothing underneath receives input. */
private fun Modifier.blockPointers(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this wrapper before the controls inside it, so their
            // handlers see changes that are already consumed. The loop ends when the modifier
            // leaves composition and its coroutine is cancelled.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            for (change in event.changes) {
                change.consume()
            }
        }
    }
}

/**
 * Commits a settled state: the flags change synchronously, then progress springs to 0 or 1 in the
 * given scope.
 */
internal fun settle(
    state: ChatBottomPanelCollapse,
    collapsed: Boolean,
    collapseDistance: Float,
    velocity: Float,
    coroutineScope: CoroutineScope,
    onCollapse: () -> Unit
) {
    val targetProgress = if (collapsed) 1f else 0f
    // Clearing isDragging and overscroll here means every gesture end, cancel or toggle drops the
    // held styling and the overscroll translation at once, before the spring starts.
    state.isDragging = false
    state.isCollapsed = collapsed
    state.overscroll = 0f
    if (collapsed) {
        // Called whenever the target is collapsed, including a cancelled drag on an already
        // collapsed panel.
        onCollapse()
    }
    coroutineScope.launch {
        // Velocity arrives in px/s and is divided by the travel to give progress per second, e.g.
        // 520 / 104 = 5; animateTo cancels any snapTo still running.
        state.progress.animateTo(
            targetValue = targetProgress,
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium),
            initialVelocity = velocity / collapseDistance
        )
    }
}
