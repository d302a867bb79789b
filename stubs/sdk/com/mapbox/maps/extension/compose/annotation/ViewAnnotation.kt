// Stand-in for the Mapbox Maps Compose extension v11 view annotations (not served here): the
// content is placed at the screen point the map projects the annotation's geometry to, by its
// first anchor (its centre, or the middle of its bottom edge, there) and that anchor's offsets
// (positive Y moves it up), and placed again whenever the map's camera changes.
package com.mapbox.maps.extension.compose.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.LocalMapHolder
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener
import kotlin.math.roundToInt

@Composable
fun ViewAnnotation(
    options: ViewAnnotationOptions,
    modifier: Modifier = Modifier,
    onUpdatedListener: OnViewAnnotationUpdatedListener? = null,
    content: @Composable () -> Unit,
) {
    if (!options.visible) return
    val holder = LocalMapHolder.current
    val point = options.annotatedGeometry as? Point
    val anchor = options.variableAnchors.firstOrNull()
    Box(
        modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                // Reading the camera here places the annotation again when the camera moves.
                val screen = if (holder != null && point != null) holder.camera.let { holder.mapView.mapboxMap.pixelForCoordinate(point) } else null
                val x = (screen?.x ?: 0.0) - placeable.width / 2.0 + (anchor?.offsetX ?: 0.0)
                val y = (screen?.y ?: 0.0) - (if (anchor?.anchor == ViewAnnotationAnchor.BOTTOM) placeable.height.toDouble() else placeable.height / 2.0) -
                    (anchor?.offsetY ?: 0.0)
                placeable.place(x.roundToInt(), y.roundToInt())
            }
        },
    ) { content() }
}
