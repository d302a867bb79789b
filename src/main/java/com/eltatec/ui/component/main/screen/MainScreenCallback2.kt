/*
 * A single (Any) -> Any callback that carries five untyped slots and a mode. Each constructor
 * fixes the mode and decides which object goes in which slot, and invoke casts the slots back
 * according to mode. The item Compose passes in is a Float, a tap Offset on a 16 x 16 day grid, a
 * RiveAnimationView, a measured IntSize, a permission result map, a DisposableEffectScope, a
 * GraphicsLayerScope or a semantics receiver. Slot order differs per constructor, so a constructor
 * and its branch in invoke must change together. Mode 3 returns a Boolean, mode 5 returns a
 * disposable result, and the rest return Unit.
 */
package com.eltatec.ui.component.main.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DeferredTargetAnimation
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.rive.runtime.kotlin.core.ViewModelInstance
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.core.app.ActivityCompat
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.File
import com.dalbenex.eltatec.data.model.websocket.GeoGameRiveAsset
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.performHaptic
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

class MainScreenCallback2 : (Any) -> Any {
    /**
     * The named constructors set modes 6, 3, 0, 2 and 1. Modes 4, 5 and the semantics branch are
     * reached only through the generic constructor.
     */
    private val mode: Int
    /**
     * Each slot has a meaning only for a given mode. Nothing checks the types until invoke casts
     * them.
     */
    private val value1: Any?
    private val value2: Any?
    private val value3: Any?
    private val value4: Any?
    private val value5: Any?

    constructor(
        animatable: Animatable<Float, AnimationVector1D>,
        density: Density,
        useFloatState: MutableState<Boolean>,
        floatState: MutableFloatState,
        alphaState: State<Float>
    ) {
        // For mode 6, value1 is the float offset, value2 the animatable, value3 the switch between
        // them, value4 the density and value5 the alpha.
        mode = 6
        value2 = animatable
        value4 = density
        value3 = useFloatState
        value1 = floatState
        value5 = alphaState
    }

    /**
     * For mode 3, both deferred animations share one scope. Their results land in heightState
     * (value1) and pendingHeightState (value2).
     */
    constructor(
        heightAnimation: DeferredTargetAnimation<Float, AnimationVector1D>,
        scope: CoroutineScope,
        pendingAnimation: DeferredTargetAnimation<Float, AnimationVector1D>,
        heightState: MutableFloatState,
        pendingHeightState: MutableFloatState
    ) {
        mode = 3
        value3 = heightAnimation
        value4 = scope
        value5 = pendingAnimation
        value1 = heightState
        value2 = pendingHeightState
    }

    /**
     * For mode 0, value2 holds lastMeasuredHeight but is passed last to updateSpacetimeDialog,
     * just before the item.
     */
    constructor(
        scrollState: MutableFloatState,
        velocityTracker: MutableState<Float>,
        lastScrollTime: MutableState<Long>,
        contentHeightPx: MutableState<Float>,
        lastMeasuredHeight: MutableFloatState
    ) {
        mode = 0
        value1 = scrollState
        value3 = velocityTracker
        value4 = lastScrollTime
        value5 = contentHeightPx
        value2 = lastMeasuredHeight
    }

    /**
     * For mode 2, value3 holds the file state that invoke locks on, and value4 holds the state
     * that syncRiveInputs receives as the ViewModelInstance holder.
     */
    constructor(
        fileState: MutableState<File?>,
        propertyValues: Map<String, Any?>,
        enabledProps: Set<String>,
        inputState: MutableState<*>,
        asset: GeoGameRiveAsset
    ) {
        mode = 2
        value3 = fileState
        value1 = propertyValues
        value2 = enabledProps
        value4 = inputState
        value5 = asset
    }

    /**
     * For mode 1, selectedIndex may be null, meaning no cell is selected.
     */
    internal constructor(
        pointerScope: PointerInputScope,
        selectedIndex: Int?,
        onSelectDate: (LocalDate?) -> Unit,
        context: Context,
        days: List<ActivityGridDay>
    ) {
        mode = 1
        value1 = pointerScope
        value2 = selectedIndex
        value3 = onSelectDate
        value4 = context
        value5 = days
    }

