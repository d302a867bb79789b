package com.dalbenex.eltatec.ui.component.common

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.eltatec.ui.component.main.screen.ContentActionLambda
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * At most one flight exists at a time: both begin functions refuse to start while flight is
 * non-null, and only fly clears it.
 */
internal object TravelingCards {

    /**
     * Scope on which detail flights are launched.
     */
    internal var stageScope: CoroutineScope? = null

    /**
     * Measured bounds of every card slot, keyed by content code and role.
     */
    internal val slots = mutableStateMapOf<Pair<String, TravelingCardRole>, Rect>()

    /**
     * Feed card frames, by content code.
     */
    internal val feedFrames: MutableMap<String, Rect> = mutableMapOf()

    /**
     * Picture layers, by content code.
     */
    internal val pictures: MutableMap<String, GraphicsLayer> = mutableMapOf()

    /**
     * Card shapes, by content code.
     */
    internal val feedShapes: MutableMap<String, Shape> = mutableMapOf()

    /**
     * Content code of the card shown on the detail page, or null.
     */
    internal var detailContentCode: String? by mutableStateOf(null)

    /**
     * The card flight currently in progress, or null.
     */
    var flight: InteractiveCardFlight? by mutableStateOf(null)
        private set

    /**
     * Page position shared between the drag and the flight.
     */
    val pageSeek = PageSeekControl()

    /**
     * The current card grab, or null.
     */
    internal var grabber: TravelingCardGrabber? by mutableStateOf(null)

    /**
     * Content code of the returning card, or null.
     */
    var returning: String? by mutableStateOf(null)
        internal set

    /**
     * Layout contents, by content code.
     */
    internal val layouts: MutableMap<String, TravelingLayoutContent> = mutableMapOf()

    /**
     * Relayout requests, by content code; rememberTravelingRelayout takes them out.
     */
    internal val relayouts: MutableMap<String, TravelingRelayout> = mutableMapOf()

    /**
     * The latest bounds each square reported on its page, by content code.
     */
    internal val pageBounds: MutableMap<String, Rect> = mutableMapOf()

    private val pendingContents: MutableMap<String, Any> = mutableMapOf()

    private val retiredLayouts: MutableMap<String, Any> = mutableMapOf()

    /**
     * Flies [current] to its [destination] slot: runs [pages], waits up to 500 ms for the
     * destination rect, animates the frame there, then fades the card out. The flight is
     * cleared afterwards, also when the coroutine fails or is cancelled.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun fly(
        scope: CoroutineScope,
        current: InteractiveCardFlight,
        destination: TravelingCardRole,
        pages: (CoroutineScope) -> Unit
    ) {
        // Set before launching, so updateInteractive stops snapping travel and arm at once instead
        // of fighting the animations below.
        current.destination = destination
        scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                // coroutineScope waits for every child that pages launches, so landed is only set
                // after those finish.
                coroutineScope {
                    pages(this)
                    // If the slot is not measured within 500 ms, the frame stays where it is and
                    // the card still fades out.
                    val target = withTimeoutOrNull(500L) {
                        var rect: Rect? = null
                        while (rect == null) {
                            rect = slots[current.contentCode to destination]
                            // Wait a frame for the destination slot to be measured
                            if (rect == null) withFrameNanos { }
                        }
                        rect
                    }
                    if (target != null) {
                        current.frame.animateTo(target, FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium))
                    }
                }
                // Set before the fade so isInFlight turns false while the card is still fading.
                current.landed = true
                pageSeek.interactive = false
                current.opacity.animateTo(0f, FcMotion.tweenSpec(FcMotion.Movement.Small))
            } finally {
                // Only the flight that is still current clears the shared state.
                if (flight === current) {
                    flight = null
                    pageSeek.interactive = false
                    val content = layouts[current.contentCode]
                    if (content != null) {
                        val holders = content.holders
                        // The layout is dropped only when holders exists and is empty; null
                        // holders keep it.
                        if (holders != null && holders.isEmpty()) {
                            layouts.remove(current.contentCode)
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts an interactive flight from a feed card and runs [r].
     * Returns false if no flight could be started.
     */
    fun beginFeedFlight(contentCode: String, r: ContentActionLambda): Boolean {
        // Every refusal returns false before any state is touched, so r never runs without a
        // flight.
        if (flight != null) return false
        if (!ValueAnimator.areAnimatorsEnabled()) return false
        val frame = slots[contentCode to TravelingCardRole.FEED] ?: return false
        if (pictures[contentCode] == null) return false
        // Unlike a detail flight, a feed flight starts lifted.
        val who = InteractiveCardFlight(contentCode, frame, feedShapes[contentCode])
            .apply { lifted = true }
        flight = who
        pageSeek.interactive = true
        pageSeek.fraction = 0f
        // r runs after flight and pageSeek are set, so it already sees the lifted card.
        r()
        return true
    }

    /**
     * Flies a card from the detail page back to its feed slot.
     */
    fun beginDetailFlight(contentCode: String) {
        if (flight != null) return
        val scope = stageScope ?: return
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // A detail flight needs a layout for this content code.
        if (!layouts.containsKey(contentCode)) return
        val frame = slots[contentCode to TravelingCardRole.DETAIL] ?: return
        val current = InteractiveCardFlight(contentCode, frame, feedShapes[contentCode])
        flight = current
        pageSeek.interactive = true
        // No extra pages run; the card only flies to its feed slot and fades.
        fly(scope, current, TravelingCardRole.FEED) { }
    }

    /**
     * Called before the squares are packed anew: every square that reported its page bounds gets a
     * relayout request that moves it on from where it stands now.
     */
    fun relayout() {
        val now = SystemClock.uptimeMillis()
        pageBounds.forEach { (contentCode, bounds) -> relayouts[contentCode] = TravelingRelayout(bounds, 0L, now) }
    }

    /**
     * Whether the card with [contentCode] is flying and has not landed yet.
     */
    fun isInFlight(contentCode: String): Boolean = flight?.let { currentFlight ->
        currentFlight.contentCode == contentCode && !currentFlight.landed
    } ?: false

    /**
     * Follows the drag: stores the page [fraction], moves the card by [offset]
     * and sets the arm from the offset, clamped to 0..1.
     */
    suspend fun updateInteractive(fraction: Float, offset: Float) {
        val currentFlight = flight ?: return
        if (currentFlight.destination != null) return // The fly owns the animations
        pageSeek.fraction = fraction
        currentFlight.travel.snapTo(offset)
        // The arm reaches 1 at 56 px in either direction, e.g. offset -28 gives 0.5 and 112 gives
        // 1.
        currentFlight.arm.snapTo((abs(offset) / 56f).coerceIn(0f, 1f))
    }

}
