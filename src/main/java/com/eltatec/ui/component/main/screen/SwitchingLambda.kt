/*
 * Implements one Function1 whose invoke branches on dispatchIndex to act as one of many small
 * Compose, layout, drawing and map callbacks, each casting captured and the argument p1 to the
 * types its branch expects. The pairing of captured value and index must match, because a wrong
 * pair fails with a ClassCastException at the first cast. Most branches return Unit. The
 * DisposableEffectScope branches return the result of onDispose, branch 6 returns a Boolean and
 * branch 0 returns a list of Doubles. Any index outside 0 to 22 reaches the else branch, which
 * stores text on a WikiEditorDraft.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider
import com.dalbenex.eltatec.ui.component.common.TravelingCardGrabber
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.dalbenex.eltatec.utils.LocationSnapshot

import kotlin.jvm.internal.Ref

/**
 * Shared single-argument callback whose behaviour is selected by [dispatchIndex],
 * operating on the [captured] value.
 */
class SwitchingLambda(
    val captured: Any?,
    val dispatchIndex: Int,
) : Function1<Any?, Any?> {
    /**
     * The return type is Any? because the value depends on the branch, so a caller must know which
     * index it built the instance with to read the result correctly.
     */
    override fun invoke(p1: Any?): Any? {
        return when (dispatchIndex) {
            22 -> {
                val grow = captured as State<Float>
                (p1 as GraphicsLayerScope).apply {
                    scaleX = grow.value
                    scaleY = grow.value
                    // A scale of 0 or below hides the layer entirely, so a collapsed element
                    // leaves no faint residue.
                    alpha = if (grow.value > 0f) 1f else 0f
                    // Pivots at the right edge, halfway down, so growth expands leftward from that
                    // edge.
                    transformOrigin = TransformOrigin(1f, 0.5f)
                }
                Unit
            }
            21 -> {
                val focus = captured as SquareInteractionFocus
                (p1 as DisposableEffectScope).onDispose {
                    focus.clear()
                }
            }
            20 -> {
                val grabber = captured as TravelingCardGrabber
                (p1 as LayoutCoordinates).apply {
                    // Records the root-relative position on each layout pass, so the grabber's
                    // origin tracks the latest placement.
                    grabber.origin = positionInRoot()
                }
                Unit
            }
            19 -> {
                val completion = captured as ComposerPublicationCompletion?
                (p1 as GraphicsLayerScope).apply {
                    // Hides this layer while a completion is present and shows it when the value
                    // is null.
                    alpha = if (completion != null) 0f else 1f
                }
                Unit
            }
            18 -> {
                val brush = captured as Brush
                (p1 as ContentDrawScope).apply {
                    // Content must be drawn first. DstIn then keeps the content only where the
                    // brush is opaque, so a gradient brush fades the content out.
                    drawContent()
                    drawRect(
                        brush = brush,
                        blendMode = BlendMode.DstIn
                    )
                }
                Unit
            }
            17 -> {
                val observer = captured as PlanetAvatarLayoutObserver
                val size = p1 as IntSize
                val width = size.width
                val height = size.height
                observer.heightPx = width
                observer.sizePx = height
                // Skipped when gate is null. Otherwise it receives the new width and height
                // together with the observer's current widthPx.
                observer.gate?.updateLayout(
                    width,
                    height,
                    observer.widthPx,
                )
                Unit
            }
            16 -> {
                val snapshot = captured as LocationSnapshot
                (p1 as CameraOptions.Builder).center(
                    Point.fromLngLat(
                        snapshot.longitude,
                        snapshot.latitude
                    )
                )
                Unit
            }
            15 -> {
                val item = captured as CaEmojiItem
                (p1 as GraphicsLayerScope).apply {
                    scaleX = item.scale
                    scaleY = item.scale
                }
                Unit
            }
            14 -> {
                val provider = captured as UnifiedMapLocationProvider
                (p1 as DisposableEffectScope).onDispose {
                    provider.setActive(false)
                }
            }
            13 -> {
                val state = captured as MapViewportState
                val opening = p1 as PlanetPostLayout.Opening
                state.easeTo(
                    CameraOptions.Builder()
                        .center(opening.center)
                        .zoom(opening.zoom + 0.5)
                        .build(),
                    MapAnimationOptions.mapAnimationOptions { duration(550L) },
                )
                Unit
            }
            12 -> {
                val scene = captured as CharacterScene
                (p1 as DisposableEffectScope).onDispose {
                    scene.release()
                }
            }
            11 -> {
                val art = captured as PlanetStickerArt
                (p1 as DrawScope).apply {
                    // Converts the side from dp to pixels and divides by the bitmap width. For
                    // example, a side of 48 at density 2 gives 96 px, so a 192 px image scales by
                    // 0.5.
                    val scale = art.side.dp.toPx() / art.image.width
                    val center = center
                    val size = drawContext.size
                    drawContext.canvas.save()
                    try {
                        // Scales about the canvas centre, and the image is offset by half its
                        // size, so it stays centred at any scale.
                        drawContext.transform.scale(scale, scale, center)
                        drawImage(
                            image = art.image,
                            topLeft = this.center - Offset(
                                art.image.width / 2f,
                                art.image.height / 2f
                            )
                        )
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = size
                    }
                }
                Unit
            }
            10 -> {
                val state = captured as PlanetDatePickerScrollState
                (p1 as DisposableEffectScope).onDispose {
                    state.dispose()
                }
            }
            9 -> {
                val function = captured as Function2<Int, Int, Any?>
                val size = p1 as IntSize
                // Forwards the measured size as two separate ints to the captured two-argument
                // callback.
                function.invoke(size.width, size.height)
                Unit
            }
            8 -> {
                val presentation = captured as PlanetAnnotationPresentation
                (p1 as DisposableEffectScope).onDispose {
                    presentation.detach()
                }
            }
            7 -> {
                val ref = captured as Ref.FloatRef
                p1 as Offset
                // The offset is only type-checked. Any change resets the accumulated value to
                // zero, whatever its coordinates are.
                ref.element = 0f
                Unit
            }
            6 -> {
                val set = captured as Set<*>
                p1 as AnimatedHomeNotification
                // Acts as a predicate that is true when the notification's item id is in the
                // captured set.
                set.contains(p1.item.id)
            }
            5 -> {
                val loader = captured as ExperienceRiveLoader
                (p1 as DisposableEffectScope).onDispose {
                    loader.release()
                }
            }
            4 -> {
                val controller = captured as ExperienceModelLayerController
                val text = p1 as String
                // Does nothing when no failure handler is set, and returns Unit either way.
                controller.onModelFailed?.invoke(text)
                Unit
            }
            3 -> {
                val action = captured as ComposerSlideAction?
                (p1 as GraphicsLayerScope).apply {
                    alpha = if (action != null) {
                        0f
                    } else {
                        1f
                    }
                }
                Unit
            }
            2 -> {
                val rects = captured as Array<Rect>
                (p1 as LayoutCoordinates).apply {
                    // Writes into slot 0 of a caller-owned array, which must have at least one
                    // element, so the caller can read the latest bounds afterwards.
                    rects[0] = boundsInRoot()
                }
                Unit
            }
            1 -> {
                val coordinator = captured as SquarePackingCoordinator
                val relayout = TravelingCards::relayout
                // Stores this exact reference so the dispose step can tell whether it is still the
                // installed callback.
                coordinator.willRelayout = relayout
                (p1 as DisposableEffectScope).onDispose {
                    // Clears the callback only if it is still the one installed here, so a
                    // callback installed later by another effect is not wiped out.
                    if (coordinator.willRelayout == relayout) {
                        coordinator.willRelayout = null
                    }
                }
            }
            0 -> {
                val ref = captured as List<SquareBandPacker.Prepared>
                val (band, offset) = p1 as Pair<SquareBandPacker.Band, Int>
                val members = ArrayList<Int>()
                // Flattens the members of every placed unit in the band into one list, keeping
                // band order.
                for (placed in band.units) {
                    members.addAll(placed.unit.members)
                }
                val destination = ArrayList<Double>()
                for (member in members) {
                    // Shifts each member index by the band's offset and keeps only hits that have
                    // a y value. For example, members 2 and 5 with offset 3 look up 5 and 8, and
                    // if 8 has no previous entry, the result holds one y.
                    SquareBandPacker.previousOf(ref, member + offset)?.y?.let {
                        destination.add(it)
                    }
                }
                destination
            }
            else -> {
                val draft = captured as WikiEditorDraft
                // Reached for any index outside 0 to 22, not only a specific one.
                draft.closingText = p1 as String
                Unit
            }
        }
    }
}
