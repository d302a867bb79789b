/*
 * Draws one feed card of a paged grid: a scaled, shadowed box, an optional gesture layer that
 * records the card into a graphics layer and dims it while pressed, a Card that hosts the dynamic
 * layout content, an optional bottom backdrop strip with an expansion grabber, and a pill menu
 * that is built only while the card's blur menu is open. Press, drag, expansion and page state are
 * owned by the caller and passed in as MutableState, so the pointer handler, the grabber and the
 * menu buttons all write the same flags. The card's window bounds are stored in a remembered array
 * that the focus binding reads on demand. The blur binding is shared by card clicks and menu
 * buttons. SquareExpansionOpen ends a pull on a card in flight, either handing off to
 * MainScreenCallback or flying the card back and popping its detail page.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.canRequestUnifiedDelete
import com.dalbenex.eltatec.data.model.canRequestUnifiedModeration
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.BackdropDirection
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.common.travelingCard
import com.dalbenex.eltatec.ui.component.common.TravelingCardRole
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.SquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import com.eltatec.ui.component.main.screen.SquareExpansionGrabber
import com.eltatec.ui.component.main.screen.SquareInteractionFocus
import com.eltatec.ui.component.main.screen.SquareInteractiveExpansion
import com.eltatec.ui.component.main.screen.isAuthoredByCurrentUser
import com.eltatec.ui.component.main.screen.ContentActionLambda
import com.eltatec.ui.component.main.screen.MainScreenActionLambda
import kotlinx.coroutines.launch
import kotlin.properties.ReadWriteProperty
import com.dalbenex.eltatec.ui.component.common.endFractionAnimation
import com.eltatec.ui.component.main.screen.MainScreenCallback

/**
 * Extension on AnimatedVisibilityScope, called with caller-owned gesture state. The unchecked-cast
 * suppression covers the cast of ContentActionLambda to () -> Boolean below. Nothing here stores
 * state beyond remembered bounds, menu counters and the expansion object. Every mutable flag lives
 * in the parameters, so two cards given the same MutableState objects would share gestures.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun AnimatedVisibilityScope.SquareFeedPageCard(
    cardWidth: Dp,
    cardHeight: Dp,
    shape: SquircleShape,
    cardScale: Animatable<Float, AnimationVector1D>,
    isGestureEnabled: Boolean,
    response: GridContentResponse,
    bloomLayer: GraphicsLayer,
    isPressed: MutableState<Boolean>,
    scope: CoroutineScope,
    isExpanded: MutableState<Boolean>,
    isDragging: MutableState<Boolean>,
    isPullArmed: MutableState<Boolean>,
    dragStart: MutableState<Offset>,
    dragCurrent: MutableState<Offset>,
    resetJob: MutableState<Job?>,
    density: Density,
    view: View,
    focus: SquareInteractionFocus,
    backdropState: ProgressiveBackdropState,
    isBackdropEnabled: Boolean,
    onSquareClick: ((Square) -> Unit)?,
    activity: ComponentActivity,
    model: MainViewModel,
    onLayoutEvent: (String, String, String, String) -> Unit,
    onLinkClick: (String) -> Unit,
    pageIndex: Int,
    layoutScale: MutableState<Float>,
    selectedPage: State<Int>,
    layoutKey: MutableState<String>,
    isActivePage: Boolean,
    onExpandSquare: (Square) -> Unit,
    isModerator: Boolean,
    onRequestAction: (Int) -> Unit,
    onModerate: (Int) -> Unit,
    moderationState: MutableIntState,
    onSelectInterest: (UserInterest) -> Unit,
    onOpenSquare: (Square) -> Unit,
) {
    // The scale layer comes before the shadow and background in the chain, so both are drawn
    // inside it and shrink or grow with the card rather than staying at full size.
    Box(
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight)
            .fillMaxWidth()
            .graphicsLayer {
                // Reading cardScale inside the graphicsLayer block defers the read to the draw
                // phase, so an animation of the scale redraws the layer without recomposing this
                // function.
                scaleX = cardScale.value
                scaleY = cardScale.value
            }
            .shadowBehind(FcShadows.layer2, shape)
            .background(FcColors.surface, shape)
    ) {
        // With gestures off, the plain Modifier is used, so no bloom recording, press dimming or
        // pointer handling takes place.
        val gestureModifier = if (isGestureEnabled) {
            // Pointer input is keyed on the square id, so showing a different square restarts the
            // gesture handler. The handler is given the same bloom layer that this draw block
            // fills.
            Modifier
                .drawWithContent {
                    // Each draw re-records the card content into bloomLayer before drawing the
                    // layer, so the layer always holds the current frame's pixels.
                    bloomLayer.record {
                        this@drawWithContent.drawContent()
                    }
                    drawLayer(bloomLayer)
                    // isPressed is read while drawing, so toggling it only redraws. A pressed card
                    // gets a black overlay at 20% alpha over the recorded content.
                    if (isPressed.value) {
                        drawRect(color = Color.Black.copy(alpha = 0.2f))
                    }
                }
                .pointerInput(
                    response.squareContent.id,
                    SquarePostPointerInputHandler(

                        scope,
                        isExpanded,
                        isPressed,
                        isDragging,
                        isPullArmed,
                        dragStart,
                        dragCurrent,
                        resetJob,
                        cardScale,
                        density,
                        bloomLayer,
                        view,
                        response
                    )
                )
        } else {
            Modifier
        }
        // Modifier.then with an empty Modifier returns the chain unchanged, so the disabled case
        // adds nothing.
        Box(modifier = Modifier.then(gestureModifier)) {
            // A one-slot array rather than state, so writing new bounds on every layout pass does
            // not trigger recomposition. It holds Rect.Zero until the card is first placed.
            val bounds = remember { arrayOf(Rect.Zero) }
            // Rebuilt only when the focus object or square id changes. The lambda reads bounds[0]
            // when called, so the binding always sees the latest window position and not the value
            // at creation time.
            val blurStatusBinding = remember(focus, response.squareContent.id) {
                focus.binding(response.squareContent.id) { bounds[0] }
            }
            // Delegated read of the binding during composition. Its value decides below whether
            // the menu actions are built.
            val blurStatus by blurStatusBinding

            // One click handler serves both the card's clickable and the card content, so both
            // paths share the same blur binding: the caller's handler takes the tap, or without one
            // the tap opens and closes the card's menu.
            val onCardClick = MainScreenActionLambda(model, onSquareClick, response, activity, blurStatusBinding, 1)

            // The card passes a content code to travelingCard only when the square has a dynamic
            // layout, and null otherwise. Bounds are captured in window coordinates for the focus
            // binding. The clickable has no indication because pressing is shown by the overlay
            // above. The content lambda runs in the Card's ColumnScope and is handed the card size
            // as raw dp floats.
            Card(
                modifier = Modifier
                    .fillMaxSize()
                    .travelingCard(
                        contentCode = if
 (response.squareContent.dynamicLayout == null) null else response.squareContent.contentCode,
                        role = TravelingCardRole.FEED,
                        shape = shape
                    )
                    .progressiveBackdropSource(backdropState, isBackdropEnabled)
                    .onGloballyPositioned { bounds[0] = it.boundsInWindow() }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onCardClick
                    ),
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = FcColors.surface),
                content = {
                    DynamicLayoutCardContent(
                        response,
                        cardWidth.value,
                        cardHeight.value,
                        onLayoutEvent,
                        onLinkClick,
                        pageIndex,
                        onCardClick,
                        layoutScale,
                        selectedPage,
                        layoutKey,
                        isActivePage,
                        model
                    )(this)
                }

            )

            // The bottom strip and the expansion grabber exist only while the backdrop is enabled.
            // With it off, neither the strip nor the grabber is composed, and no expansion object
            // is built.
            if (isBackdropEnabled) {
                // A card that is still travelling into its expanded layout hides the bottom strip.
                val isInFlight = response.squareContent.dynamicLayout != null &&
                    TravelingCards.isInFlight(response.squareContent.contentCode)
                // Fades the strip to 0 while this card's content code is in flight and back to 1
                // afterwards. A square without a dynamic layout never counts as in flight, so its
                // strip stays at full alpha.
                val stripAlpha = animateFloatAsState(
                    targetValue = if (isInFlight) 0f else 1f,
                    animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small),
                    label = "postExpansionStrip"
                )
                // Full-size container aligned to the bottom, so both the strip and the grabber sit
                // against the card's lower edge.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // Alpha is set in a graphics layer so the fade redraws without relayout. The
                    // clip to the card shape keeps the strip's lower corners inside the card
                    // outline.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = stripAlpha.value }
                            .clip(shape),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // A 64 dp strip drawn from the shared backdrop state toward the bottom,
                        // with the dark flag taken from the theme controller's active phase at
                        // composition time.
                        ProgressiveBackdrop(
                            backdropState,
                            Modifier
                                .fillMaxWidth()
                                .height(64.dp),
                            BackdropDirection.Bottom,
                            14.dp,
                            SolarThemeController.activePhase.isDark
                        )
                    }

                    // Scope tied to this part of the composition. Flight steps and the end-of-pull
                    // handler launch in it, so they are cancelled if the strip leaves the
                    // composition.
                    val expansionScope = rememberCoroutineScope()
                    val squareContent = response.squareContent
                    // Keyed on the content code and on whether a layout exists. The expansion is
                    // built only when the square has a dynamic layout, a non-blank content code
                    // and no caller click handler. In every other case the grabber receives null.
                    val expansion: SquareInteractiveExpansion? = remember(
                        squareContent.contentCode,
                        squareContent.dynamicLayout != null
                    ) {
                        if (squareContent.dynamicLayout != null &&
                            !squareContent.contentCode.isBlank() &&
                            onSquareClick == null
                        ) {
                            // Every progress update launches a new coroutine that runs
                            // ExpansionFlightLambda for that progress and travel.
                            // SquareExpansionOpen is the handler given the final expand or
                            // collapse decision.
                            SquareInteractiveExpansion(
                                ContentActionLambda(squareContent, model) as () -> Boolean,
                                { progress, travel -> expansionScope.launch { ExpansionFlightLambda(progress, travel).invoke(this) } },

                                SquareExpansionOpen(activity, expansionScope, model, squareContent)
                            )
                        } else {
                            null
                        }
                    }
                    // Remembered once, so the grabber receives the same lambda across
                    // recompositions. It writes the isExpanded flag that is also handed to the
                    // pointer handler.
                    val onExpandedChange = remember {
                        { expanded: Boolean -> isExpanded.value = expanded }
                    }
                    // The grabber receives the page length, the in-flight flag and a callback that
                    // passes the current square to onExpandSquare.
                    SquareExpansionGrabber(
                        response.pageLength,
                        onExpandedChange,
                        expansion,
                        isInFlight,
                        { onExpandSquare(response.squareContent) }
                    )
                }
            }

            // Kept outside the menu branch, so these values survive the menu closing. The reaction
            // count resets when the content code changes, and the interest list and index reset
            // when the square id changes.
            val reactionCount = remember(response.squareContent.contentCode) { mutableIntStateOf(0) }
            val interestOptions = remember(response.squareContent.id) { mutableStateListOf<Pair<Int, Boolean>>() }
            val interestIndex = remember(response.squareContent.id) { mutableIntStateOf(0) }

            // Menu actions are only built while the card's blur menu is open.
            if (blurStatus) {
                // Below Android 12 (API S) the menu surface is fully opaque. From S on it is 95%
                // opaque.
                val menuSurface = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    FcColors.surface
                } else {
                    FcColors.surface.copy(alpha = 0.95f)
                }
                val menuAccent = FcColors.warmAccent
                val menuBorder = BorderStroke(2.dp, FcRimLight.rimLightColor(0.25f))
                val menuPadding = PaddingValues(0.dp)
                // Each action is a composable taking a size. The order of additions is the order
                // handed to the focus object.
                val menuActions = ArrayList<@Composable (Dp) -> Unit>()
                // A moderator gets either both the moderation request and done pills, or an empty
                // list when canRequestUnifiedModeration is false. The author check is skipped
                // entirely for moderators.
                if (isModerator) {
                    if (response.squareContent.canRequestUnifiedModeration()) {
                        menuActions.add(
                            { size -> PillButtonContent(
                                    menuBorder,
                                    menuSurface,
                                    menuAccent,
                                    menuPadding,
                                    onRequestAction,
                                    response
                                )(size) }
                        )
                        menuActions.add(
                            { size -> PillDoneButtonContent(
                                    menuBorder,
                                    menuSurface,
                                    menuAccent,
                                    menuPadding,
                                    response,
                                    onModerate,
                                    blurStatusBinding,
                                    moderationState
                                )(size) }
                        )
                    }
                } else {
                    // Compares the square's author code with the signed-in user's code to choose
                    // between the visitor menu and the owner menu.
                    val isOwnSquare = isAuthoredByCurrentUser(
                        response.squareContent.userCode,
                        model.observableUser.userCode
                    )
                    if (!isOwnSquare) {
                        // This button and the comment and infinity buttons take colors as Long.
                        // Color.value is a ULong, and toLong keeps the same 64 packed bits.
                        menuActions.add(
                            { size -> PlusOneRiseButtonLambda(
                                    menuBorder,
                                    menuSurface.value.toLong(),
                                    menuAccent.value.toLong(),
                                    menuPadding,
                                    interestOptions,
                                    response,
                                    activity,
                                    onSelectInterest,
                                    reactionCount,
                                    interestIndex,
                                    blurStatusBinding
                                )(size) }
                        )
                        menuActions.add(
                            { size -> SquareCommentButtonLambda(
                                    menuSurface.value.toLong(),
                                    menuAccent.value.toLong(),
                                    menuBorder,
                                    menuPadding,
                                    response,
                                    model,
                                    blurStatusBinding,
                                    onOpenSquare
                                )(size) }
                        )
                        // The infinity button is added only when the unified store already holds a
                        // resolved item for this content code that has status 0, is not a
                        // channel-less comment and lists "square" among its native surfaces. A
                        // missing item means no button.
                        val item: ContentItem? = model.unifiedContentService.store
                            .getResolvedItem(response.squareContent.contentCode)
                        if (item != null &&
                            item.status == 0 &&
                            !item.isChannelLessComment &&
                            item.nativeSurfaces.contains("square")
                        ) {
                            menuActions.add(
                                { size -> SquareInfinityButtonLambda(
                                        menuBorder,
                                        menuSurface.value.toLong(),
                                        menuAccent.value.toLong(),
                                        menuPadding,
                                        model,
                                        response,
                                        blurStatusBinding
                                    )(size) }
                            )
                        }
                        // Always last in the visitor menu. Example order for another user's square
                        // with a qualifying item: plus-one, comment, infinity, menu. Without the
                        // item it is plus-one, comment, menu.
                        menuActions.add(
                            { size -> PillMenuButtonLambda(
                                    menuBorder,
                                    menuSurface,
                                    menuAccent,
                                    menuPadding,
                                    response,
                                    activity,
                                    model,
                                    onRequestAction
                                )(size) }
                        )
                    } else {
                        // The owner menu starts with edit and comment, then delete when allowed,
                        // so it has either two or three entries.
                        menuActions.add(
                            { size -> EditPillButtonLambda(
                                    menuBorder,
                                    menuSurface,
                                    menuAccent,
                                    menuPadding,
                                    model,
                                    response,
                                    blurStatusBinding
                                )(size) }
                        )
                        menuActions.add(
                            { size -> SquareCommentActionLambda(
                                    menuSurface,
                                    menuAccent,
                                    menuBorder,
                                    menuPadding,
                                    response,
                                    model,
                                    blurStatusBinding,
                                    onOpenSquare
                                )(size) }
                        )
                        // Delete appears only when canRequestUnifiedDelete is true for the square.
                        if (response.squareContent.canRequestUnifiedDelete()) {
                            menuActions.add(
                                { size -> SquareDeleteButtonLambda(
                                        menuBorder,
                                        menuSurface,
                                        menuAccent,
                                        menuPadding,
                                        onRequestAction,
                                        response
                                    )(size) }
                            )
                        }
                    }
                }
                // Runs after each successful composition while the menu is open, so the focus
                // object receives the freshly built list under this square's id. While the menu is
                // closed, nothing is pushed.
                SideEffect { focus.updateButtonsForOwner(response.squareContent.id, menuActions) }
            }
        }
    }
}

/** The card's blur binding read and set from Java click handlers, which hold it without a property. */
internal fun getBlurStatus(binding: ReadWriteProperty<Any?, Boolean>): Boolean { val blurStatus by binding; return blurStatus }

