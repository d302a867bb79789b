/*
 * Lets a card move between pages as a traveling card. Each card marked with travelingCard writes
 * its root bounds into the shared TravelingCards registry under a (contentCode, role) key, and
 * FEED cards also store their recorded face and shape there. TravelingCardStage sits over the
 * pages, reads the current flight from that registry and draws the moving card at flight.frame,
 * either as a relaid-out layout or as the recorded picture, with fading shadow and grabber layers.
 * While a flight runs, the source card hides its own drawing and the page-level shared-bounds
 * transition is not attached. rememberTravelingRelayout hands out a pending relayout request once
 * and drives its progress to 1.
 */
package com.dalbenex.eltatec.ui.component.common

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** 页面级共享元素作用域，由 `Modifier.travelingCard` 取用。 */
val LocalPageSharedTransitionScope =
    compositionLocalOf<SharedTransitionScope?> { null }

/**
 * Paired with LocalPageSharedTransitionScope; travelingCard attaches sharedBounds only when both
 * locals are non-null.
 */
val LocalPageVisibilityScope = compositionLocalOf<AnimatedVisibilityScope?> { null }

/** 旅行边界在 [Rect] 与四维动画向量之间的换算。 */
val RectVectorConverter: TwoWayConverter<Rect, AnimationVector4D> = TwoWayConverter(
    convertToVector = { AnimationVector4D(it.left, it.top, it.right, it.bottom) },
    convertFromVector = { Rect(it.v1, it.v2, it.v3, it.v4) },
)

/**
 * 把卡片登记为旅行卡的出发或目的地：记录其在根布局中的位置，FEED 卡另录下画面与形状；
 * 未在飞行且有页面作用域时接入共享边界过场。
 */
fun Modifier.travelingCard(
    contentCode: String?,
    role: TravelingCardRole,
    shape: Shape?,
): Modifier = composed {
    // A null or blank code cannot key the registry, so the modifier chain is returned unchanged
    // and nothing is registered.
    if (contentCode.isNullOrBlank()) return@composed this

    val pagePages = LocalPageSharedTransitionScope.current
    val pageVisible = LocalPageVisibilityScope.current
    // Allocated for every role, but only FEED cards record into it.
    val picture = rememberGraphicsLayer()

    if (role == TravelingCardRole.FEED) {
        // Re-registers when the code or picture changes; onDispose removes the entry only if it
        // still holds this picture, because another card with the same code may have replaced it
        // in the meantime.
        DisposableEffect(contentCode, picture) {
            TravelingCards.pictures[contentCode] = picture
            TravelingCardPictureDispose(contentCode, picture)
        }
        if (shape != null) {
            // The same identity check keeps a later card's shape for this code from being removed
            // when this card leaves.
            DisposableEffect(contentCode, shape) {
                TravelingCards.feedShapes[contentCode] = shape
                TravelingCardFeedShapeDispose(contentCode, shape)
            }
        }
    }
    // The slot entry is rewritten on every placement below but removed only here, when the card
    // leaves composition or its code or role changes.
    DisposableEffect(contentCode, role) {
        TravelingCardSlotDispose(contentCode, role)
    }

    // Read during composition, so both the drawing choice and the shared-bounds choice below
    // follow the flight state as of this recomposition.
    val flying = TravelingCards.isInFlight(contentCode)
    // onGloballyPositioned runs after each placement, so the stored rect is in root coordinates
    // and follows scrolling and resizing.
    val slot = this
        .onGloballyPositioned { coordinates ->
            TravelingCards.slots[contentCode to role] = coordinates.boundsInRoot()
        }
        .drawWithContent {
            // Recording still happens during a flight, so the face the stage paints keeps up with
            // content changes.
            if (role == TravelingCardRole.FEED) {
                // 录下卡面供旅行层绘制；飞行中由旅行层代画，这里不再显示。
                picture.record { this@drawWithContent.drawContent() }
                if (!flying) drawLayer(picture)
            } else if (!flying) {
                drawContent()
            }
        }

    // Shared bounds are attached only when no flight is running, no relayout layout is registered
    // for this code, both page scopes exist and the system animator scale is non-zero; if any
    // check fails the plain slot is returned.
    return@composed if (!flying && !TravelingCards.layouts.containsKey(contentCode) &&
        pagePages != null && pageVisible != null &&
        ValueAnimator.areAnimatorsEnabled()
    ) {
        with(pagePages) {
            // The key carries the content code but not the role, so the FEED and DETAIL copies of
            // one item on different pages match each other.
            val sharedState = rememberSharedContentState("square-card:$contentCode")
            // One BoundsTransform is kept across recompositions; it ignores the start and end
            // rects and always returns the same medium spring.
            val boundsTransform = remember {
                BoundsTransform { _, _ -> FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium) }
            }
            slot.sharedBounds(
                sharedContentState = sharedState,
                animatedVisibilityScope = pageVisible,
                boundsTransform = boundsTransform,
                resizeMode = SharedTransitionScope.ResizeMode.RemeasureToBounds,
            )
        }
    } else {
        slot
    }
}

