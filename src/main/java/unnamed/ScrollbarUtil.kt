/*
 * Adds vertical scrollbars to lazy lists in Compose. One composable wraps a LazyColumn in a
 * constrained box and lays a 15 dp draggable canvas over it. The canvas draws a knob a third of
 * the track tall, at a pixel offset kept in shared mutable state. The tap handler, the
 * list-content builder and the drag handler all get the same holders for visibility, knob offset,
 * track height and last index. Two Modifier extensions instead draw over a list's content and fade
 * with an alpha animated from isScrollInProgress, while small helpers scroll the list or toggle
 * the visibility flag.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the scrollbar state in remembered holders, so it survives recomposition. The same holders
 * go to every handler, which is how a drag, a tap and list content talk to each other.
 */
@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalMaterial3Api
@Composable
@ExperimentalComposeUiApi
fun <T> LazyColumnWithScrollbar(data: List<T>, modifier: Modifier = Modifier, listState: LazyListState = rememberLazyListState(), contentPadding: PaddingValues = PaddingValues(0.dp), horizontalAlignment: Alignment.Horizontal = Alignment.Start, flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(), content: LazyListScope.() -> Unit) {
    // scrollScope goes only to the drag handler, while dragScope goes to both the content builder
    // and the drag handler.
    val scrollScope = rememberCoroutineScope()
    val dragScope = rememberCoroutineScope()
    // Pixel distance from the track top to the knob top, read by ScrollbarTrackDrawer on each
    // draw.
    val scrollbarProgress = remember { mutableStateOf(0f) }
    val isUserScrollingLazyColumn = remember { mutableStateOf(true) }
    // Stays 0 until a press or the canvas's pointer input writes the box height in pixels.
    val heightInPixels = remember { mutableStateOf(0f) }
    val lastIndex = remember { mutableStateOf(0) }
    // Starts hidden, so the bar shows only after some handler sets this to true.
    val scrollbarVisible = remember { mutableStateOf(false) }
    BoxWithConstraints(modifier) {
        // Captured so the pointer lambdas below, whose Density receiver converts it, use the box's
        // constraint.
        val currentPageMaxHeight = maxHeight
        // Keyed on Unit, so the detector is not restarted on recomposition and keeps the values it
        // captured when it started.
        LazyColumn(modifier = Modifier.pointerInput(Unit) {
            // onPress fires at touch down, before onTap, so the flag and height are already set
            // when the tap handler runs.
            detectTapGestures(onPress = {
                isUserScrollingLazyColumn.value = true
                heightInPixels.value = currentPageMaxHeight.toPx()
            }, onTap = ChatPanelGestureHandler(isUserScrollingLazyColumn, heightInPixels, this, currentPageMaxHeight.value, 0) as (Offset) -> Unit)
        },
            state = listState,
            contentPadding = contentPadding,
            horizontalAlignment = horizontalAlignment,
            flingBehavior = flingBehavior,
            content = ScrollbarLazyListLambda(listState, isUserScrollingLazyColumn, dragScope, scrollbarVisible, lastIndex, heightInPixels, scrollbarProgress, data, content)
        )
        // Layout info is read during composition, so this is re-checked as items scroll. For
        // example, 30 items with 10 visible show the bar, while 5 items all visible show none.
        if (listState.layoutInfo.visibleItemsInfo.size < data.size) {
            // The bar waits 1000 ms after hiding starts, then fades out linearly over another 1000
            // ms.
            AnimatedVisibility(modifier = Modifier.align(Alignment.CenterEnd), visible = scrollbarVisible.value, enter = fadeIn(animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small), initialAlpha = 0.0f), exit = fadeOut(animationSpec = tween(1000, 1000, easing = LinearEasing), targetAlpha = 0.0f)) {
                // A 15 dp strip the full height of the box, pinned to the right edge over the
                // list.
                Canvas(modifier = Modifier.width(15.dp).height(maxHeight).align(Alignment.CenterEnd).background(Color.Transparent).pointerInput(Unit) {
                    // Runs once when the pointer coroutine starts, using its density, before drag
                    // detection begins.
                    heightInPixels.value = maxHeight.toPx()
                    // Receives both the pointer scope and the box scope, so the handler can use
                    // pointer input and box constraints.
                    detectDragGestures(onDrag = ScrollbarDragHandler(dragScope, scrollbarVisible, isUserScrollingLazyColumn, scrollbarProgress, this, this@BoxWithConstraints, scrollScope, listState, data))
                }, onDraw = ScrollbarTrackDrawer(scrollbarProgress, this@BoxWithConstraints))
            }
        }
    }
}

