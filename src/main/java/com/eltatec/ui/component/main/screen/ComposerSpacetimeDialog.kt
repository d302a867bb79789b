/*
 * Shows a bottom sheet inside a full-width Compose dialog, plus two helpers that drag and close a
 * sheet held in state holders the caller passes in. In the composable, offsetFraction (0 is open,
 * 1 is fully below) drives the sheet's translationY. The slide-in runs once when the dialog
 * enters. Handle drags and nested scrolls from the content both pass through dragDelta and end in
 * settleSheet, which springs the sheet back or dismisses it. Every close goes through
 * closeWithCallback, guarded by isDismissing, and activeAnimation holds the one running animation
 * job so a close or a new drag can cancel it.
 */
package com.eltatec.ui.component.main.screen

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.createTopSquircleShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Closes a sheet kept in plain states: slides [offset] out to 1 with [spec], then hides the dialog
 * and runs [onClosed]. Returns false when the content is already closing, so the callback runs once.
 */
internal fun dismissSpacetimeDialog(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>,
    spec: SpringSpec<Float>,
    offset: MutableFloatState,
    onClosed: () -> Unit,
): Boolean {
    if (!contentVisible.value) return false
    // The flag is cleared synchronously, before the coroutine starts, so a second call in the same
    // frame already sees it and returns false.
    contentVisible.value = false
    scope.launch {
        // The dialog is hidden only after the slide-out completes; if the scope is cancelled
        // first, animate throws and neither dialogVisible nor onClosed is updated.
        animate(initialValue = offset.floatValue, targetValue = 1f, animationSpec = spec) { value, _ -> offset.floatValue = value }
        dialogVisible.value = false
        onClosed()
    }
    return true
}

/**
 * A drag of [delta] px on a sheet kept in plain states: [offset] (px below its open place) moves with it, kept
 * between 0 and the sheet's height, and [velocity] keeps the drag's speed in px/s for the fling that ends it.
 */
internal fun updateSpacetimeDialog(
    offset: MutableFloatState,
    velocity: MutableState<Float>,
    lastDragTime: MutableState<Long>,
    contentHeightPx: MutableState<Float>,
    measuredHeightPx: MutableFloatState,
    delta: Float,
) {
    // Speed is taken from this event alone: 12 px over 8 ms gives 1500 px/s. On the first call,
    // elapsed is measured from whatever lastDragTime already holds.
    val now = SystemClock.uptimeMillis()
    val elapsed = now - lastDragTime.value
    // A zero gap gives 0 instead of dividing by zero.
    velocity.value = if (elapsed > 0) delta * 1000f / elapsed else 0f
    lastDragTime.value = now
    // The larger of the two heights bounds the drag; both must be non-negative, or coerceIn
    // throws. If both are 0, the offset stays at 0.
    val height = maxOf(contentHeightPx.value, measuredHeightPx.floatValue)
    // With offset 100, height 500: a delta of 30 gives 130, and a delta of -150 clamps to 0.
    offset.floatValue = (offset.floatValue + delta).coerceIn(0f, height)
}

/**
 * Bottom sheet hosted in a dialog. It slides in when shown and slides out before
 * [onDismiss] runs; it can be dragged or flung down to dismiss.
 *
 * [content] receives the sheet's drag modifier and a function that closes the sheet
 * and then runs the given callback. When [fullScreen] is true the content column gets
 * no navigation bar padding, nested scroll handling, drag gesture or top spacer.
 */