/** 飞行中的展开把手，随飞行存活淡入淡出。 */
@Composable
fun FlightGrabber(
    flight: InteractiveCardFlight,
    modifier: Modifier,
) {
    // Targets 1 while flightAlive is true and 0 otherwise; the grabber stops composing only after
    // the flight has ended and the fade has reached exactly 0, so the fade-out can finish.
    val grabberFade = flight.flightFade(if (flight.flightAlive.value) 1f else 0f)
    if (!flight.flightAlive.value && grabberFade == 0f) return

    val density = LocalDensity.current
    val hostRootTopLeft = remember { mutableStateOf(Offset.Zero) }
    // Read at composition, so the grabber's offset follows the frame on each recomposition, like
    // the shadow and card.
    val startFrame = flight.frame.value
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { hostRootTopLeft.value = it.boundsInRoot().topLeft },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset {
                    // Turns the root-space corner into an offset inside this host, e.g. frame left
                    // 120 with host left 20 places the grabber 100 px in.
                    IntOffset(
                        (startFrame.left - hostRootTopLeft.value.x).roundToInt(),
                        (startFrame.top - hostRootTopLeft.value.y).roundToInt(),
                    )
                }
                .size(expansionGrabberTargetWidth, expansionGrabberTargetHeight)
                .graphicsLayer {
                    alpha = grabberFade
                    applyFlightLayer(flight, density)
                },
            contentAlignment = Alignment.Center,
        ) {
            ExpansionGrabberBar(1f)
        }
    }
}

/** 飞行卡身后的阴影：飞行中为抬起阴影，落向详情页时换为贴合阴影。 */
@Composable
fun FlightShadow(
    flight: InteractiveCardFlight,
    shape: Shape,
    modifier: Modifier,
) {
    // shadowFade follows flightAlive; shadowFadeKick rises to 1 only once a flight bound for
    // DETAIL is no longer alive, so on landing the Layer3 shadow fades out while the Layer1 shadow
    // fades in.
    val shadowFade = flight.flightFade(if (flight.flightAlive.value) 1f else 0f)
    val shadowFadeKick = flight.flightFade(
        if (flight.flightAlive.value || flight.destination != TravelingCardRole.DETAIL) 0f else 1f,
    )
    // Both fades start at 0, so the first composition returns here and the shadow appears on the
    // following frames as the fades rise.
    if (shadowFade == 0f && shadowFadeKick == 0f) return

    val density = LocalDensity.current
    val hostRootTopLeft = remember { mutableStateOf(Offset.Zero) }
    // Read at composition, so each frame change recomposes this box to the new position and size.
    val hostFrame = flight.frame.value
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { hostRootTopLeft.value = it.boundsInRoot().topLeft },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        (hostFrame.left - hostRootTopLeft.value.x).roundToInt(),
                        (hostFrame.top - hostRootTopLeft.value.y).roundToInt(),
                    )
                }
                .size(
                    with(density) { (hostFrame.right - hostFrame.left).toDp() },
                    with(density) { (hostFrame.bottom - hostFrame.top).toDp() },
                )
                .graphicsLayer { applyFlightLayer(flight, density) },
        ) {
            // Each shadow layer is composed only while its own fade is above 0.
            if (shadowFade > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = shadowFade }
                        .shadowBehind(FcShadows.layer3, shape),
                )
            }
            if (shadowFadeKick > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = shadowFadeKick }
                        .shadowBehind(FcShadows.layer1, shape),
                )
            }
        }
    }
}

