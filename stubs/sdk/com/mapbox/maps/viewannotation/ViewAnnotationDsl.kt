// Stand-in for the Mapbox Maps SDK v11 view-annotation helpers (not served here).
package com.mapbox.maps.viewannotation

import android.view.View
import com.mapbox.geojson.Geometry
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
    ViewAnnotationOptions.Builder().apply(block).build()

fun ViewAnnotationOptions.Builder.geometry(geometry: Geometry): ViewAnnotationOptions.Builder =
    apply { annotatedGeometry = geometry }

fun ViewAnnotationOptions.Builder.annotationAnchor(block: ViewAnnotationAnchorConfig.Builder.() -> Unit): ViewAnnotationOptions.Builder =
    variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().apply(block).build()))

/** Told where an annotation view is placed and whether it shows. */
interface OnViewAnnotationUpdatedListener {
    fun onViewAnnotationPositionUpdated(view: View, leftTopCoordinate: ScreenCoordinate, width: Double, height: Double) {}
    fun onViewAnnotationVisibilityUpdated(view: View, visible: Boolean) {}
}
