/*
 * A single one-argument function whose caseIndex picks the behaviour. Each case casts capture to
 * the object it works on and casts the argument to the scope or value its caller passes in. The
 * caller must pair the index with a matching capture, because a mismatch fails with
 * ClassCastException at the cast. Any index above seven runs the height-reporting case.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.findRootCoordinates
import kotlinx.coroutines.CoroutineScope

class CommonUiLambda(
    val capture: Any,
    val caseIndex: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST", "UNUSED_VARIABLE")
    override fun invoke(p1: Any?): Any? = when (caseIndex) {
        0 -> run {
            val observer = capture as KeptPageLifecycleOwner
            val disposableEffectScope = p1 as DisposableEffectScope
            val pageActive = LocalKeptPageActive

            observer.pendingRefresh = true
            // Registers the observer's state observer on its parent lifecycle and then brings the
            // observer's state in line with the parent.
            observer.parent.addObserver(observer.stateObserver)
            if (observer.pendingRefresh) observer.syncLifecycleState()

            // Returned as the effect's result and built from the same observer that was just
            // registered.
            KeptPageLifecycleDisposable(observer)
        }
        1 -> run {
            val activeKeys = capture as List<*>
            val keptPage = p1 as KeptPage<*>

            // True when the page's key is absent from the active list, so an empty list selects
            // every page.
            activeKeys.contains(keptPage.key).not()
        }
        2 -> run {
            val overlay = capture as Placeable
            val placementScope = p1 as Placeable.PlacementScope
            val pageActive = LocalKeptPageActive

            // Places the overlay at the parent's top-left corner with no offset.
            with(placementScope) { overlay.place(0, 0) }
        }
        3 -> run {
            val fadeBrush = capture as Brush
            val contentDrawScope = p1 as ContentDrawScope

            contentDrawScope.drawContent()
            // Use srcIn so the opaque gradient only survives inside the content's alpha silhouette.
            contentDrawScope.drawRect(brush = fadeBrush, blendMode = BlendMode.SrcIn)
        }
        4 -> run {
            val clearPaint = capture as Paint
            val drawScope = p1 as DrawScope

            // Covers the full draw size, from (0, 0) to (width, height), with the captured paint,
            // so the result depends entirely on that paint's settings.
            drawScope.drawContext.canvas.drawRect(
                left = 0f,
                top = 0f,
                right = drawScope.size.width,
                bottom = drawScope.size.height,
                paint = clearPaint,
            )
        }
        5 -> run {
            val target = capture as VerticalScrollTransitionViewport
            val coordinates = p1 as LayoutCoordinates

            // Stores this node's bounds in root coordinates. With clipBounds = false the full size
            // is kept even where an ancestor clips it.
            target.measuredBoundsInRoot = coordinates.findRootCoordinates()
                .localBoundingBoxOf(coordinates, clipBounds = false)
        }
        6 -> run {
            val stageScope = capture as CoroutineScope
            val disposableEffectScope = p1 as DisposableEffectScope
            val pageActive = LocalPageSharedTransitionScope

            // Publishes the scope on TravelingCards before returning the dispose result built from
            // the same scope.
            TravelingCards.stageScope = stageScope
            travelingCardStageOnDispose(stageScope)
        }
        7 -> run {
            val interactiveFlight = capture as InteractiveCardFlight
            val graphicsLayerScope = p1 as GraphicsLayerScope
            val pageActive = LocalPageSharedTransitionScope

            // The opacity state is read inside the layer block, so alpha follows that state each
            // time the block runs.
            graphicsLayerScope.alpha = interactiveFlight.opacity.value
        }
        else -> run {
            val layoutParameters = capture as TravelingLayoutParameters
            val measuredHeight = p1 as Float

            // When there is no callback the height is dropped, and this case returns Unit either
            // way.
            layoutParameters.onNaturalHeightChange?.invoke(measuredHeight)
            Unit
        }
    }
}

/** Clears the stage scope and the registered layouts, unless a newer stage has taken over. */
private fun travelingCardStageOnDispose(stageScope: CoroutineScope) = object : DisposableEffectResult {
    override fun dispose() {
        if (TravelingCards.stageScope === stageScope) {
            TravelingCards.stageScope = null
            TravelingCards.layouts.clear()
        }
    }
}
