/*
 * Lays out a ribbon row in Compose that stacks a controls face, a drop overlay, a game face and an
 * alert face in one width-limited box and switches between them by flipping and fading.
 * NavigationRibbonAdaptiveRow measures the width and edge positions, builds a visibility value
 * from the width fit, dragging, alert and game inputs, and passes each face its enabled flag.
 * RibbonFace animates a flip angle and an opacity from that flag, and ribbonInteraction blocks
 * input while a face is disabled. RibbonCenterSlot sits inside the controls face and centers
 * caller content between the edges. It hides that content when the content is wider than the free
 * space. One edges object is created per row and shared with descendants through
 * LocalNavigationRibbonEdges.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dalbenex.eltatec.ui.component.chat.ChatAlphaLambda
import com.dalbenex.eltatec.ui.component.common.LocalLayerInteractionEnabled
import com.dalbenex.eltatec.ui.component.common.barista.BaristaCenterMetrics
import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import com.dalbenex.eltatec.ui.component.main.ComposeEffectLambda
import com.dalbenex.eltatec.ui.component.main.MainLayerModifier
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

/**
 * A static local. Its default is a fresh NavigationRibbonEdges, so readers outside a row still get
 * an object. The row provides one remembered instance, so the provided value never changes
 * identity and the subtree is not invalidated on recomposition.
 */
val LocalNavigationRibbonEdges: ProvidableCompositionLocal<NavigationRibbonEdges> =
        staticCompositionLocalOf { NavigationRibbonEdges() }

@Composable
@JvmName("NavigationRibbonAdaptiveRow_gF0flNs")
fun NavigationRibbonAdaptiveRow(
        alertText: String?, gameVisible: Boolean, isDragging: Boolean, ribbonColor: Color, controls: @Composable () -> Unit, drop: @Composable () -> Unit, game: @Composable (FaceEnabled: Boolean) -> Unit, alertCard: @Composable (AlertText: String) -> Unit, centerContent: @Composable (NavigationRibbonCenterContext) -> Unit = { _ -> }
) {

    // The same instance is kept across recompositions. Its leading and trailing values are read
    // below as pixel amounts and converted to dp.
    val edges = remember { NavigationRibbonEdges() }
    // Starts empty. It only ever takes a non-blank alert, so a blank alertText never overwrites
    // the last shown text.
    var lastAlert by remember { mutableStateOf("") }

    // alertText가 즉시 null이 될 수 있으므로 마지막 텍스트를 유지합니다.
    SideEffect {
        if (!alertText.isNullOrBlank()) lastAlert = alertText
    }

    // The ribbon height is scaled from tabHeight and is reused by the overlay modifier, so all
    // faces share one height.
    val topHeight = scaledDimension(tabHeight)
    // The value is divided by 512 to get a scale factor. For example, if the scaled size comes
    // back as 640dp, the scale is 640 / 512 = 1.25.
    val birdSize = scaledDimension(512.dp).value
    val density = LocalDensity.current

    BoxWithConstraints(
            Modifier
                    .fillMaxWidth()
                    .height(topHeight)
                    .padding(horizontal = FcSpacing.loose)
    ) {

        val metrics = NavigationRibbonMetrics(
                width = maxWidth.value,
                leading = with(density) { edges.leading.toDp().value },
                trailing = with(density) { edges.trailing.toDp().value },
                scale = birdSize / 512f,
        )
        // Note that alert is true for any non-null alertText, including a blank one.
        val visibility = NavigationRibbonVisibility(
                wide = metrics.fitsFullLayout,
                dragging = isDragging,
                alert = alertText != null,
                game = gameVisible,
        )

        CompositionLocalProvider(LocalNavigationRibbonEdges provides edges) {
            Box(Modifier.fillMaxSize().clipToBounds()) {
                // The controls face flips from the negative side (elevation -1). When the full
                // layout fits, visible is false, which keeps its flip angle at 0.
                RibbonFace(
                        enabled = visibility.showsControls,
                        elevation = -1f,
                        visible = !metrics.fitsFullLayout,
                        modifier = Modifier.fillMaxSize(),
                ) { Box(Modifier.fillMaxSize()) { 
                    controls()
                    // The center slot receives showsControls without dragging as its active flag
                    // and fitsFullLayout as its wide flag.
                    RibbonCenterSlot(
                        this, 
                        this@BoxWithConstraints.maxWidth, 
                        edges, 
                        visibility.showsControls && !isDragging,
                        metrics.fitsFullLayout,
                        centerContent 
                    )
                } }
            }
        }

        // All three overlays share this centered, fixed-width box, so they occupy the same area
        // and are ordered only by zIndex.
        val overlayModifier = Modifier.Companion
                .width(metrics.overlayWidth.dp)
                .height(topHeight)
                .align(Alignment.Companion.Center)

        // While dragging, the drop overlay gets zIndex 3, which places it above an enabled face at
        // 2. Otherwise it gets -2, below every face, and ribbonInteraction makes it ignore input.
        Box(
                modifier = overlayModifier.zIndex(
                        if (isDragging) 3f else -2f
                ).graphicsLayer { MainLayerModifier(isDragging, 1)(this) }.ribbonInteraction(isDragging),
                contentAlignment = Alignment.Companion.TopStart
        ) {
            drop()
        }

        // The game face flips in from the positive side when the game is visible and from the
        // negative side otherwise.
        RibbonFace(
                enabled = visibility.showsGame,
                modifier = overlayModifier,
                elevation = if (gameVisible) 1f else -1f,
                visible = true,
                color = ribbonColor,
                width = FcRadii.panel,
                expanded = true,
        ) {
            game(
                visibility.showsGame
            
            )
        }

        RibbonFace(
                enabled = visibility.showsAlert,
                modifier = overlayModifier,
                elevation = 1f,
                visible = true,
                color = FcColors.surface,
        ) {
            // When alertText turns null, the face still fades out showing lastAlert instead of an
            // empty card.
            alertCard(
                alertText ?: lastAlert
            )
        }
    }
}

