/*
 * Draws a check-in marker for a planet map: a round avatar that can carry radar rings and circular
 * text, plus a text bubble that opens beside it. PlanetCheckinAvatarMarker and PlanetCheckinBubble
 * are separate pieces, and the bubble runs on its own Boolean transition. PlanetCheckinMarker puts
 * both into one SubcomposeLayout, where a single transition shrinks and shifts the avatar while
 * fading, scaling and blurring the bubble. In both paths, collapse completion is reported once the
 * closed transition has settled. PrecisionIndexLabel supplies the count shown in each bubble's
 * bottom row.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.CircularText
import com.dalbenex.eltatec.utils.RadarAnimation

/**
 * Base avatar edge: the standalone marker scales it by the selection scale, and the combined
 * marker uses it as the avatar box size.
 */
internal val checkinMarkerAvatarBlock = 64.dp

/**
 * Outer square of the standalone marker. It equals the radar's required size there (2 × 54dp), so
 * the rings fit the box exactly.
 */
internal val checkinMarkerDecorationBlock = 108.dp

/**
 * Invokes [onCollapseComplete] once the bubble is closed and its transition has fully settled.
 */
@Composable
fun CompletePlanetBubbleCollapse(
    open: Boolean,
    transition: Transition<Boolean>,
    onCollapseComplete: () -> Unit
) {
    // The effect calls the latest callback through this state holder, not the lambda captured when
    // the effect started.
    val complete by rememberUpdatedState(onCollapseComplete)
    // Keying on the transition's current state, target state and running flag restarts the check
    // each time the transition changes phase, so the settled moment is not missed.
    LaunchedEffect(
        open,
        transition.currentState,
        transition.targetState,
        transition.isRunning,
        onCollapseComplete
    ) {
        // All four must be false: while a collapse animates, isRunning is true and nothing fires.
        // A bubble whose transition starts and stays closed also passes on first composition, so
        // the callback can fire without any open/close cycle.
        if (!open &&
            !transition.currentState &&
            !transition.targetState &&
            !transition.isRunning
        ) {
            complete()
        }
    }
}

@Composable
fun PlanetCheckinAvatarMarker(
    avatarImage: State<PlanetAvatarImageState>,
    avatarText: String?,
    showRadar: Boolean,
    selection: PlanetPostMarkerState,
    showGraphicEq: Boolean = false,
    layoutGate: PlanetAvatarLayoutGate,
    animationsEnabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // One scale value drives the avatar size, the radar's layer alpha and the circular text's
    // alpha and scale, so all of them change together.
    val avatarScale = animatedPlanetAvatarScale(selection, animationsEnabled)
    // For example, a scale of 0.5 gives a 32dp avatar.
    val avatarSize = checkinMarkerAvatarBlock * avatarScale
    // Half the avatar block (32dp) in pixels. It is handed to reportCompactAvatarLayout as its
    // target and does not follow the animated size.
    val avatarLayoutTargetPx = with(LocalDensity.current) { (checkinMarkerAvatarBlock / 2).roundToPx() }
    // Padding follows the animated size: 64dp gives 4dp padding and a 56dp image, and 32dp gives
    // 2dp and 28dp.
    val avatarPadding = avatarSize / 16
    // 60dp × 0.9 = 54dp ring spacing. Doubled, that is the 108dp required size of the radar.
    val radarRadius = 60.dp * 0.9f
    Box(
        modifier = modifier.size(checkinMarkerDecorationBlock),
        contentAlignment = Alignment.Center
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The radar only appears when animations are enabled. Its layer alpha equals
            // avatarScale, so it fades as the avatar shrinks.
            if (showRadar && animationsEnabled) {
                RadarAnimation(
                    modifier = Modifier
                        .requiredSize(radarRadius * 2)
                        .graphicsLayer { alpha = avatarScale },
                    color = FcColors.vermilion,
                    size = 60.dp * 0.4f,
                    spacing = radarRadius
                )
            }
            if (!avatarText.isNullOrEmpty()) {
                // (scale − 0.5) × 2 maps scale 1 to alpha 1, 0.75 to 0.5 and 0.5 to 0, so the text
                // has faded out by the time the avatar reaches half size.
                Box(
                    modifier = Modifier
                        .alpha((avatarScale - 0.5f) * 2f)
                        .graphicsLayer {
                            scaleX = avatarScale
                            scaleY = avatarScale
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Rotation stops while the marker is selected or collapsing, or when
                    // animations are off.
                    CircularText(
                        text = avatarText,
                        size = 32.dp,
                        color = FcColors.onBackground,
                        isEnabled = animationsEnabled && !selection.isSelected && !selection.isCollapsing,
                        clockwise = true,
                        leadingIcon = if (showGraphicEq) Icons.Rounded.GraphicEq else null
                    )
                }
            }
            // The clickable has no indication, so taps on the avatar show no ripple. The size
            // tracks the animated avatar size.
            Surface(
                modifier = Modifier
                    .size(avatarSize)
                    .reportCompactAvatarLayout(layoutGate, avatarLayoutTargetPx)
                    .shadowBehind(FcShadows.layer1, CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick
                    ),
                shape = CircleShape,
                color = FcColors.surface,
                shadowElevation = 0.dp
            ) {
                Box(
                    modifier = Modifier.padding(avatarPadding),
                    contentAlignment = Alignment.Center
                ) {
                    // The State is passed itself, not its value, so the image source is read
                    // inside PlanetAvatarImage.
                    PlanetAvatarImage(
                        avatarImage,
                        modifier = Modifier
                            .size(avatarSize - avatarPadding * 2)
                            .clip(CircleShape)
                    )
                }
            }
        }
    }
}