// Maps the first visible item's position onto two thirds of the track height.
fun computeKnobOffset(state: LazyListState, itemCount: Int, heightPx: MutableState<Float>): Float {
    // Items beyond the visible ones, plus two. It needs at least one visible item, because first()
    // throws on an empty list.
    val extraItemOffset = itemCount - (state.layoutInfo.visibleItemsInfo.size - 2)
    // Integer percent, truncated. With 50 items and 12 visible, the divisor is 40, so a first
    // index of 10 gives 1000 / 40 = 25.
    val actualPercent = (state.layoutInfo.visibleItemsInfo.first().index * 100 / extraItemOffset)
    // The knob travels over two thirds of the height because it is a third tall. With a height of
    // 900 and 25 percent, the result is 600 * 25 / 100 = 150.
    return (heightPx.value - (heightPx.value / 3)) * actualPercent / 100
}

@Composable
fun Modifier.scrollbar(state: LazyListState, reverseLayout: Boolean, endAligned: Boolean = true, thickness: Dp = 4.dp, fixedKnobRatio: Float? = null, knobCornerRadius: Dp = 4.dp, trackCornerRadius: Dp = 2.dp, knobColor: Color = FcColors.onSurface, trackColor: Color = FcColors.surface, trackInset: Dp = 0.dp, visibleAlpha: Float = 1f, hiddenAlpha: Float = 0f, fadeInDurationMs: Int = 150, fadeOutDurationMs: Int = 500, fadeOutDelayMs: Int = 1000): Modifier {
    // Each check throws IllegalStateException during composition when its argument is out of
    // range.
    check(thickness > 0.dp) { "Thickness must be a positive integer." }
    // A null ratio skips this check entirely.
    check(fixedKnobRatio == null || fixedKnobRatio!! < 1f) { "A fixed knob ratio must be smaller than 1." }
    check(knobCornerRadius >= 0.dp) { "Knob corner radius must be greater than or equal to 0." }
    check(trackCornerRadius >= 0.dp) { "Track corner radius must be greater than or equal to 0." }
    check(hiddenAlpha <= visibleAlpha) { "Hidden alpha cannot be greater than visible alpha." }
    check(fadeInDurationMs >= 0) { "Fade in animation duration must be greater than or equal to 0." }
    check(fadeOutDurationMs >= 0) { "Fade out animation duration must be greater than or equal to 0." }
    check(fadeOutDelayMs >= 0) { "Fade out animation delay must be greater than or equal to 0." }
    // While scrolling, alpha heads to visibleAlpha over fadeInDurationMs with no delay. Once
    // scrolling stops, it waits fadeOutDelayMs, then moves to hiddenAlpha over fadeOutDurationMs.
    val alpha = animateFloatAsState(targetValue = if (!state.isScrollInProgress) hiddenAlpha else visibleAlpha, animationSpec = tween(durationMillis = if (!state.isScrollInProgress) fadeOutDurationMs else fadeInDurationMs, delayMillis = if (state.isScrollInProgress) 0 else fadeOutDelayMs))
    // The State object itself is passed, so the drawer reads the current alpha at draw time.
    return drawWithContent(ScrollbarDrawer(state, reverseLayout, trackInset.value, fixedKnobRatio, endAligned, thickness.value, trackCornerRadius.value, trackColor, knobCornerRadius.value, knobColor, alpha))
}

@Composable
fun Modifier.simpleVerticalScrollbar(state: LazyListState, thickness: Dp = 8.dp): Modifier {
    // Fixed timings with no delay: 150 ms in, and 500 ms out as soon as scrolling stops.
    val alpha = animateFloatAsState(targetValue = if (state.isScrollInProgress) 1f else 0f, animationSpec = tween(durationMillis = if (state.isScrollInProgress) 150 else 500, delayMillis = 0))
    return drawWithContent(GraphicsDrawLambda(state, thickness.value, alpha, 0) as ContentDrawScope.() -> Unit)
}

internal suspend fun scrollToLastItem(state: LazyListState, data: List<*>) {
    // Data must be non-empty, since lastIndex is -1 for an empty list.
    state.scrollToItem(index = data.lastIndex)
}

internal suspend fun scrollToFirstItem(state: LazyListState) {
    state.scrollToItem(0)
}

internal suspend fun scrollToIndexIfPositive(index: Int, state: LazyListState) {
    // Zero and negative indices are ignored, so reaching the top takes scrollToFirstItem.
    if (index > 0) {
        state.scrollToItem(index = index)
    }
}

internal fun hideScrollbar(scope: CoroutineScope, state: MutableState<Boolean>) {
    // The write happens when the launched coroutine runs, not before this function returns.
    scope.launch {
        state.value = false
    }
}

internal fun showScrollbar(scope: CoroutineScope, state: MutableState<Boolean>) {
    scope.launch {
        state.value = true
    }
}

/** Draws the knob: a third of the track tall, [progress] pixels down from its top. */
private fun ScrollbarTrackDrawer(progress: MutableState<Float>, box: BoxWithConstraintsScope): DrawScope.() -> Unit = {
    val knobHeight = box.maxHeight.toPx() / 3f
    drawRoundRect(FcColors.accent, Offset(0f, progress.value), Size(size.width, knobHeight), CornerRadius(size.width / 2f))
}
