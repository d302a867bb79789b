/*
 * Runs one of many single-argument callbacks chosen by an integer tag. Each instance holds two
 * captured values and a case number, and invoke casts those captures and its argument to the types
 * that case expects before acting. The cases cover Compose draw, graphics-layer, semantics,
 * placement and disposable-effect bodies, along with view-model calls, state writes and key
 * building. Cases that register observers or subscriptions return the onDispose result, so the
 * matching cleanup runs when the effect leaves composition. A tag that does not match the captured
 * or passed types fails at the first cast with a ClassCastException.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.graphics.Paint
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import coil.ImageLoader
import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.ExpansionScope
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationSettings
import com.dalbenex.eltatec.ui.component.main.FindPeopleCircleMotion
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Shared callback for several screens; [switchVariable] selects which callback runs
 * on the two captured values [first] and [second].
 */
@Suppress("UNCHECKED_CAST")
class SwitchLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val switchVariable: Int,
) : Function1<Any?, Any?> {

    /**
     * Stores state1 as first and state as second, the reverse of the parameter order, so a case
     * reading first gets state1.
     */
    constructor(state: MutableState<*>, state1: State<*>, switchVariable: Int) : this(state1, state, switchVariable)

    /**
     * Returns Unit for most cases. Case 10 returns the consumed Float, case 18 a Boolean and case
     * 26 a String key. The effect cases 5, 9, 21, 24, 25 and 27 return their onDispose result.
     */
    override fun invoke(it: Any?): Any? {
        when (switchVariable) {
            0 -> {
                val layer: GraphicsLayer = first as GraphicsLayer
                val blurAntes: MutableState<Boolean> = second as MutableState<Boolean>
                val scope: ContentDrawScope = it as ContentDrawScope
                // When blurAntes is true, content is first recorded into the layer and then drawn
                // through it, so whatever the layer carries applies to it; otherwise content is
                // drawn straight to the canvas.
                if (blurAntes.value) {
                    with(scope) {
                        // Recording only captures drawContent into the layer; nothing reaches the
                        // canvas until drawLayer runs below.
                        layer.record { scope.drawContent() }
                    }
                    scope.drawLayer(layer)
                } else {
                    scope.drawContent()
                }
                return Unit
            }
            1 -> {
                val postDragShadowBuilder: SquarePostDragShadowBuilder = first as SquarePostDragShadowBuilder
                val view: View = second as View
                val shrink: Animatable<Float, AnimationVector1D> = it as Animatable<Float, AnimationVector1D>
                // The current shrink value is copied into the builder before the view is asked to
                // redraw its drag shadow, so the shadow reflects this frame's value.
                postDragShadowBuilder.shrinkProgress = shrink.value
                view.updateDragShadow(postDragShadowBuilder)
                return Unit
            }
            2 -> {
                val stateText: String? = first as String?
                var contentDescription: String = second as String
                val receiver: SemanticsPropertyReceiver = it as SemanticsPropertyReceiver
                // A null state text leaves the description unchanged; otherwise the text is
                // appended with no separator, e.g. "Mute" and "On" give "MuteOn".
                if (stateText != null) {
                    contentDescription = "$contentDescription$stateText"
                }
                receiver.contentDescription = contentDescription
                return Unit
            }
            3 -> {
                val viewModel: MainViewModel = first as MainViewModel
                val chatViewModel: ChatViewModel = second as ChatViewModel
                val id: String = it as String
                // Only when the front layer sign is 1 are the chat state reset and the front layer
                // closed, and both happen before the conversation opens.
                if (viewModel.frontLayerContentSign == 1) {
                    chatViewModel.resetConversationState()
                    viewModel.closeFrontLayer()
                }
                viewModel.openConversation(id)
                return Unit
            }
            4 -> {
                val onConfirm: State<() -> Unit> = first as State<() -> Unit>
                val monthState: MutableState<LocalDate> = second as MutableState<LocalDate>
                val date: LocalDate = it as LocalDate
                // The month is written before onConfirm runs, so the callback sees the new date;
                // onConfirm is read through State, so the latest lambda is the one called.
                monthState.value = date
                onConfirm.value.invoke()
                return Unit
            }
            5 -> {
                val paint: Paint = first as Paint
                val crossfadeOpaque: MutableState<Boolean> = second as MutableState<Boolean>
                val scope: DisposableEffectScope = it as DisposableEffectScope
                // Cleanup only: on disposal the paint's shader is cleared and the crossfade flag
                // is reset to false.
                return scope.onDispose {
                    paint.shader = null
                    crossfadeOpaque.value = false
                }
            }
            6 -> {
                val viewModel: MainViewModel = first as MainViewModel
                val settings: ComposerPublicationSettings = second as ComposerPublicationSettings
                val publicationMode: Int = it as Int
                // Mode 1 maps to true and every other mode to false, with the visibility type
                // taken from the captured settings.
                viewModel.setPublicationVisibility(settings.visibilityType, publicationMode == 1)
                return Unit
            }
            7 -> {
                val onSubmit: () -> Unit = first as () -> Unit
                val viewModel: MainViewModel = second as MainViewModel
                val publicationMode: Int = it as Int
                // Mode 1 submits, mode 2 dismisses with code 1, and every other value, including
                // 0, dismisses with code 3.
                when (publicationMode) {
                    1 -> onSubmit.invoke()
                    2 -> viewModel.dismissComposer(null, 1)
                    else -> viewModel.dismissComposer(null, 3)
                }
                return Unit
            }
            8 -> {
                val lastReferenceFrameTime: Ref.LongRef = first as Ref.LongRef
                val tickSeconds: MutableFloatState = second as MutableFloatState
                val frameTimeNanos: Long = it as Long
                val lastFrame: Long = lastReferenceFrameTime.element
                // Throttles updates to frames at least 32 ms after the stored reference, and a
                // stored Long.MIN_VALUE forces an update. E.g. a frame at 10_500_000_000 ns leaves
                // a remainder of 3_500_000_000, giving a phase of 0.5.
                if (lastFrame == Long.MIN_VALUE || frameTimeNanos - lastFrame >= 32_000_000L) {
                    // Phase within a seven second cycle, in [0, 1).
                    tickSeconds.floatValue = (frameTimeNanos % 7_000_000_000L) / 7e9f
                    // Only a frame that updates becomes the new reference, so skipped frames do
                    // not push the next update further out.
                    lastReferenceFrameTime.element = frameTimeNanos
                }
                return Unit
            }
            9 -> {
                val map: MapView? = first as MapView?
                val cameraState: MutableState<CameraState?> = second as MutableState<CameraState?>
                val scope: DisposableEffectScope = it as DisposableEffectScope
                var cancelable: Cancelable? = null
                // With no map, nothing is subscribed and the dispose block has nothing to cancel.
                if (map != null) {
                    // Each camera change copies the map's current camera state into the shared
                    // state; the returned handle is kept so that disposal can cancel the
                    // subscription.
                    cancelable = map.getMapboxMap().subscribeCameraChanged {
                        cameraState.value = map.getMapboxMap().cameraState
                    }
                }
                return scope.onDispose {
                    cancelable?.cancel()
                }
            }
            10 -> {
                val presentation: HomeNotificationPresentation = first as HomeNotificationPresentation
                val overflowOffset: MutableFloatState = second as MutableFloatState
                val delta: Float = it as Float
                val previous: Float = overflowOffset.floatValue
                // The offset moves opposite to delta and is clamped to [0, overflowHeight], and
                // the return value is the amount actually consumed. E.g. previous 20, height 100,
                // delta -100 gives 120, clamped to 100, and returns -80; delta 50 gives 0 and
                // returns 20.
                overflowOffset.floatValue = (previous - delta).coerceIn(0.0f, presentation.overflowHeight.toFloat())
                return previous - overflowOffset.floatValue
            }
            11 -> {
                val motion: FindPeopleCircleMotion = first as FindPeopleCircleMotion
                val elapsed: MutableFloatState = second as MutableFloatState
                // The frame time is only cast and not used; the elapsed value comes from the
                // motion object.
                it as Long
                elapsed.floatValue = motion.elapsedSeconds
                return Unit
            }
            12 -> {
                val placeables: List<Placeable> = first as ArrayList<Placeable>
                val placement: NearbyGridPlacement = second as NearbyGridPlacement
                val scope: Placeable.PlacementScope = it as Placeable.PlacementScope
                // Each placeable is centred on the centre at the same index, so centers needs at
                // least as many entries as there are placeables. E.g. centre (100, 60) with width
                // 40 and height 20 gives a top-left of (80, 50). Width and height are halved with
                // integer division, and placeRelative mirrors x in right-to-left layouts.
                placeables.forEachIndexed { index, placeable ->
                    val (x, y) = placement.centers[index] as Pair<Float, Float>
                    with(scope) {
                        placeable.placeRelative(
                            (x - placeable.width / 2).roundToInt(),
                            (y - placeable.height / 2).roundToInt(),
                        )
                    }
                }
                return Unit
            }
            13 -> {
                val item: UserEncyclopediaItem = first as UserEncyclopediaItem
                val pendingEdit: MutableState<WikiParagraphEdit?> = second as MutableState<WikiParagraphEdit?>
                val startOffset: Int = it as Int
                // Records a pending edit for this item's id, starting at the offset passed in.
                pendingEdit.value = WikiParagraphEdit.Edit(item.id, startOffset)
                return Unit
            }
            14 -> {
                val showCategoryMenu: MutableState<Boolean> = first as MutableState<Boolean>
                val selectedCategory: MutableState<String> = second as MutableState<String>
                val category: String = it as String
                // The chosen category is stored before the menu flag is cleared.
                selectedCategory.value = category
                showCategoryMenu.value = false
                return Unit
            }
            15 -> {
                val context: Context = first as Context
                val onDateSelected: State<(LocalDate) -> Unit> = second as State<(LocalDate) -> Unit>
                val date: LocalDate = it as LocalDate
                // Haptic and sound feedback run before the date callback, which is read through
                // State so the latest lambda receives the date.
                performHaptic(context, FcHapticFeedback.Impact)
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Tick)
                onDateSelected.value.invoke(date)
                return Unit
            }
            16 -> {
                val label: String = first as String
                val action: PlanetDateAction = second as PlanetDateAction
                val receiver: SemanticsPropertyReceiver = it as SemanticsPropertyReceiver
                // Replaces the node's custom actions with a single labelled action, whose lambda
                // returns true to report the action as handled.
                receiver.customActions = listOf(
                    CustomAccessibilityAction(label) {
                        action.perform()
                        true
                    }
                )
                return Unit
            }
            17 -> {
                val label: String = first as String
                val onClick: () -> Unit = second as () -> Unit
                val receiver: SemanticsPropertyReceiver = it as SemanticsPropertyReceiver
                receiver.contentDescription = label
                receiver.role = Role.Button
                // Exposes the node as a button with the label as its description; an accessibility
                // click runs onClick and reports it handled.
                receiver.onClick {
                    onClick.invoke()
                    true
                }
                return Unit
            }
            18 -> {
                val highlightedIds: Set<String> = first as LinkedHashSet<String>
                val controller: PlanetSpotlightController = second as PlanetSpotlightController
                val id: String = it as String
                // An id counts as highlighted when it is in the set or when it equals the
                // controller's selected code.
                return highlightedIds.contains(id) || id == controller.selectedCode
            }
            19 -> {
                val viewModel: MainViewModel = first as MainViewModel
                val imageLoader: ImageLoader = second as ImageLoader
                val url: String = it as String
                // A null avatar URL compares as empty. When the URL is unchanged, only the
                // loader's memory and disk caches are cleared, so the next load cannot come from
                // either cache, and no user update is sent.
                if ((viewModel.observableUser.avatarImageUrl ?: "") == url) {
                    imageLoader.memoryCache?.clear()
                    imageLoader.diskCache?.clear()
                    return Unit
                }
                // Otherwise the new URL is stored on the observable user, and the whole user is
                // sent through the user service.
                viewModel.observableUser.avatarImageUrl = url
                viewModel.userService.updateUserInfo(viewModel.observableUser.toUser())
                return Unit
            }
            20 -> {
                val travel: Animatable<Float, AnimationVector1D> = first as Animatable<Float, AnimationVector1D>
                val bounceScale: State<Float> = second as State<Float>
                val scope: GraphicsLayerScope = it as GraphicsLayerScope
                val offset: Float = travel.value
                // translationX is in pixels, so the travel value is multiplied by density. Scale
                // grows by 3% per unit of bounce, e.g. bounce 1 gives 1.03 on both axes.
                scope.translationX = scope.density * offset
                val scale: Float = bounceScale.value * 0.03f + 1.0f
                scope.scaleX = scale
                scope.scaleY = scale
                return Unit
            }
            21 -> {
                val owner: LifecycleOwner = first as LifecycleOwner
                val manager: AppLocationManager = second as AppLocationManager
                val scope: DisposableEffectScope = it as DisposableEffectScope
                // A start event acquires best-available location for the square picker and a stop
                // event releases it; other events are ignored.
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> manager.acquire(
                            LocationConsumer.SquareLocationPicker,
                            LocationTrackingMode.AcquireBestAvailable,
                        )
                        Lifecycle.Event.ON_STOP -> manager.release(LocationConsumer.SquareLocationPicker)
                        else -> Unit
                    }
                }
                owner.lifecycle.addObserver(observer)
                // The current state is also checked right after registering: at least STARTED
                // acquires, and anything lower releases.
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    manager.acquire(LocationConsumer.SquareLocationPicker, LocationTrackingMode.AcquireBestAvailable)
                } else {
                    manager.release(LocationConsumer.SquareLocationPicker)
                }
                // Disposal removes the observer and then releases the picker consumer, whatever
                // the lifecycle state is at that time.
                return scope.onDispose {
                    owner.lifecycle.removeObserver(observer)
                    manager.release(LocationConsumer.SquareLocationPicker)
                }
            }
            22 -> {
                val migrationPulse: Animatable<Float, AnimationVector1D> = first as Animatable<Float, AnimationVector1D>
                val verticalSpring: MutableState<Float> = second as MutableState<Float>
                val size: IntSize = it as IntSize
                // The spring value takes the measured height only while the pulse value is NaN;
                // any other pulse value leaves it unchanged.
                if (java.lang.Float.isNaN(migrationPulse.value)) {
                    verticalSpring.value = size.height.toFloat()
                }
                return Unit
            }
            23 -> {
                val scale: Animatable<Float, AnimationVector1D> = first as Animatable<Float, AnimationVector1D>
                val alpha: Animatable<Float, AnimationVector1D> = second as Animatable<Float, AnimationVector1D>
                val scope: GraphicsLayerScope = it as GraphicsLayerScope
                // The same scale value goes to both axes, and alpha comes from the second
                // animation.
                scope.scaleX = scale.value
                scope.scaleY = scale.value
                scope.alpha = alpha.value
                return Unit
            }
            24 -> {
                val lifecycle: Lifecycle = first as Lifecycle
                val isStarted: MutableState<Boolean> = second as MutableState<Boolean>
                val scope: DisposableEffectScope = it as DisposableEffectScope
                // Any lifecycle event, not only start or stop, recomputes whether the state is at
                // least STARTED.
                val observer = LifecycleEventObserver { _, _ ->
                    isStarted.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                }
                lifecycle.addObserver(observer)
                return scope.onDispose {
                    lifecycle.removeObserver(observer)
                }
            }
            25 -> {
                val gate: SquareScrollWorkGate = first as SquareScrollWorkGate
                val scope: DisposableEffectScope = it as DisposableEffectScope
                return scope.onDispose {
                    // Only cleanup is registered: on disposal the owner held in second is marked
                    // inactive on the gate. A null second throws at that point.
                    gate.setOwnerActive(second!!, false)
                }
            }
            26 -> {
                val pages: List<PagingSquareResponse> = first as List<PagingSquareResponse>
                val index: Int = it as Int
                // An index outside pages yields a placeholder key built from second and the index,
                // e.g. "pending:s:3".
                val response: PagingSquareResponse? = pages.getOrNull(index)
                return if (response != null) {
                    // A page with a localPageId uses it as the key. Otherwise the key joins
                    // second, the grid ratio and, for each content, id:position:size, all
                    // separated by '|'. E.g. second "s", ratio [1,2] and one content "a" at [0,0]
                    // of size [1,1] give "s|1,2|a:0,0:1,1".
                    response.localPageId ?: run {
                        val builder = StringBuilder()
                        builder.append(second)
                        builder.append('|')
                        builder.append(response.pageGridRatio.joinToString(","))
                        for (content: GridContentResponse in response.gridContentList) {
                            builder.append('|')
                            builder.append(content.squareContent.id)
                            builder.append(':')
                            builder.append(content.gridPosition.joinToString(","))
                            builder.append(':')
                            builder.append(content.gridSize.joinToString(","))
                        }
                        builder.toString()
                    }
                } else {
                    "pending:$second:$index"
                }
            }
            27 -> {
                val viewModel: MainViewModel = first as MainViewModel
                val storyLineId: String = second as String
                val scope: DisposableEffectScope = it as DisposableEffectScope
                return scope.onDispose {
                    // Disposal leaves the story line whose id was captured when this callback was
                    // created.
                    viewModel.leaveStoryLine(storyLineId)
                }
            }
            28 -> {
                val panelHeightPx: MutableIntState = first as MutableIntState
                val scrubbing: MutableState<Boolean> = second as MutableState<Boolean>
                val size: IntSize = it as IntSize
                // While isScrubbing reports true, size changes are ignored and the stored panel
                // height is not updated.
                if (!isScrubbing(scrubbing)) {
                    panelHeightPx.intValue = size.height
                }
                return Unit
            }
            else -> {
                // Every tag other than 0 through 28 falls into this branch; the array needs at
                // least one slot.
                val rectOut: Array<Rect> = first as Array<Rect>
                val coordinates: LayoutCoordinates = it as LayoutCoordinates
                // The bounds, in root coordinates, are written to slot 0 of the array and passed
                // to ExpansionScope under the key held in second.
                val bounds: Rect = coordinates.boundsInRoot()
                rectOut[0] = bounds
                ExpansionScope.updateBounds(second as Any, bounds)
                return Unit
            }
        }
    }
}
