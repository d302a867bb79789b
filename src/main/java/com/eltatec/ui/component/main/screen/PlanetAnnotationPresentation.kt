package com.eltatec.ui.component.main.screen

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.TransformOrigin

import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener

internal class PlanetAnnotationPresentation(private val frameProvider: () -> PlanetAnnotationFrame, var transformOrigin: TransformOrigin, var maxBlurRadius: Float) : OnViewAnnotationUpdatedListener
{
    private var view: View? = null
    val visibleState: MutableState<Boolean> = mutableStateOf(false)
    private fun setVisible(visible: Boolean) {visibleState.value = visible}
    private var lastBlurRadius: Float? = null

    // Does nothing until a visible annotation view has been attached.
    fun applyFrame()
    {
        val annotationView = view ?: return
        val frame = frameProvider()
        // The pivot is recomputed on every frame because the view's size can change between
        // updates.
        annotationView.pivotX = annotationView.width * transformOrigin.pivotFractionX
        annotationView.pivotY = annotationView.height * transformOrigin.pivotFractionY
        annotationView.alpha = frame.opacity
        annotationView.scaleX = frame.scale
        annotationView.scaleY = frame.scale
        // RenderEffect needs API 31.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (maxBlurRadius > 0f))
        {
            // For example, a max of 20 with progress 0.25 gives 15. Results below 0.05 snap to 0,
            // which removes the effect.
            val target = (maxBlurRadius * (1f - frame.blurProgress.coerceIn(0f, 1f))).takeIf() { value: Float -> (value >= 0.05f) } ?: 0f
            // Skips rebuilding the RenderEffect when the radius has not changed.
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
        // Position updates for any other view are ignored.
        if (this.view == view) {applyFrame()}
    }

    override fun onViewAnnotationVisibilityUpdated(view: View, visible: Boolean)
    {
        setVisible(visible)
        if (visible)
        {
            this.view = view
            // Clears the cache so a newly attached view gets its blur even if the radius matches
            // the last one.
            lastBlurRadius = null
            applyFrame()
            view.requestLayout()
            view.invalidate()
        }
        else
        {
            // Hiding an untracked view leaves the current reference in place.
            if (this.view == view) {this.view = null}
        }
    }

    fun getEntranceSettled(): Boolean = frameProvider().settled
}
