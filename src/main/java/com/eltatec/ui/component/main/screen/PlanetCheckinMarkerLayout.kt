/*
 * Measures and sizes a check-in marker made of a bubble and an avatar, working as a subcompose
 * measure policy. Each call subcomposes the bubble slot and then the avatar slot, and measures
 * both. It derives the box size from the spacings and the tallest bubble, then hands both
 * placeable lists to SubcomposeRingLayout to be placed around the box centre. The animated values
 * come in through the two State parameters and are passed on to the bubble composition.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.screen.PlanetCheckinBubblePlaceables
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.max

class PlanetCheckinMarkerLayout(
    val avatarContent: @Composable () -> Unit,
    val bubbleWidth: Dp,
    val avatarSpacing: Dp,
    val bubbleSpacing: Dp,
    val bubblePadding: Dp,
    val bubbleOffsetState: State<Float>,
    val bubbleOffset: Float,
    val bubbleAlphaState: State<Float>,
    val bubbleContent: @Composable (Modifier) -> Unit,
    val showBubble: Boolean,
    val avatarPadding: Dp,
    val layoutOffset: Float,
) : (SubcomposeMeasureScope, Constraints) -> MeasureResult {
    override fun invoke(
        subcomposeScope: SubcomposeMeasureScope,
        constraints: Constraints,
    ): MeasureResult {
        val avatarDp = checkinMarkerAvatarBlock

        // The bubble is measured at a fixed width of avatarPadding in pixels with no minimum
        // height, so only its height feeds the layout size. The slot keys "bubble" and "avatar"
        // must stay distinct because subcompose keys each slot's composition by them.
        val bubblePlaceables = subcomposeScope.subcompose("bubble") {
            PlanetCheckinBubblePlaceables(
                alphaState = bubbleAlphaState,
                mode = bubbleOffset,
                scaleState = bubbleOffsetState,
                content = { bubbleContent(Modifier) },
                expanded = showBubble,
            )()
        }.map { measurable ->
            measurable.measure(
                constraints.copy(
                    minWidth = with(subcomposeScope) { avatarPadding.roundToPx() },
                    maxWidth = with(subcomposeScope) { avatarPadding.roundToPx() },
                    minHeight = 0,
                ),
            )
        }

        // The avatar is forced into an exact square of checkinMarkerAvatarBlock pixels, whatever
        // the incoming constraints allow.
        val avatarPlaceables = subcomposeScope.subcompose("avatar", avatarContent).map { measurable ->
            measurable.measure(
                constraints.copy(
                    minWidth = with(subcomposeScope) { avatarDp.roundToPx() },
                    maxWidth = with(subcomposeScope) { avatarDp.roundToPx() },
                    minHeight = with(subcomposeScope) { avatarDp.roundToPx() },
                    maxHeight = with(subcomposeScope) { avatarDp.roundToPx() },
                ),
            )
        }

        // When there are no bubble placeables, the height falls back to zero, so the box is then
        // sized by the avatar alone.
        val bubbleHeight = bubblePlaceables.maxOfOrNull { it.height } ?: 0
        val bubbleWidthPx = with(subcomposeScope) { bubbleWidth.roundToPx() }
        val avatarBlockPx = with(subcomposeScope) { avatarDp.roundToPx() }
        val avatarTopPx = with(subcomposeScope) { avatarSpacing.roundToPx() } + bubbleHeight
        val bubbleBottomPx = with(subcomposeScope) { bubbleSpacing.roundToPx() } + avatarTopPx
        val paddingPx = with(subcomposeScope) { bubblePadding.roundToPx() }
        // The stack height is doubled so the anchor at the vertical centre has equal room on both
        // sides. For example, at one pixel per dp, a 40 px bubble with spacings 4 and 6 and
        // padding 2 gives (2 + 6 + 4 + 40) * 2 = 104.
        val contentHeightPx = (paddingPx + bubbleBottomPx) * 2
        val layoutWidth = bubbleWidthPx.coerceIn(constraints.minWidth, constraints.maxWidth)
        val layoutHeight = max(avatarBlockPx, contentHeightPx).coerceIn(
            constraints.minHeight,
            constraints.maxHeight,
        )
        // Integer division rounds down, so an odd size such as 105 puts the centre at 52.
        val centerX = layoutWidth / 2
        val anchorY = layoutHeight / 2

        return subcomposeScope.layout(
            width = layoutWidth,
            height = layoutHeight,
            placementBlock = SubcomposeRingLayout(
                topPlaceables = ArrayList(bubblePlaceables),
                bottomPlaceables = ArrayList(avatarPlaceables),
                centerX = centerX,
                measureScope = subcomposeScope,
                horizontalOffset = layoutOffset.dp,
                centerY = anchorY,
                topGap = avatarSpacing,
                bottomGap = bubbleSpacing,
            ),
        )
    }
}
