// Stand-in for the Mapbox Maps Compose extension v11 view annotations (not served here): the
// content is shown at the screen point the map projects the annotation's geometry to.
package com.mapbox.maps.extension.compose.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.LocalMapHolder
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener

@Composable
fun ViewAnnotation(
    options: ViewAnnotationOptions,
    modifier: Modifier = Modifier,
    onUpdatedListener: OnViewAnnotationUpdatedListener? = null,
    content: @Composable () -> Unit,
) {
    if (!options.visible) return
    val map = LocalMapHolder.current?.mapView?.mapboxMap
    val point = options.annotatedGeometry as? Point
    Box(
        modifier.offset {
            val screen = if (map != null && point != null) map.pixelForCoordinate(point) else null
            IntOffset(screen?.x?.toInt() ?: 0, screen?.y?.toInt() ?: 0)
        },
    ) { content() }
}