@Composable
@JvmName("RibbonFace")
fun RibbonFace(
        enabled: FaceEnabled, elevation: FaceElevation,
        visible: FaceVisible,
        modifier: Modifier = Modifier,
        color: Color? = null,
        width: Dp = 12.dp,
        expanded: Boolean = false,
        content: @Composable () -> Unit,
) {
    // This is re-read on each recomposition, so it follows the system animator setting when this
    // composable recomposes.
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    val faceProgress = animateFloatAsState(
            targetValue = if (enabled) 1f else 0f,
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
            label = "ribbonFace",
    )
    val alpha = animateFloatAsState(
            targetValue = if (enabled) 1f else 0f,
            animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
            label = "ribbonOpacity",
    )
    // Flip angle in degrees; the face stays flat when animators are disabled.
    val faceAngle = if (reduceMotion || !visible) {
        0f
    } else {
        (1f - faceProgress.value) * elevation * 90f
    }

    val shadowToken: FcShadowToken = FcShadows.createLayer(
            layer = 2,
            elevated = expanded,
    )

    val nativePaint = remember { Paint() }
    // Measures only the first child with the incoming constraints and reports that child's size.
    // Placement is handed to ComposeEffectLambda. Layout below always emits exactly one Box, which
    // is what first() requires.
    val nonInteractiveMeasure = remember(enabled, alpha) { MeasurePolicy { measurables, constraints ->
        val placeable = measurables.first().measure(constraints)
        layout(placeable.width, placeable.height, placementBlock = { ComposeEffectLambda(enabled, placeable, alpha, 1)(this) })
    } }
    // The faceProgress State object is passed rather than its value, so this key stays the same
    // while the spring runs.
    val transitionLayer = remember(visible, reduceMotion, elevation, faceProgress) { 
        RibbonTranslationYLambda(visible, reduceMotion, elevation, faceProgress)
    }
    val shadowDrawing = remember(color, faceAngle, width, shadowToken) { 
        RibbonShadowDrawer(color, faceAngle, width, shadowToken)
    }
    // faceAngle changes on every animation frame, so this lambda is rebuilt each frame during a
    // flip.
    val glowLayer = remember(faceAngle) {
        ChatAlphaLambda(faceAngle, 5)
    }

    Layout(
            content = {
                Box(
                        modifier = Modifier.fillMaxSize()
                                .ribbonInteraction(enabled)
                                .graphicsLayer(transitionLayer)
                                .drawWithContent {
                                    // Fades the whole face as one layer.
                                    drawIntoCanvas { canvas ->
                                        nativePaint.alpha = alpha.value
                                        // Drawing into an offscreen layer with the paint's alpha
                                        // fades overlapping children together. Without it, each
                                        // child would turn translucent on its own and show through
                                        // the others.
                                        canvas.saveLayer(size.toRect(), nativePaint)
                                        drawContent()
                                        canvas.restore()
                                    }
                                }
                                .drawBehind(shadowDrawing),
                contentAlignment = Alignment.Companion.TopStart
                ) {
                    Box(
                            modifier = Modifier.Companion.fillMaxSize().graphicsLayer(
                                    { glowLayer(this) }
                            ),
                            contentAlignment = Alignment.Companion.TopStart
                    ) {
                        // Descendants can read whether this face currently accepts interaction.
                        CompositionLocalProvider(LocalLayerInteractionEnabled provides enabled, content = content)
                    }
                }
            },
            modifier = modifier.zIndex(
                    if (enabled) 2f else -1f
            ),
            measurePolicy = nonInteractiveMeasure,
    )
}


