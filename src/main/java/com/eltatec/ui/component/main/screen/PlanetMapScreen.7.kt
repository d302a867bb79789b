@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.SegmentedRingAvatar


@Composable
internal fun SquareMapPostAvatarMarker(
    userId: String,
    avatarState: State<PlanetAvatarImageState>,
    markerState: PlanetPostMarkerState,
    gate: PlanetAvatarLayoutGate,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scale = animatedPlanetAvatarScale(markerState, isSelected)
    val avatarSize = 64.dp
    // The box is sized without the animated scale, so the marker keeps a fixed footprint while the
    // avatar inside grows or shrinks.
    val boxSize = scaledDimension(avatarSize)
    // Half of the scaled avatar size in pixels, reported to the layout gate
    val halfSizePx = with(LocalDensity.current) { scaledDimension(avatarSize / 2).roundToPx() }
    Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
        SegmentedRingAvatar(
            userId = userId,
            size = avatarSize * scale,
            ringWidth = 2.dp * scale,
            isSelected = isSelected,
            modifier = Modifier
                .reportCompactAvatarLayout(gate, halfSizePx)
                .shadowBehind(FcShadows.layer1, CircleShape),
            avatarImageContent = { imageModifier -> PlanetAvatarImage(avatarState, imageModifier) },
            onClick = onClick
        )
    }
}

@Composable
internal fun SquareMapPostBubble(
    item: Square,
    selected: Boolean,
    onBubbleClick: () -> Unit,
    onSelectedChange: () -> Unit
) {
    val transition = rememberPlanetBubbleTransition(selected)
    val blur = rememberPlanetBubbleBlur(transition)
    val progress = transition.animateFloat(
        transitionSpec = { tween() },
        label = "squareMapPostBubbleAlpha"
    ) { isVisible -> if (isVisible) 1f else 0f }
    // Clamped because alpha must stay within 0..1.
    val opacity = progress.value.coerceIn(0f, 1f)
    // Maps progress 0..1 onto scale 0.92..1.0, so a hidden bubble draws at 92% size and a fully
    // shown one at full size.
    val bubbleScale = progress.value * 0.08f + (1f - 0.08f)
    CompletePlanetBubbleCollapse(selected, transition, onSelectedChange)
    // Keyed on all three values so the layer block is rebuilt only when one of them changes.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(opacity, blur, bubbleScale) {
        {
            alpha = opacity
            scaleX = bubbleScale
            scaleY = bubbleScale
            // With no blur the render effect is cleared rather than set to a zero-radius blur.
            renderEffect = if (blur > 0f) BlurEffect(blur, blur) else null
        }
    }
    // Clicks are enabled only while selected, so a bubble that is fading out ignores taps. With a
    // dynamic layout the card is transparent and the preview draws its own surface.
    Card(
        modifier = Modifier
            .width(MapPreviewSize)
            .height(MapCardHeight)
            .graphicsLayer(layerBlock)
            .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.panel))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = selected,
                onClick = onBubbleClick
            ),
        shape = createSquircleShape(FcRadii.panel),
        colors = CardDefaults.cardColors(containerColor = if (item.dynamicLayout != null) Color.Transparent else FcColors.surface)
    ) {
        if (item.dynamicLayout != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Checks selected again because the preview takes its own click handler, separate
                // from the card's clickable.
                val onPreviewClick = remember(selected, onBubbleClick) {
                    { if (selected) onBubbleClick() }
                }
                SquareMapDynamicLayoutPreview(item, MapPreviewWidth, MapPreviewHeight, selected, onPreviewClick)
            }
        } else {
            Box(Modifier.fillMaxSize().padding(FcSpacing.extraLine), contentAlignment = Alignment.Center) {
                Text(
                    item.textContent,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
