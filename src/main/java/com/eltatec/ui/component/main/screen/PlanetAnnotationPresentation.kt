/*
 * Animates a planet's map annotation view. A composable derives an opacity, scale and
 * blur-progress frame from animated floats, and a presentation object writes that frame directly
 * onto the Android view that the map's view-annotation callbacks hand it. The presentation only
 * holds a view between a visible callback and a hidden callback or detach, so frames applied
 * outside that window do nothing. Each animation tick reaches the view through a snapshotFlow
 * collector rather than a recomposition, and position updates reapply the frame too.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener

/**
 * frameProvider is read on every apply, so it must return the current frame rather than a snapshot
 * taken at construction.
 */
internal class PlanetAnnotationPresentation(private val frameProvider: () -> PlanetAnnotationFrame, var transformOrigin: TransformOrigin, var maxBlurRadius: Float) : OnViewAnnotationUpdatedListener
{
    private var view: View? = null
    val visibleState: MutableState<Boolean> = mutableStateOf(false)
    private fun setVisible(visible: Boolean) {visibleState.value = visible}
    // Caches the radius last set on the view; null means the next apply must set the effect
    // whatever the target is.
    private var lastBlurRadius: Float? = null

    fun applyFrame()
    {
        val annotationView = view ?: return
        val frame = frameProvider()
        // Pivot comes from fractions of the view size, e.g. the Center origin on a 200 px wide
        // view gives pivotX 100.
        annotationView.pivotX = annotationView.width * transformOrigin.pivotFractionX
        annotationView.pivotY = annotationView.height * transformOrigin.pivotFractionY
        annotationView.alpha = frame.opacity
        annotationView.scaleX = frame.scale
        annotationView.scaleY = frame.scale
        // RenderEffect exists only from Android 12 (API 31), so older devices get the fade and
        // scale without blur.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (maxBlurRadius > 0f))
        {
            // Blur shrinks as sharpness grows: with a 6 px maximum and progress 0.5 the radius is
            // 3 px, and at progress 0.995 the 0.03 px result falls below 0.05 and becomes 0,
            // removing the effect.
            val target = (maxBlurRadius * (1f - frame.blurProgress.coerceIn(0f, 1f))).takeIf() { value: Float -> (value >= 0.05f) } ?: 0f
            // Skips rebuilding the RenderEffect on ticks where the radius is unchanged, for
            // example every tick after the blur has reached 0.
            if (target != lastBlurRadius)
            {
                // DECAL keeps the area outside the view transparent, so the blurred edge fades out instead of repeating content.
                annotationView.setRenderEffect(if (target > 0f) RenderEffect.createBlurEffect(target, target, Shader.TileMode.DECAL) else null)
                lastBlurRadius = target
            }
        }
    }

    /** Releases the annotation-view reference and marks the annotation as hidden. */
    fun detach()
    {
        view = null
        setVisible(false)
    }

    override fun onViewAnnotationPositionUpdated(view: View, leftTopCoordinate: ScreenCoordinate, width: Double, height: Double)
    {
        // Position updates for views other than the tracked one are ignored.
        if (this.view == view) {applyFrame()}
    }

    override fun onViewAnnotationVisibilityUpdated(view: View, visible: Boolean)
    {
        setVisible(visible)
        if (visible)
        {
            this.view = view
            // The cached radius belonged to the previous view, so it is cleared to force the blur
            // effect onto this one.
            lastBlurRadius = null
            applyFrame()
            // Forces a new layout and redraw so the pivot, alpha and scale just set show up at
            // once.
            view.requestLayout()
            view.invalidate()
        }
        else
        {
            // Only forgets the view if it is the tracked one, so a late hidden callback for an old
            // view cannot drop the current one.
            if (this.view == view) {this.view = null}
        }
    }

    // True only after the entrance animation has finished and the annotation is shown.
    val entranceSettled: Boolean get() = frameProvider().settled

    // Re-applies the frame only when the origin or the blur radius changed.
    @JvmName("update")
    fun update(origin: TransformOrigin, blurRadius: Float) {
        if (transformOrigin != origin || maxBlurRadius != blurRadius) { transformOrigin = origin; maxBlurRadius = blurRadius; applyFrame() }
    }
}