/**
 * 旅行层：绘制当前飞行的卡（有重排布局时画布局本身，否则画出发卡录下的画面）、
 * 飞行阴影与把手，以及拖动中的把手。
 */
@Composable
@JvmName("TravelingCardStage_vJenqF0")
fun TravelingCardStage(
    color: Color,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    // The stage publishes its coroutine scope in the registry; onDispose clears the scope and all
    // registered layouts only if no newer stage has installed its own scope first.
    val stageScope = rememberCoroutineScope()
    DisposableEffect(stageScope) {
        TravelingCards.stageScope = stageScope
        onDispose {
            if (TravelingCards.stageScope === stageScope) {
                TravelingCards.stageScope = null
                TravelingCards.layouts.clear()
            }
        }
    }

    val flight = TravelingCards.flight
    val grabber = TravelingCards.grabber
    // The effect above is registered before this return, so the scope stays published even while
    // nothing is flying.
    if (flight == null && grabber == null) return

    if (flight != null) {
        // With a registered relayout layout, that layout is composed live in a box sized to the
        // frame; otherwise the FEED card's recorded picture is painted.
        if (TravelingCards.layouts.containsKey(flight.contentCode)) {
            // In the layout path neither the card nor its shadow is drawn once the flight has
            // landed.
            if (!flight.landed) {
                val density = LocalDensity.current
                val hostRootTopLeft = remember { mutableStateOf(Offset.Zero) }
                val frame = flight.frame.value
                // The flight's own shape wins; otherwise corners of cornerRadius are used for both
                // background and clip.
                val shape = flight.shape ?: RoundedCornerShape(cornerRadius)
                FlightShadow(flight, shape, modifier)
                Box(
                    modifier = modifier
                        .fillMaxSize()
                        .onGloballyPositioned { hostRootTopLeft.value = it.boundsInRoot().topLeft },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .offset {
                                IntOffset(
                                    (frame.left - hostRootTopLeft.value.x).roundToInt(),
                                    (frame.top - hostRootTopLeft.value.y).roundToInt(),
                                )
                            }
                            .size(
                                with(density) { (frame.right - frame.left).toDp() },
                                with(density) { (frame.bottom - frame.top).toDp() },
                            )
                            .graphicsLayer { applyFlightLayer(flight, density) }
                            .background(color, shape)
                            .clip(shape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The last argument tells the layout whether the flight is heading to
                        // DETAIL.
                        TravelingLayoutOnStage(
                            flight.contentCode,
                            with(density) { (frame.right - frame.left).toDp().value },
                            with(density) { (frame.bottom - frame.top).toDp().value },
                            flight.destination == TravelingCardRole.DETAIL,
                        )
                    }
                }
            }
        } else {
            val picture = TravelingCards.pictures[flight.contentCode]
            // Without a recorded picture for this code no card or shadow is drawn here; the
            // grabber below is still handled.
            if (picture != null) {
                val shape = TravelingCards.feedShapes[flight.contentCode] ?: RoundedCornerShape(cornerRadius)
                if (!flight.landed) {
                    FlightShadow(flight, shape, modifier)
                }
                val hostRootTopLeft = remember { mutableStateOf(Offset.Zero) }
                // After landing, this canvas stays composed with alpha 0 rather than being removed
                // as in the layout path.
                Canvas(
                    modifier = modifier
                        .fillMaxSize()
                        .onGloballyPositioned { hostRootTopLeft.value = it.boundsInRoot().topLeft }
                        .graphicsLayer { alpha = if (flight.landed) 0f else 1f },
                ) {
                    // Frame and host offset are read while drawing, so the painted position uses
                    // their values at draw time.
                    val frame = flight.frame.value
                    val hostTopLeft = hostRootTopLeft.value
                    // Shifting by frame minus host top-left puts the origin at the card's corner;
                    // the outline of the frame's size is filled with color, then the picture is
                    // drawn on top.
                    translate(frame.left - hostTopLeft.x, frame.top - hostTopLeft.y) {
                        drawOutline(shape.createOutline(frame.size, layoutDirection, this), color)
                        drawLayer(picture)
                    }
                }
            }
        }
    }

    // The grabber is drawn for any unlanded flight, on either drawing path.
    if (flight != null && !flight.landed) {
        FlightGrabber(flight, modifier)
    }

    // A drag grabber does not depend on a flight and can be drawn alongside one; it is given the
    // host's root top-left.
    if (grabber != null) {
        val hostRootTopLeft = remember { mutableStateOf(Offset.Zero) }
        Canvas(
            modifier = modifier
                .fillMaxSize()
                .onGloballyPositioned { hostRootTopLeft.value = it.boundsInRoot().topLeft },
        ) {
            grabber.draw(this, hostRootTopLeft.value)
        }
    }
}

