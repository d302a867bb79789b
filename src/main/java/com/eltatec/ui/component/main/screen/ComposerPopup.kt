/*
 * Shows a popup that fades in, sits beside an optional anchor rectangle with an arrow pointing at
 * it (or is centered in the window without one), and fades out before it reports a dismissal. The
 * position provider computes the side, offset and arrow position and writes them into a shared
 * placement state, which the arrow shape and the content padding then read. Every dismissal,
 * whether from an outside tap or from the content's close callback, goes through one guarded
 * fade-out. The confirmation popup builds on this and only decides between its callbacks after the
 * fade has finished.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape

/**
 * This is a getter, so it reads the current theme phase each time it is accessed instead of
 * keeping the first value.
 */
val composerPickerBackground: Color
    get() = Color(if (SolarThemeController.activePhase.isDark) 0xFF292929 else 0xFFFDFCFB)

val composerPickerForeground: Color
    get() = if (SolarThemeController.activePhase.isDark) Color.White else Color.Black

/**
 * The width argument is an upper bound, because narrow windows shrink the popup. The content
 * lambda receives the fading dismiss callback, not the raw onDismiss.
 */
@Composable
@JvmName("ComposerPopup_DzVHIIc")
fun ComposerPopup(
    onDismiss: () -> Unit,
    width: Dp = 360.dp,
    anchorRect: Rect? = null,
    content: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit
) {
    // Alpha starts at 0, so the first frame is invisible until the launched effect animates it to
    // 1 over 150 ms.
    val alpha = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // This flag ensures that repeated requests, such as an outside tap after a button press, start
    // only one fade and call onDismiss once.
    val isDismissing = remember { mutableStateOf(false) }
    // The fade finishes after a delay, so this holder lets the launched coroutine call the latest
    // onDismiss rather than the one captured at first composition.
    val currentOnDismiss = rememberUpdatedState(onDismiss)

    LaunchedEffect(Unit) { alpha.animateTo(1f, FcMotion.tweenSpecFromMillis(150.0)) }

    // Fades the popup out before reporting the dismissal, only once
    val smoothDismiss: () -> Unit = {
        if (!isDismissing.value) {
            isDismissing.value = true
            // This scope is tied to the composition, so if the popup leaves composition mid-fade,
            // the coroutine is cancelled and onDismiss is not called.
            scope.launch {
                alpha.animateTo(0f, FcMotion.tweenSpecFromMillis(100.0))
                currentOnDismiss.value.invoke()
            }
        }
    }

    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    val screenSize = windowInfo.containerSize
    // The popup width is the window width minus 32 dp, capped at width. For example, a 320 dp
    // window gives 288 dp, while a 420 dp window gives the default 360 dp.
    val popupWidth = (with(density) { screenSize.width.toDp() } - 32.dp).coerceAtMost(width)

    // This is measured in pixels: the whole window height when there is no anchor, otherwise the
    // larger gap. For example, a 2000 px window with an anchor spanning 1200 to 1300 gives
    // max(1200, 700) = 1200.
    val availableHeight = when {
        anchorRect == null -> screenSize.height.toFloat()
        else -> max(anchorRect.top, screenSize.height - anchorRect.bottom)
    }
    // A 24 dp margin is subtracted, and the floor of 48 dp keeps some room for content when the
    // anchor leaves almost no space.
    val maxPopupHeight = (with(density) { availableHeight.toDp() } - 24.dp).coerceAtLeast(48.dp)
    val edgePaddingPx = with(density) { 16.dp.roundToPx() }

    // These placeholder values are used until calculatePosition first runs. The provider writes
    // this state, and the arrow shape and the Column padding read it.
    val placement = remember {
        mutableStateOf(ComposerPopupPlacement(below = true, arrowX = 32f, offset = IntOffset.Zero))
    }

    // Keying on the anchor rectangle and the padding builds a new provider, and so a new position,
    // whenever either changes.
    val positionProvider = remember(anchorRect, edgePaddingPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Positions come from anchorRect, not from the anchorBounds the Popup passes in.
                // Without an anchor, the popup is centered in the window.
                val anchor = anchorRect
                    ?: return IntOffset(
                        x = (windowSize.width - popupContentSize.width) / 2,
                        y = (windowSize.height - popupContentSize.height) / 2
                    )

                // For example, with 40 px padding, a 1000 px window and a 600 px popup, a center
                // at 500 gives x = 200, inside 40..360, while a center at 100 gives -200, which
                // clamps to 40. If the popup is wider than the window minus padding, the upper
                // bound is lifted to the padding, so the range stays valid.
                val anchorCenterX = anchor.center.x

                // Horizontal placement: center on anchor, clamped to screen edges
                val x = (anchorCenterX - popupContentSize.width / 2f)
                    .roundToInt()
                    .coerceIn(
                        edgePaddingPx,
                        (windowSize.width - edgePaddingPx - popupContentSize.width)
                            .coerceAtLeast(edgePaddingPx)
                    )

                // Vertical placement: below the anchor unless there is more room above it
                val spaceBelow = windowSize.height - anchor.bottom
                val spaceAbove = anchor.top
                // On equal space, the popup goes below.
                val below = spaceBelow >= spaceAbove

                // Below puts the popup's top at the anchor's bottom, and above puts its bottom at
                // the anchor's top. The clamp can push a tall popup over the anchor.
                val y = (if (below) anchor.bottom else anchor.top - popupContentSize.height)
                    .roundToInt()
                    .coerceIn(
                        edgePaddingPx,
                        (windowSize.height - edgePaddingPx - popupContentSize.height)
                            .coerceAtLeast(edgePaddingPx)
                    )

                // Arrow offset: anchor center's horizontal position relative to popup left edge
                val arrowMinPx = edgePaddingPx.toFloat()
                // The arrow stays at least the edge padding away from the popup's sides.
                // Continuing the example, a center at 100 with x = 40 gives an arrow at 60, inside
                // 40..560.
                val arrowMaxPx = (popupContentSize.width - edgePaddingPx)
                    .coerceAtLeast(edgePaddingPx)
                    .toFloat()
                val arrowOffset = (anchorCenterX - x.toFloat())
                    .coerceIn(arrowMinPx, arrowMaxPx)

                // The shape and the padding read this after placement, so they follow the side
                // chosen here.
                placement.value = ComposerPopupPlacement(
                    below = below,
                    arrowX = arrowOffset,
                    offset = IntOffset(x, y)
                )
                return placement.value.offset
            }
        }
    }

    // With no anchor, the arrow size is zero, so the Column padding below adds nothing.
    val arrowSize = if (anchorRect != null) 10.dp else 0.dp
    val shape: Shape = if (anchorRect != null) {
        // Rounded body with an arrow towards the anchor, on the side chosen by the last placement
        val arrowShapeBuilder: Path.(Size, LayoutDirection) -> Unit = remember(density, arrowSize) {
            { size, _ ->
                val arrowPx = with(density) { arrowSize.toPx() }
                val cornerPx = with(density) { 16.dp.toPx() }
                val current = placement.value
                // The body leaves an arrow-high strip on the arrow's side. For example, with
                // arrowPx 20 and arrowX 60 below, the triangle runs (40,20) to (60,0) to (80,20).
                val bodyTop = if (current.below) arrowPx else 0f
                val bodyBottom = if (current.below) size.height else size.height - arrowPx
                addRoundRect(RoundRect(0f, bodyTop, size.width, bodyBottom, CornerRadius(cornerPx)))
                val tipX = current.arrowX
                if (current.below) {
                    moveTo(tipX - arrowPx, bodyTop)
                    lineTo(tipX, 0f)
                    lineTo(tipX + arrowPx, bodyTop)
                } else {
                    moveTo(tipX - arrowPx, bodyBottom)
                    lineTo(tipX, size.height)
                    lineTo(tipX + arrowPx, bodyBottom)
                }
                close()
            }
        }
        GenericShape(arrowShapeBuilder)
    } else {
        // A popup without an anchor has no arrow, so it uses a plain squircle.
        createSquircleShape(16.dp)
    }

    // A focusable popup receives outside taps and back presses as onDismissRequest, which routes
    // them into the fade.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = smoothDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // Reading alpha inside graphicsLayer updates the fade at draw time without recomposing the
        // content.
        Surface(
            modifier = Modifier
                .width(popupWidth)
                .graphicsLayer { this.alpha = alpha.value },
            shape = shape,
            color = composerPickerBackground,
            contentColor = composerPickerForeground,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(
                1.dp,
                composerPickerForeground.copy(alpha = 0.1f)
            )
        ) {
            // This padding mirrors the strip the shape cut out for the arrow, so content never
            // sits under it. Because it is applied before verticalScroll, the strip stays fixed
            // while the tight inner padding scrolls with the content.
            val below = placement.value.below
            val contentScroll = rememberScrollState()
            Column(
                modifier = Modifier
                    .heightIn(max = maxPopupHeight)
                    .padding(
                        top = if (below) arrowSize else 0.dp,
                        bottom = if (placement.value.below) 0.dp else arrowSize
                    )
                    .verticalScroll(contentScroll)
                    .padding(FcSpacing.tight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Passing smoothDismiss means closing from inside fades exactly like an outside
                // tap.
                content(smoothDismiss)
            }
        }
    }
}