/**
 * Derives the [PlanetAnnotationFrame] of a planet's annotation and runs its
 * opacity, scale and sharpness animations.
 *
 * The annotation starts hidden, and a `LaunchedEffect` raises the appeared
 * flag right after the first composition, so it animates in even then. It is
 * shown once it has appeared and [hidden] is false. The frame only counts as
 * visible once the scale animation has settled, or right away when [animate]
 * is false.
 */
@Composable
fun rememberPlanetAnnotationFrame(hidden: Boolean, animate: Boolean): State<PlanetAnnotationFrame> {
    var appeared by remember { mutableStateOf(false) }
    // Runs once after the first composition, so the first frame targets hidden and the change to
    // shown animates.
    LaunchedEffect(Unit) { appeared = true }
    val shown = appeared && !hidden

    val opacityAnimation =
        animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = if (animate) {
                // Opacity and sharpness both go from 0 to 1, but sharpness takes half the
                // duration, so the blur is gone while the fade is still halfway.
                tween(durationMillis = FcMotion.smallMovementDurationMillis, easing = LinearEasing)
            } else {
                snap()
            },
            label = "planetAnnotationOpacity",
        )
    val sharpnessAnimation =
        animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = if (animate) {
                tween(durationMillis = FcMotion.smallMovementDurationMillis / 2, easing = LinearEasing)
            } else {
                snap()
            },
            label = "planetAnnotationSharpness",
        )
    var settled by remember { mutableStateOf(false) }
    // Clears settled whenever the annotation hides, so the next entrance must finish its spring
    // again.
    LaunchedEffect(shown) { if (!shown) settled = false }
    val scaleAnimation =
        animateFloatAsState(
            targetValue = if (shown) 1f else 0.5f,
            animationSpec = if (animate) {
                // The spring may pass its target, which is why the scale is clamped to 0.5..1 when
                // the frame is built.
                FcMotion.springSpecMediumDefault(FcMotion.smallMovementDurationMillis)
            } else {
                snap()
            },
            label = "planetAnnotationScale",
            finishedListener = remember(shown) {
                { value: Float ->
                    if (value == (if (shown) 1f else 0.5f)) settled = true
                }
            },
        )
    // Returns the same State object on every composition with its value replaced, so callers keyed
    // on it are not recreated each frame.
    return rememberUpdatedState(
        PlanetAnnotationFrame(
            opacity = opacityAnimation.value.coerceIn(0f, 1f),
            scale = scaleAnimation.value.coerceIn(0.5f, 1f),
            blurProgress = sharpnessAnimation.value.coerceIn(0f, 1f),
            settled = shown && (settled || !animate),
        )
    )
}

/**
 * Remembers a [PlanetAnnotationPresentation] for [identity] that follows the
 * animated [PlanetAnnotationFrame], and detaches it when it leaves the
 * composition.
 */
@Composable
internal fun rememberPlanetAnnotationPresentation(
    identity: String,
    hidden: Boolean,
    animate: Boolean,
    transformOrigin: TransformOrigin = TransformOrigin.Center,
    blurRadius: Dp = 2.dp,
): PlanetAnnotationPresentation {
    val frame = rememberPlanetAnnotationFrame(hidden, animate)
    // Converts the blur radius to pixels, e.g. 2.dp at density 3 gives 6 px.
    val blurPx = with(LocalDensity.current) { blurRadius.toPx() }
    // Because frame is a stable State object, the presentation is effectively rebuilt only when
    // identity changes; the lambda reads frame.value so it always sees the latest frame.
    val presentation =
        remember(identity, frame) { PlanetAnnotationPresentation({ frame.value }, transformOrigin, blurPx) }
    // Pushes the latest origin and radius after each composition; update applies them only if they
    // differ.
    SideEffect { presentation.update(transformOrigin, blurPx) }
    LaunchedEffect(presentation) {
        // snapshotFlow emits whenever the frame value changes, so every animation tick is written
        // to the view without recomposing it.
        snapshotFlow { frame.value }.collect { presentation.applyFrame() }
    }
    // Releasing the view on dispose keeps a stale presentation from writing to an annotation it no
    // longer owns.
    DisposableEffect(presentation) { onDispose { presentation.detach() } }
    return presentation
}