/** 按目标值淡入淡出的飞行透明度。 */
@Composable
private fun InteractiveCardFlight.flightFade(target: Float): Float {
    // Remembered per flight, so a new flight starts again at 0; each target change restarts the
    // effect, cancelling the running tween and animating on from the current value.
    val fade = remember(this) { Animatable(0f) }
    LaunchedEffect(fade, target) {
        fade.animateTo(target, FcMotion.tweenSpec(FcMotion.Movement.Small))
    }
    // Returns the current animated value, so callers recompose on every animation frame.
    return fade.value
}

/**
 * 取走为该内容登记的重排请求；超过一秒的请求作废。阅读中时按请求的延迟后以弹簧展开，
 * 否则 300ms 后直接到位。
 */
@Composable
internal fun rememberTravelingRelayout(contentCode: String, reading: Boolean): TravelingRelayout? {
    // remove takes the request out of the registry, so only the first composition for a code
    // receives it; a request older than 1000 ms of uptime (requested at 5000, read at 6200) is
    // dropped and null is returned.
    val relayout = remember(contentCode) {
        TravelingCards.relayouts.remove(contentCode)
            ?.takeIf { SystemClock.uptimeMillis() - it.requestedAt < 1000L }
    } ?: return null

    // Restarts when reading flips; the delay applies only while progress is still at or below 0,
    // so a restart mid-animation continues without waiting again.
    LaunchedEffect(relayout, reading) {
        if (reading) {
            if (relayout.progress.value <= 0f) {
                delay(relayout.delayMillis)
            }
            relayout.progress.animateTo(1f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium))
        } else {
            // When not reading, progress jumps to 1 after 300 ms with no spring.
            delay(300L)
            relayout.progress.snapTo(1f)
        }
    }
    return relayout
}

/** Removes the picture of [contentCode] only if it is still [picture]: a later card with the same code keeps its own. */
internal class TravelingCardPictureDispose(private val contentCode: String, private val picture: GraphicsLayer) : DisposableEffectResult {
    override fun dispose() {
        if (TravelingCards.pictures[contentCode] === picture) {
            TravelingCards.pictures.remove(contentCode)
        }
    }
}

/** Removes the feed shape of [contentCode] only if it is still [shape]. */
internal class TravelingCardFeedShapeDispose(private val contentCode: String, private val shape: Shape) : DisposableEffectResult {
    override fun dispose() {
        if (TravelingCards.feedShapes[contentCode] === shape) {
            TravelingCards.feedShapes.remove(contentCode)
        }
    }
}

/** Removes the slot rect of [contentCode] in [role]. */
internal class TravelingCardSlotDispose(private val contentCode: String, private val role: TravelingCardRole) : DisposableEffectResult {
    override fun dispose() {
        TravelingCards.slots.remove(contentCode to role)
    }
}