/**
 * Counterpart of getBlurStatus. Assigning the local delegated var calls the binding's setValue
 * with a null receiver.
 */
internal fun setBlurStatus(binding: ReadWriteProperty<Any?, Boolean>, value: Boolean) { var blurStatus by binding; blurStatus = value }

/**
 * End of a pull on a feed card whose flight has begun: a pull past the release band flies the
 * lifted card on into its detail page (MainScreenCallback kind 0, which clears the page seek); a
 * shorter one flies it back to its feed slot, eases the page seek back and clears it, and leaves the
 * detail page that the flight opened.
 */
internal class SquareExpansionOpen(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val model: MainViewModel,
    private val square: Square,
) : (Boolean) -> Unit {
    /**
     * Acts only when a flight is active and belongs to this square. Otherwise the call returns
     * with no effect in either direction.
     */
    override fun invoke(expand: Boolean) {
        val flight = TravelingCards.flight ?: return
        // A flight for another content code is ignored, so only the card that owns the flight can
        // finish it.
        if (flight.contentCode != square.contentCode) return
        if (expand) {
            // Kind 0 with true hands the pull to the main-screen callback, which completes the
            // move into the detail page.
            MainScreenCallback(activity, scope, model, square, 0)(true)
        } else {
            // Flies the card back to its feed role. The block receives a coroutine scope and runs
            // the end-fraction animation in it before touching navigation.
            TravelingCards.fly(scope, flight, TravelingCardRole.FEED) {
                it.launch {
                    endFractionAnimation {
                        // Pops only when the top of the back stack equals the detail destination
                        // for this content code. If the user has moved to any other page, the back
                        // stack is left as it is.
                        if (model.backStack.lastOrNull() == NavigationDestination.ContentDetail(square.contentCode)) {
                            model.popDestination()
                        }
                    }
                }
            }
        }
    }
}