    /**
     * Used for modes 4, 5 and the semantics branch. Only value3 is typed, as a MutableState,
     * because every one of those branches casts it to one.
     */
    constructor(
        value1: Any?,
        value2: Any?,
        value4: Any?,
        value5: Any?,
        value3: MutableState<*>,
        mode: Int
    ) {
        this.mode = mode
        this.value1 = value1
        this.value2 = value2
        this.value4 = value4
        this.value5 = value5
        this.value3 = value3
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: Any): Any {
        when (mode) {
            0-> {
            // The slots are unpacked in the order updateSpacetimeDialog expects, and the item must
            // be a Float or the cast throws.
            updateSpacetimeDialog(
                value1 as MutableFloatState,
                value3 as MutableState<Float>,
                value4 as MutableState<Long>,
                value5 as MutableState<Float>,
                value2 as MutableFloatState,
                item as Float
            )
        }
            1-> {
            val marginState = value1 as PointerInputScope
            // The safe cast means a null or non-Int slot behaves as if no day is selected.
            val rangeState = value2 as? Int
            val noteListState = value3 as ((LocalDate?) -> Unit)
            val context =
                value4 as Context
            val stamps =
                value5 as List<ActivityGridDay>
            val offset = item as Offset
            val size = marginState.size
            val w = size.width
            val h = size.height

            // Taps before layout, when the size is zero, or outside the measured bounds are
            // ignored.
            if (w <= 0 || h <= 0 || offset.x !in 0f..w.toFloat() || offset.y !in 0f..h.toFloat()) return Unit

            // The touch point is mapped onto a 16 x 16 grid of days
            val col = ((offset.x / (w.toFloat() / 16f))).toInt()
                .coerceIn(0, 15)
            val row = ((offset.y / (h.toFloat() / 16f))).toInt()
                .coerceIn(0, 15)
            // With w = h = 320, a tap at (45, 100) gives col 2 (45 / 20), row 5 (100 / 20), and
            // idx 5 * 16 + 2 = 82. coerceIn keeps a tap exactly on the far edge in cell 15.
            val idx = row * 16 + col

            // Tapping the cell that is already selected clears the selection with the deselect
            // sound instead of selecting it again.
            if (rangeState !=null && idx == rangeState) {
                noteListState(null)
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Deselect)
            } else {
                // getOrNull makes an index past the end of the list pass a null date, yet the
                // haptic and tick still play.
                val day = stamps.getOrNull(idx)
                noteListState(day?.date)
                performHaptic(
                    context,
                    FcHapticFeedback.Selection,
                )
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Tick)
            }
        }
            2 -> {
            val fileState = value3 as State<File?>
            val propertyValues = value1 as Map<String, Any?>
            val enabledProps = value2 as Set<String>
            val inputState = value4 as MutableState<*>
            val asset = value5 as GeoGameRiveAsset
            val view = item as RiveAnimationView
            val file = fileState.value
            // Nothing is synced until the file has loaded. Once it has, syncRiveInputs runs while
            // holding the file's lock.
            if (file != null) {
                synchronized(file.lock) {
                    syncRiveInputs(view, enabledProps as MutableSet<String>, inputState as MutableState<ViewModelInstance?>, asset, propertyValues as Map<String, Boolean>)
                }
            }
        }
            3 -> {
            val heightAnimation = value3 as DeferredTargetAnimation<Float, AnimationVector1D>
            val scope = value4 as CoroutineScope
            val pendingAnimation = value5 as DeferredTargetAnimation<Float, AnimationVector1D>
            val heightState = value1 as MutableFloatState
            val pendingHeightState = value2 as MutableFloatState
            val size = item as IntSize
            // The main animation is retargeted to the measured height on every size change,
            // including zero.
            heightState.floatValue = heightAnimation.updateTarget(
                size.height.toFloat(),
                scope,
                FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium, visibilityThreshold = 0.5f)
            )
            // Falls back to the pending target while the measured height is still zero
            val height = size.height
            val target = if (height > 0) height.toFloat() else pendingAnimation.pendingTarget
            if (target != null) {
                pendingHeightState.floatValue = pendingAnimation.updateTarget(
                    target,
                    scope,
                    FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium, visibilityThreshold = 0.5f)
                )
            }
            // Returns true while either animation is still moving, so this branch yields a Boolean
            // rather than Unit.
            return !heightAnimation.isIdle || !pendingAnimation.isIdle
        }
            4  -> {
                val context = value1 as Context
                val activity = value2 as Activity?
                val read = value4 as State<() -> Unit>
                val state = value5 as State<Boolean>
                val deniedState = value3 as MutableState<Boolean>
                val allGranted = item as Map<String, Boolean>
                // The callback held in value4 runs on every permission result, before the state
                // check.
                read.value.invoke()
                if (state.value) {
                    val fine = LocationCoordinator.hasLocationPermission(
                        context
                    )
                    // This flag is true only when the result map is empty.
                    val coarse = allGranted.isEmpty()
                    // Without an activity the rationale check cannot be made and is treated as needed
                    val rationaleNeeded = activity == null || arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ).any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                    // deniedState becomes true only when fine location is missing, the result map
                    // is non-empty and neither permission needs a rationale. When state is false,
                    // deniedState is not touched.
                    deniedState.value = !fine && !coarse && !rationaleNeeded
                }
            }
            5-> {
            val planetViewModel = value1 as PlanetViewModel
            val shapeController = value2 as ExperienceShapeLayerController
            val modelController = value4 as ExperienceModelLayerController
            val connectorController = value5 as SeriesConnectorLayerController
            val layerState = value3 as MutableState<*>
            // The returned result carries the onDispose block, so the map layers are torn down
            // through MapViewDisposer only when the effect leaves composition.
            return (item as DisposableEffectScope).onDispose {
                MapViewDisposer(planetViewModel, shapeController, modelController, connectorController, layerState as MutableState<String?>).dispose()
            }
        }
            6 ->{
            val graphicsScope = item as GraphicsLayerScope
            val density = value4 as Density
            // When value3 is true, the float state drives the offset. Otherwise the animatable's
            // current value does.
            val offset = if ((value3 as State<Boolean>).value) {
                (value1 as MutableFloatState).floatValue
            } else {
                (value2 as Animatable<Float, AnimationVector1D>).value
            }
            // The offset is multiplied by density.density: 12 at density 2.5 gives a translation
            // of 30.
            graphicsScope.translationY = density.density * offset
            graphicsScope.alpha = (value5 as State<Float>).value
        }
            else-> {
            // In the semantics branch, value1 becomes the content description and value2 the state
            // description.
            val value = value1 as String
            val c = value2 as String
            val clickTarget = value4
            val rects = value5 as Array<Rect>
            item as SemanticsPropertyReceiver
            item.contentDescription   = value
            item.stateDescription  = c
            // Each click builds a new AccessibilityActionOwner from clickTarget, 22, the rects and
            // value3. Its result is cast to Boolean as the click's handled flag.
            item.onClick(action = { AccessibilityActionOwner(clickTarget, 22, rects, value3 as MutableState<*>)() as Boolean })
        }
        }
        // This shared Unit is the result for every branch that does not return on its own.
        return Unit
    }
}