/**
 * Neither callback runs on tap. The choice is made only after ComposerPopup finishes its fade and
 * calls onPopupClosed.
 */
@Composable
fun ComposerConfirmationPopup(
    title: String,
    message: String,
    confirm: String,
    cancel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Set by the confirm button, read once the popup has finished closing
    val confirmed = remember { mutableStateOf(false) }
    // Set by either button once it has started closing, so a later tap cannot change the outcome
    val closing = remember { mutableStateOf(false) }
    // An outside tap leaves confirmed false, so it ends in onDismiss, just like cancel.
    val onPopupClosed: () -> Unit = remember(onConfirm, onDismiss) {
        { if (confirmed.value) onConfirm() else onDismiss() }
    }
    ComposerPopup(onDismiss = onPopupClosed) { close ->
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Text(message)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel does not check closing itself. A repeated cancel is harmless because
            // smoothDismiss ignores requests after the first.
            TextButton(onClick = {
                closing.value = true
                close()
            }) { Text(cancel) }
            // The closing check stops a confirm tap from flipping the outcome once cancel has
            // started the fade.
            val confirmAndClose: () -> Unit = remember(close) {
                {
                    if (!closing.value) {
                        closing.value = true
                        confirmed.value = true
                        close()
                    }
                }
            }
            TextButton(onClick = confirmAndClose) { Text(confirm) }
        }
    }
}