@Composable
internal fun ComposerSpacetimeDialog(
    onDismiss: () -> Unit,
    fullScreen: Boolean = false,
    content: @Composable ColumnScope.(Modifier, (() -> Unit) -> Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Starts at 1 so the first frame draws the sheet fully below, ready to slide in.
    var offsetFraction by remember { mutableFloatStateOf(1f) }
    var isDismissing by remember { mutableStateOf(false) }
    // Stays true until the slide-in finishes, which keeps drags off during it.
    var isInitialMaterializing by remember { mutableStateOf(true) }
    // Stays 0 until the SideEffect below measures it, and dragDelta ignores drags while it is 0.
    var sheetHeightPx by remember { mutableFloatStateOf(0f) }
    var activeAnimation by remember { mutableStateOf<Job?>(null) }
    // Lets remembered closures, such as the nested scroll connection and launched coroutines, call
    // the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // A threshold of 0.001 on the fraction stops the spring within 0.1% of its target, under 2 px
    // on an 1800 px sheet.
    val motion: SpringSpec<Float> = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, visibilityThreshold = 0.001f)

    // Cancels a running slide-in or settle so the two don't both write offsetFraction. onClosed
    // runs only after the slide-out completes. isDismissing is never reset, so the sheet closes at
    // most once.
    fun closeWithCallback(onClosed: () -> Unit): Boolean {
        if (isDismissing) return false
        isDismissing = true
        activeAnimation?.cancel()
        activeAnimation = scope.launch {
            animate(
                initialValue = offsetFraction,
                targetValue = 1f,
                animationSpec = motion
            ) { value, _ -> offsetFraction = value }
            onClosed()
        }
        return true
    }

    fun dismiss() {
        closeWithCallback { currentOnDismiss() }
    }

    Dialog(
        onDismissRequest = { dismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The dialog's window is reached through its view's parent; if that isn't a
        // DialogWindowProvider, the SideEffect below does nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        val isDark = SolarThemeController.activePhase.isDark
        // Runs after every composition, so theme or fullScreen changes are reapplied. Bar icons
        // turn light when the theme is dark.
        SideEffect {
            dialogWindow?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, fullScreen)
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !isDark
                    isAppearanceLightNavigationBars = !isDark
                }
            }
        }

        // System Back animates the sheet out like any other dismiss.
        BackHandler { dismiss() }

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // 90% of the available height, matching the Surface's fillMaxHeight(0.9f): 800 dp at
            // density 2.5 gives 1800 px.
            val maxSheetHeightPx = with(density) { (maxHeight * 0.9f).toPx() }
            SideEffect {
                sheetHeightPx = maxSheetHeightPx
            }
            // Runs once on entry. The animation is launched in the remembered scope and stored in
            // activeAnimation, so a close can cancel it. If it is cancelled,
            // isInitialMaterializing stays true, which changes nothing since a dismiss is then
            // under way.
            LaunchedEffect(Unit) {
                if (!isDismissing) {
                    activeAnimation = scope.launch {
                        animate(
                            initialValue = offsetFraction,
                            targetValue = 0f,
                            animationSpec = motion
                        ) { value, _ -> offsetFraction = value }
                        isInitialMaterializing = false
                    }
                }
            }

            val dismissInteraction = remember { MutableInteractionSource() }
            // Full-size backdrop behind the sheet with no ripple: a tap anywhere outside the sheet
            // dismisses it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = dismissInteraction,
                        indication = null,
                        onClick = { dismiss() }
                    )
            )

            // Converts a pixel delta to a fraction and returns the pixels actually moved, so
            // nested scroll can pass the rest on. With height 1800, fraction 0.05 (90 px) and
            // delta -120, the fraction clamps to 0 and -90 is returned, leaving 30 px for the
            // content.
            fun dragDelta(delta: Float): Float {
                if (sheetHeightPx <= 0f || isDismissing || isInitialMaterializing) return 0f
                // Cancel any in-flight settle/materialize so dragging can
                // take ownership of offsetFraction from the first gesture.
                activeAnimation?.cancel()
                val before = offsetFraction
                offsetFraction = (offsetFraction + delta / sheetHeightPx)
                    .let { if (it < 0f) 0f else it }
                return sheetHeightPx * (offsetFraction - before)
            }

            fun settleSheet(velocityY: Float) {
                if (isDismissing) return
                // Dismisses when the sheet is more than 80 dp down or the release speed is over
                // 900 dp/s downward: at density 2.5, that is 200 px or 2250 px/s. Otherwise it
                // springs back open.
                val shouldDismiss = sheetHeightPx * offsetFraction > with(density) { 80.dp.toPx() } ||
                    velocityY > with(density) { 900.dp.toPx() }
                if (shouldDismiss) {
                    dismiss()
                } else {
                    activeAnimation = scope.launch {
                        animate(
                            initialValue = offsetFraction,
                            targetValue = 0f,
                            animationSpec = motion
                        ) { value, _ -> offsetFraction = value }
                    }
                }
            }

            val dragState = rememberDraggableState { delta -> dragDelta(delta) }
            val dragEnabled = !isDismissing && !isInitialMaterializing
            // The same modifier goes on the content column, the handle and the content lambda.
            // onDragStarted cancels a settle so the finger takes over mid-spring.
            val drag = Modifier.draggable(
                state = dragState,
                orientation = Orientation.Vertical,
                enabled = dragEnabled,
                onDragStarted = { activeAnimation?.cancel() },
                onDragStopped = { velocity -> settleSheet(velocity) }
            )

            // Moves the sheet down with scrolling content that has reached its top,
            // and back up before the content scrolls again.
            val hubAwareNestedScrollConnection = remember {
                // Reads offsetFraction through the delegated state on every call, so the current
                // position is used even though the object is remembered once.
                object : NestedScrollConnection {
                    /**
                     * While the sheet is partly down, user scrolls move the sheet first, so
                     * scrolling up raises it fully before the content scrolls again.
                     */
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        if (fullScreen ||
                            source != NestedScrollSource.UserInput ||
                            offsetFraction <= 0f
                        ) return Offset.Zero
                        val consumedY = dragDelta(available.y)
                        return Offset(x = 0f, y = consumedY)
                    }

                    /**
                     * Downward scroll left over by content already at its top pulls the sheet
                     * down.
                     */
                    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                        if (fullScreen ||
                            source != NestedScrollSource.UserInput ||
                            available.y <= 0f
                        ) return Offset.Zero
                        val consumedY = dragDelta(available.y)
                        return Offset(x = 0f, y = consumedY)
                    }

                    /**
                     * When the sheet is displaced, the whole fling velocity settles the sheet and
                     * is consumed, so the content does not also fling.
                     */
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (fullScreen || offsetFraction <= 0f) return Velocity.Zero
                        settleSheet(available.y)
                        return Velocity(x = 0f, y = available.y)
                    }
                }
            }

            // The graphicsLayer block reads offsetFraction at draw time, so moving the sheet
            // updates the layer without recomposing the content.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .graphicsLayer { translationY = offsetFraction * maxSheetHeightPx }
                    // Consumes taps so they don't reach the dismissing backdrop.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                shape = createTopSquircleShape(
                    topStart = 18.dp,
                    topEnd = 18.dp
                ),
                color = FcColors.background,
                contentColor = FcColors.onBackground
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .then(
                                if (fullScreen) Modifier
                                else Modifier
                                    .navigationBarsPadding()
                                    .nestedScroll(hubAwareNestedScrollConnection)
                                    .then(drag)
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Drag-handle clearance — skipped in fullscreen.
                        if (!fullScreen) {
                            // Matches the 28 dp handle box drawn over the column, so content
                            // starts below the handle.
                            Spacer(modifier = Modifier.height(28.dp))
                        }
                        // The close function runs the caller's callback and then onDismiss after
                        // the slide-out, and returns false if a dismiss is already under way.
                        content(
                            drag,
                            { onClosed -> closeWithCallback { onClosed(); currentOnDismiss() } }
                        )
                    }

                    // Drag handle; dragging it moves the sheet.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .height(28.dp)
                            .then(drag),
                        contentAlignment = Alignment.Center
                    ) {
                        // A 36 by 5 dp pill at 20% opacity marks the drag handle.
                        Box(
                            modifier = Modifier
                                .width(36.dp)
                                .height(5.dp)
                                .background(
                                    FcColors.onBackground.copy(alpha = 0.2f),
                                    createSquircleShape(3.dp)
                                )
                        )
                    }
                }
            }
        }
    }
}