@Composable
fun PlanetCheckinBubble(
    displayText: String,
    relativeTime: String,
    hasVoice: Boolean = false,
    count: Int?,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onSizeChanged: (Int, Int) -> Unit,
    onCollapseComplete: () -> Unit
) {
    // This one Boolean transition drives the bubble's alpha, its scale, the blur and the
    // collapse-completion check below.
    val bubbleTransition = rememberPlanetBubbleTransition(expanded)
    val bubbleBlur = rememberPlanetBubbleBlur(bubbleTransition)
    // Progress runs from 0 when closed to 1 when open.
    val bubbleProgress by bubbleTransition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "planetCheckinBubbleAlpha"
    ) { visible -> if (visible) 1f else 0f }
    // Clamping keeps the layer alpha within 0..1 even if the motion spec overshoots. Scale is
    // derived from the unclamped value.
    val bubbleAlpha = bubbleProgress.coerceIn(0f, 1f)
    // Scale runs from 0.92 when closed to 1 when open. For example, a progress of 0.5 gives 0.96.
    val bubbleScale = 0.92f + bubbleProgress * 0.08f

    // Once the closed state has settled, this reports onCollapseComplete to the caller.
    CompletePlanetBubbleCollapse(
        open = expanded,
        transition = bubbleTransition,
        onCollapseComplete = onCollapseComplete
    )

    // The bubble keeps a fixed 220dp width whatever the parent allows. Each measured size change
    // is reported to the caller in pixels.
    Surface(
        modifier = modifier
            .requiredWidth(220.dp)
            .onSizeChanged { size ->
                onSizeChanged(size.width, size.height)
            }
            .graphicsLayer {
                alpha = bubbleAlpha
                scaleX = bubbleScale
                scaleY = bubbleScale
                // The blur is applied only while it is positive; null removes the render effect
                // entirely.
                renderEffect = if (bubbleBlur > 0f) BlurEffect(bubbleBlur, bubbleBlur) else null
            }
            .then(
                if (expanded) {
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick
                    )
                } else {
                    Modifier
                }
            )
            .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.panel)),
        shape = createSquircleShape(FcRadii.panel),
        color = FcColors.surface,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.gridSeam * 2),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
        ) {
            Text(
                text = if (hasVoice) {
                    // The "voiceMark" id must match the key in inlineContent below. "[voice]" is
                    // the alternate text used when no matching content is found.
                    buildAnnotatedString {
                        appendInlineContent("voiceMark", "[voice]")
                        append(' ')
                        append(displayText)
                    }
                } else {
                    AnnotatedString(displayText)
                },
                color = FcColors.onSurface,
                style = FcTextStyle.BOLD.textStyle(),
                inlineContent = if (hasVoice) {
                    // The placeholder is 1.1em wide and 1em tall, and the icon fills it, so it
                    // scales with the bold text style.
                    mapOf(
                        "voiceMark" to InlineTextContent(
                            placeholder = Placeholder(
                                width = 1.1.em,
                                height = 1.em,
                                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.GraphicEq,
                                contentDescription = null,
                                tint = FcColors.vermilion,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    )
                } else {
                    emptyMap()
                }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = relativeTime,
                    color = FcColors.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall
                )
                // A null count drops both the spacer and the label. weight(1f) hands the label the
                // rest of the row, which lets its End arrangement push it to the right edge.
                if (count != null) {
                    Spacer(Modifier.width(FcSpacing.extraLine))
                    PrecisionIndexLabel(
                        count = count,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
internal fun PlanetCheckinMarker(
    avatarUrl: String,
    displayText: String,
    avatarText: String?,
    showRadar: Boolean,
    relativeTime: String,
    showGraphicEq: Boolean = false,
    count: Int?,
    expanded: Boolean,
    isCollapsing: Boolean,
    fraction: Float = 1f,
    animationsEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    onCollapseComplete: () -> Unit = {},
    onClick: () -> Unit
) {
    // Geometry trace: avatar 64dp, collapsed radius 16dp, radar radius 57.6dp and radar half
    // 28.8dp, giving an overlap of 12.8dp, a span of 232.8dp and a marker width of 252.8dp.
    val avatarSize = 64.dp
    val avatarPadding = avatarSize / 16
    val halfAvatar = avatarSize * 0.5f
    val bubbleWidth = 220.dp
    val circularTextSize = avatarSize / 2
    val showBubble = expanded || isCollapsing
    val collapsedAvatarRadius = halfAvatar / 2
    val radarRadius = 0.9f * avatarSize
    val radarHalf = radarRadius * 0.5f
    // 28.8dp − 16dp = 12.8dp, the distance by which the bubble extends under the avatar area.
    val bubbleOverlap = radarHalf - collapsedAvatarRadius
    val edgePadding = 10.dp
    val bubbleSpan = bubbleWidth + bubbleOverlap
    // 10 × 2 + 232.8 = 252.8dp, the fixed layout width used below.
    val markerWidth = edgePadding * 2 + bubbleSpan
    // Shifts the avatar from the marker centre to the bubble's leading edge while expanded.
    val expandedAvatarOffset = -markerWidth / 2 + edgePadding + radarHalf

    // During a collapse, expanded may still be true, but the target is already the collapsed
    // state, so the transition runs back.
    val shouldExpand = expanded && !isCollapsing
    val transition = updateTransition(targetState = shouldExpand, label = "checkinMarker")
    // onDispose runs when isCollapsing changes or the marker leaves composition. A marker removed
    // mid-collapse therefore still reports completion.
    DisposableEffect(isCollapsing) {
        onDispose {
            if (isCollapsing) {
                onCollapseComplete()
            }
        }
    }
    // This is the same settled-and-closed check as CompletePlanetBubbleCollapse, gated on
    // isCollapsing instead of the open flag.
    LaunchedEffect(isCollapsing, transition.currentState, transition.targetState, transition.isRunning) {
        if (isCollapsing &&
            !transition.currentState &&
            !transition.targetState &&
            !transition.isRunning
        ) {
            onCollapseComplete()
        }
    }
    // The Animatable is remembered without keys, so its starting value is fixed at first
    // composition: 0 for a fade-in, or 1 when animations are off.
    val enterAnimation = remember {
        Animatable(if (animationsEnabled) 0f else 1f)
    }
    // Enabling animations animates whatever remains up to 1, and disabling them snaps to 1. Once
    // the value reaches 1, later runs do nothing.
    LaunchedEffect(animationsEnabled) {
        if (animationsEnabled && enterAnimation.value < 1f) {
            enterAnimation.animateTo(1f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
        } else if (!animationsEnabled) {
            enterAnimation.snapTo(1f)
        }
    }
    // Expanded: the avatar is at half scale, shifted −87.6dp (−126.4 + 10 + 28.8), with the
    // circular text hidden. Collapsed: full scale, centred, text visible.
    val avatarScale by transition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "avatarScale"
    ) { isExpanded -> if (isExpanded) 0.5f else 1f }
    val avatarOffsetDp by transition.animateDp(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "avatarOffsetX"
    ) { isExpanded -> if (isExpanded) expandedAvatarOffset else 0.dp }
    val circularAlpha by transition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "circularTextAlpha"
    ) { isExpanded -> if (isExpanded) 0f else 1f }

    // The blur amount is computed from the same transition and read at bubble placement.
    val bubbleBlur = rememberPlanetBubbleBlur(transition)

    val bubbleAlpha by transition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "bubbleAlpha"
    ) { isExpanded -> if (isExpanded) 1f else 0f }

    val bubbleScale by transition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small) },
        label = "bubbleScale"
    ) { isExpanded -> if (isExpanded) 1f else 0.92f }

    // A zero offset keeps the bubble vertically centred in the layout.
    val bubbleTopOffset = 0.dp
    val bubbleInset = bubbleOverlap / 2

    // clickable receives showBubble, so the bubble accepts taps while expanded and also while
    // collapsing. This variant draws no voice mark.
    val bubbleBody: @Composable (Boolean) -> Unit = { clickable ->
        Surface(
            modifier = Modifier
                .requiredWidth(bubbleWidth)
                .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.panel))
                .then(
                    if (clickable) {
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onClick() }
                        )
                    } else {
                        Modifier
                    }
                ),
            shape = createSquircleShape(FcRadii.panel),
            color = FcColors.surface,
            shadowElevation = 0.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.gridSeam * 2),
                verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
            ) {
                Text(
                    text = AnnotatedString(displayText),
                    color = FcColors.onSurface,
                    style = FcTextStyle.BOLD.textStyle()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = relativeTime,
                        color = FcColors.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (count != null) {
                        Spacer(Modifier.width(FcSpacing.extraLine))
                        PrecisionIndexLabel(
                            count = count,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }

    // The box keeps the full 64dp block. Offset moves it sideways, and graphicsLayer scales the
    // drawing about its centre without changing the measured size.
    val avatarContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(checkinMarkerAvatarBlock)
                .offset(x = avatarOffsetDp)
                .graphicsLayer {
                    scaleX = avatarScale
                    scaleY = avatarScale
                },
            contentAlignment = Alignment.Center
        ) {
            // The radar's required size is 115.2dp, larger than the 64dp box; it stays centred and
            // extends past the box edges.
            if (showRadar && animationsEnabled) {
                RadarAnimation(
                    modifier = Modifier.requiredSize(2 * radarRadius),
                    color = FcColors.vermilion,
                    size = 0.4f * avatarSize,
                    spacing = radarRadius
                )
            }
            if (!avatarText.isNullOrEmpty()) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.alpha(circularAlpha)
                ) {
                    // Rotation follows the expanded flag, not the transition state.
                    CircularText(
                        text = avatarText,
                        size = circularTextSize,
                        color = FcColors.onBackground,
                        isEnabled = animationsEnabled && !expanded,
                        clockwise = true,
                        leadingIcon = if (showGraphicEq) Icons.Rounded.GraphicEq else null
                    )
                }
            }
            Surface(
                modifier = Modifier
                    .size(avatarSize)
                    .shadowBehind(FcShadows.layer1, CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onClick() }
                    ),
                shape = CircleShape,
                color = FcColors.surface,
                shadowElevation = 0.dp
            ) {
                Box(
                    modifier = Modifier.padding(avatarPadding),
                    contentAlignment = Alignment.Center
                ) {
                    // The image loads from the URL and is cropped to fill the padded circle.
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(avatarSize - avatarPadding * 2)
                            .clip(CircleShape)
                    )
                }
            }
        }
    }

    // fraction both scales the marker and multiplies the fade-in alpha. For example, a fraction of
    // 0.5 after the fade-in gives half size at 50% opacity.
    SubcomposeLayout(
        modifier = modifier.graphicsLayer {
            alpha = enterAnimation.value * fraction
            scaleX = fraction
            scaleY = fraction
        }
    ) { constraints ->
        val childConstraints = Constraints()
        // The children are measured with unbounded constraints, so each takes its natural size.
        // The bubble is always subcomposed and measured, even while hidden, so its height still
        // counts toward layoutHeight.
        val bubblePlaceables = subcompose("bubble") { bubbleBody(showBubble) }
            .map { it.measure(childConstraints) }
        val avatarPlaceables = subcompose("avatar", avatarContent)
            .map { it.measure(childConstraints) }

        // The width is fixed at 252.8dp in pixels; the incoming constraints are not consulted.
        val layoutWidth = markerWidth.roundToPx()
        // The height is the largest of the 57.6dp radar diameter, the 64dp avatar box and the
        // bubble's measured height.
        val layoutHeight = maxOf(
            (radarHalf * 2).roundToPx(),
            avatarPlaceables.maxOfOrNull { it.height } ?: 0,
            bubblePlaceables.maxOfOrNull { it.height } ?: 0
        )

        layout(layoutWidth, layoutHeight) {
            // The hidden bubble is skipped only at placement; its measurement above still shapes
            // the layout size.
            if (showBubble) {
                // The bubble starts where the half-scaled avatar begins.
                val bubbleX = ((markerWidth - bubbleWidth) / 2 + bubbleInset).roundToPx()
                bubblePlaceables.forEach { placeable ->
                    placeable.placeWithLayer(
                        bubbleX,
                        (layoutHeight - placeable.height) / 2 + bubbleTopOffset.roundToPx()
                    ) {
                        alpha = bubbleAlpha
                        scaleX = bubbleScale
                        scaleY = bubbleScale
                        renderEffect = if (bubbleBlur > 0f) BlurEffect(bubbleBlur, bubbleBlur) else null
                    }
                }
            }
            // The avatar is placed after the bubble, so it draws on top where they overlap. Its
            // placement is centred, and the sideways shift comes from its offset modifier.
            avatarPlaceables.forEach { placeable ->
                placeable.place(
                    (layoutWidth - placeable.width) / 2,
                    (layoutHeight - placeable.height) / 2
                )
            }
        }
    }
}

@Composable
internal fun PrecisionIndexLabel(
    count: Int,
    modifier: Modifier = Modifier
) {
    // The icon tint and the number share this 50%-alpha colour.
    val color = FcColors.onSurface.copy(alpha = 0.5f)
    // The count is formatted into the string resource, which becomes the icon's spoken
    // description.
    val description = stringResource(R.string.planet_poi_hot_count_content_description, count)
    // Arrangement.End right-aligns the icon and number within whatever width the caller's modifier
    // gives the row.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        Icon(
            imageVector = Icons.Outlined.GpsFixed,
            contentDescription = description,
            modifier = Modifier.size(12.dp),
            tint = color
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = count.toString(),
            color = color,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