/**
 * These are plain aliases, so any Boolean or Float is accepted without extra type checking.
 */
typealias FaceEnabled = Boolean
typealias FaceElevation = Float
typealias FaceVisible = Boolean

/**
 * An enabled face returns the modifier unchanged. A disabled one clears its semantics, adjusts
 * focus properties, and consumes every key event in the preview pass by returning true.
 */
private fun Modifier.ribbonInteraction(enabled: FaceEnabled): Modifier {
    if (enabled) return this
    return this.clearAndSetSemantics { CaseDispatchLambda(10)(this) }
            .focusProperties { CaseDispatchLambda(11)(this) }
            .onPreviewKeyEvent { true }
            .pointerInput(Unit) {
                // Changes are consumed in the Initial pass, before children see them. The key is
                // Unit, so the loop runs until the modifier leaves the composition.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                    }
                }
            }
}

// Centers the content between the leading and trailing edges and hides it when it no longer fits.
@Composable
@JvmName("RibbonCenterSlot")
fun RibbonCenterSlot(
        scope: BoxScope, maxWidth: Dp,
        edges: NavigationRibbonEdges,
        isTrailing: IsTrailing,
        isLeading: IsLeading,
        content: @Composable (NavigationRibbonCenterContext) -> Unit
) = with(scope) {

    val density = LocalDensity.current
    // Starts at 0, so the first composition treats the content as zero-wide. onSizeChanged then
    // writes the measured width, which triggers a recomposition with the real value.
    val contentWidthPx = remember { 
        mutableIntStateOf(0)
    }

    val metrics = BaristaCenterMetrics(
        width = maxWidth.value,
        leading = with(density) { edges.leading.toDp().value },
        trailing = with(density) {
            edges.trailing.toDp().value
        },
        gap = scaledDimension(12.dp).value,
    )
    val contentWidthDp = with(density) { contentWidthPx.intValue.toDp().value }
    // 1 / density dp is one pixel, so the check allows a one-pixel overshoot from rounding. Worked
    // example: at density 2, a free width of 100 and a content width of 100.4 give 100 ≥ 99.9, so
    // the content still counts as fitting.
    val hasFullSpace = metrics.freeWidth >= contentWidthDp - 1f / density.density

    val target = metrics.centerOffset(contentWidthDp)
    val translation by animateFloatAsState(
        targetValue = target,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "ribbonCenterOffset",
    )
    val alpha by animateFloatAsState(
        targetValue = if (hasFullSpace && isTrailing) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "ribbonCenterAlpha",
    )

    Box(
        modifier = Modifier
            .align(Alignment.Companion.Center)
            .onSizeChanged { contentWidthPx.intValue = it.width }
            .graphicsLayer {
                // Both values are read inside the layer block, so animation frames update only the
                // layer and do not remeasure. The dp offset is converted to pixels here.
                translationX = with(density) { translation.dp.toPx() }
                this.alpha = alpha
            }
            .ribbonInteraction(hasFullSpace && isTrailing),
        contentAlignment = Alignment.Companion.TopStart
    ) {
        // isActive matches the alpha target and interaction flag above, so the content is told it
        // is active exactly when it is visible and accepts input.
        content(
            NavigationRibbonCenterContext(
                freeWidth = metrics.freeWidth,
                isActive = hasFullSpace && isTrailing,
                isWide = isLeading,
            )
        )
    }
}

typealias IsTrailing = Boolean
typealias IsLeading = Boolean
