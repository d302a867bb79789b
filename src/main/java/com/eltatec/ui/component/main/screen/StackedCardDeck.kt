/*
 * Keeps a fractional deck position in Compose state, separate from the integer pageIndex that the
 * caller owns. Horizontal drag deltas go through the remembered delta handler into that position.
 * When a drag stops, a coroutine springs the position to a whole index and only then reports it.
 * An effect keyed on pageIndex and count cancels any running settle and snaps the position to the
 * clamped index, so an index change from outside takes over. Each composed card gets its own
 * layout block that is handed the shared position, and only the resting current card accepts taps.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Stack of [count] cards that can be dragged horizontally when there is more than one card.
 * When a drag stops, the deck settles on a spring to the neighbouring card if the position moved
 * at least 0.3 away from [pageIndex] (otherwise back to [pageIndex]) and reports a changed index
 * through [onPageChange]. A tap on the current card calls [onCardTap] with its index.
 * With [enabled] true every card is composed; otherwise only the cards within three of [pageIndex].
 */
@Composable
fun StackedCardDeck(
    count: Int,
    pageIndex: Int,
    onPageChange: (Int) -> Unit,
    onCardTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    card: @Composable (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts at the unclamped pageIndex; the effect below clamps it on its first run.
    val position = remember { mutableFloatStateOf(pageIndex.toFloat()) }
    // Holds 1f until it is updated, and is shared by the size-change handler and the drag delta
    // handler.
    val deckWidth = remember { mutableFloatStateOf(1f) }
    // True while a spring runs: drags then start on first touch and the current card ignores taps.
    val settling = remember { mutableStateOf(false) }
    // Keeps the running settle coroutine so that a new drag or an external index change can cancel
    // it.
    val settleJob = remember { mutableStateOf<Job?>(null) }
    val squircleShape = createSquircleShape(FcRadii.card)

    LaunchedEffect(pageIndex, count) {
        settleJob.value?.cancel()
        settling.value = false
        // With count 0, the upper bound (−1).coerceAtLeast(0) is 0, so the position becomes 0
        // instead of throwing on an empty range.
        position.floatValue = pageIndex.coerceIn(0, (count - 1).coerceAtLeast(0)).toFloat()
    }

    // The handler is rebuilt whenever pageIndex changes, because it captures the index.
    val rememberDraggableState = rememberDraggableState(
        onDelta = remember(pageIndex) { IndexedSemanticsLambda(pageIndex, position, deckWidth, 2) as (Float) -> Unit }
    )

    Box(
        modifier = modifier
            .onSizeChanged(remember { GradientSweepLambda(deckWidth, 2) })
            .draggable(
                state = rememberDraggableState,
                orientation = Orientation.Horizontal,
                enabled = count > 1,
                interactionSource = null,
                startDragImmediately = settling.value,
                onDragStarted = { _ ->
                    settleJob.value?.cancel()
                    settling.value = false
                },
                onDragStopped = { _ ->
                    val pos = position.floatValue - pageIndex
                    val targetPageIndex = when {
                        // Example: pageIndex 2 and position 2.4 give pos 0.4, so the target is 3;
                        // with count 3 the clamp turns it back to 2, and the deck springs back.
                        pos >= 0.3f -> 1
                        pos <= -0.3f -> -1
                        else -> 0
                    }
                    val next = (pageIndex + targetPageIndex).coerceIn(0, (count - 1).coerceAtLeast(0))

                    settleJob.value = scope.launch {
                        settling.value = true
                        // Spring period in seconds; stiffness is (2π / period)².
                        val f = if (next == pageIndex) 0.5 else 0.25
                        // Period 0.25 s gives p ≈ 25.13 and stiffness ≈ 632; period 0.5 s gives p
                        // ≈ 12.57 and stiffness ≈ 158, a softer return.
                        val p = 2.0 * Math.PI / f
                        // Damping is 0.7 (slight overshoot) when returning to the same card and
                        // 1.0 (no overshoot) when moving to a neighbour.
                        val ceil = if (next == pageIndex) 0.7f else 1.0f

                        animate(
                            initialValue = position.floatValue,
                            targetValue = next.toFloat(),
                            initialVelocity = 0f,
                            animationSpec = spring(
                                dampingRatio = ceil,
                                stiffness = (p * p).toFloat(),
                                visibilityThreshold = 0.001f
                            )
                        ) { value, _ -> position.floatValue = value }

                        // The spring stops within 0.001 of the target, so this writes the exact
                        // whole index. If the job is cancelled, animate throws and this line and
                        // the ones after it never run.
                        position.floatValue = next.toFloat()
                        settling.value = false
                        // The callback fires only after the settle finishes and only for a real
                        // change.
                        if (next != pageIndex) onPageChange(next)
                    }
                },
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(remember { ScreenCallbackFunction(20) as androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit }),
            contentAlignment = Alignment.TopStart
        ) {
            // Example: pageIndex 5 and count 7 give 2..6; count 0 gives an empty range.
            val renderWindow = if (!enabled) {
                (pageIndex - 3).coerceAtLeast(0)..minOf(pageIndex + 3, count - 1)
            } else {
                0 until count
            }
            for (cardIndex in renderWindow) {
                // Keying by index keeps each card's remembered state attached to that card as the
                // window shifts.
                key(cardIndex) {
                    val interactionSource = remember { MutableInteractionSource() }
                    // The block is recreated when the index, page, count or shape changes; the
                    // position state itself is passed by reference.
                    val rememberMeasureAndLayoutBlock = remember(cardIndex, pageIndex, count, squircleShape) {
                        MeasureAndLayoutBlock(cardIndex, pageIndex, count, position, squircleShape)
                    }
                    // A card being settled onto is not current yet, so a tap during the spring is
                    // ignored.
                    val isCurrent = cardIndex == pageIndex && !settling.value
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .layout(rememberMeasureAndLayoutBlock)
                            .shadowBehind(FcShadows.cardDeck, squircleShape)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                enabled = isCurrent,
                                onClick = remember(cardIndex, onCardTap) {
                                    // The tap lambda is remembered per card and per callback, so
                                    // recompositions reuse it.
                                    IndexCallbackThunk(cardIndex, 1, onCardTap) as () -> Unit
                                }
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        card(cardIndex)
                    }
                }
            }
        }
    }
}
