/*
 * Draws the map content of a location picker sheet: it moves the camera onto the selected H3 cell,
 * outlines that cell with a dashed line, and places view annotations for the user's own fix and
 * for the cell's center. The class takes its values and state holders at construction and exposes
 * them through an invoke operator on MapboxMapScope, so it runs inside a Mapbox map composable.
 * Each camera move is logged twice through LocationDiagnostics, once when requested and once after
 * a wait, so the two log lines show how far the camera sits from the best known fix.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.MapboxMapScope
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.extension.compose.style.ColorValue
import com.mapbox.maps.extension.compose.style.DoubleListValue
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.layers.generated.LineCapValue
import com.mapbox.maps.extension.compose.style.layers.generated.LineJoinValue
import com.mapbox.maps.extension.compose.style.layers.generated.LineLayer
import com.mapbox.maps.extension.compose.style.sources.GeoJSONData
import com.mapbox.maps.extension.compose.style.sources.generated.rememberGeoJsonSourceState
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.utils.H3GeoPoint
import com.dalbenex.eltatec.utils.LocationCoordinator
import kotlinx.coroutines.delay
import com.eltatec.ui.component.main.screen.fitMapCameraToH3Cell
import com.eltatec.ui.component.main.screen.MapPinBubble

/**
 * Plain values such as currentH3Cell, feature and the two consent flags are fixed per instance, so
 * changing them needs a new instance. The state holders are read during composition, so a change
 * to them recomposes the content.
 */
internal class LocationSheetMapContent(
    private val currentH3Cell: String?,
    private val locationState: State<AppLocationState>,
    private val mapViewportState: MapViewportState,
    private val feature: Feature?,
    private val h3Point: H3GeoPoint?,
    private val headerHeight: androidx.compose.runtime.MutableIntState,
    private val controlsHeight: androidx.compose.runtime.MutableIntState,
    private val isLockedOntoCurrentLocation: androidx.compose.runtime.MutableState<Boolean>,
    private val privacyLevel: androidx.compose.runtime.MutableIntState,
    private val currentLatitude: androidx.compose.runtime.MutableDoubleState,
    private val currentLongitude: androidx.compose.runtime.MutableDoubleState,
    private val hasUsableLocationPermission: Boolean,
    private val isPrivacyPolicyAgreed: Boolean,
    private val context: Context,
) {
  /**
   * Composes four things in order: the camera effect, the cell boundary, the user's dot and the
   * cell marker. Each part is skipped when its input is null.
   */
  @Composable
  @MapboxMapComposable
operator fun MapboxMapScope.invoke() {
    // The effect restarts whenever the cell or either measured height changes. A restart cancels
    // the running coroutine, including the later 1200 ms wait, so the observed log line is lost
    // when the keys change quickly.
    MapEffect(currentH3Cell, headerHeight.intValue, controlsHeight.intValue) { mapView ->
        // Wait until the map view has been laid out
        while (mapView.width == 0 || mapView.height == 0) {
            // Polls about once per 60 Hz frame until the view has a size, so the fit is not
            // computed against a zero-sized view.
            delay(16)
        }

        // Read before the fit, so the request log reports the camera's position before it moves.
        val requestCenter = mapView.mapboxMap.cameraState.center
        LocationDiagnostics.log(
            scope = "picker",
            event = "camera_request",
            message =
                "hasCell=${currentH3Cell != null} " +
                    "follow=${isLockedOntoCurrentLocation.value} " +
                    "resolution=${privacyLevel.intValue} " +
                    "cameraOffsetM=${
                        LocationDiagnostics.formatDistance(
                            locationState.value.currentBestLocation,
                            requestCenter.latitude(),
                            requestCenter.longitude(),
                        )
                    } " +
                    "selectedOffsetM=${
                        LocationDiagnostics.formatDistance(
                            locationState.value.currentBestLocation,
                            currentLatitude.doubleValue,
                            currentLongitude.doubleValue,
                        )
                    } " +
                    LocationDiagnostics.describeFix(locationState.value.currentBestLocation),
        )

        // Move the camera onto the selected cell, padded for the header and controls
        mapView.fitMapCameraToH3Cell(
            viewportState = mapViewportState,
            h3Cell = currentH3Cell,
            insets = EdgeInsets(
                headerHeight.intValue.toDouble(),
                0.0,
                controlsHeight.intValue.toDouble(),
                0.0,
            ),
        )

        // The second reading reflects the settled camera only if the move finishes within this
        // wait.
        delay(1200)
        val observedCenter = mapView.mapboxMap.cameraState.center
        LocationDiagnostics.log(
            scope = "picker",
            event = "camera_observed",
            message =
                "hasCell=${currentH3Cell != null} " +
                    "follow=${isLockedOntoCurrentLocation.value} " +
                    "cameraOffsetM=${
                        LocationDiagnostics.formatDistance(
                            locationState.value.currentBestLocation,
                            observedCenter.latitude(),
                            observedCenter.longitude(),
                        )
                    } " +
                    LocationDiagnostics.describeFix(locationState.value.currentBestLocation),
        )
    }

    // Dashed boundary of the selected cell
    feature?.let { geoFeature ->
        currentH3Cell?.let { h3Id ->
            key(h3Id) {
                // Keying both the composition and the source state by the cell id gives each cell
                // fresh source data when the selection changes. It also gives each cell a distinct
                // layer id.
                val source = rememberGeoJsonSourceState(key = h3Id) {
                    data = GeoJSONData(geoFeature)
                }

                LineLayer(
                    sourceState = source,
                    layerId = "location-boundary-${h3Id.hashCode()}",
                ) {
                    // Picked from the theme phase at composition time: white on dark maps, black
                    // on light ones.
                    lineColor = ColorValue(if (SolarThemeController.activePhase.isDark) Color.White else Color.Black)
                    lineWidth = DoubleValue(2.0)
                    lineCap = LineCapValue.ROUND
                    lineJoin = LineJoinValue.ROUND
                    // A strength of 1.0 keeps the line at full brightness under the style's
                    // lighting.
                    lineEmissiveStrength = DoubleValue(1.0)
                    // Dash lengths scale with line width, so at width 2.0 this draws 2 px dashes
                    // with 4 px gaps.
                    lineDasharray = DoubleListValue(listOf(1.0, 2.0))
                    lineOpacity = DoubleValue(1.0)
                }
            }
        }
    }

    // Show the user's position only with location permission, policy consent and a fresh fix
    val dotFix = locationState.value.currentBestLocation
        ?.takeIf { hasUsableLocationPermission && isPrivacyPolicyAgreed }
        ?.takeIf { LocationCoordinator.isFresh(it) }

    // dotFix is null when there is no fix, when permission or policy consent is missing, or when
    // the fix is not fresh. In each of these cases no dot is drawn.
    if (dotFix != null) {
        ViewAnnotation(
            options = viewAnnotationOptions {
                // fromLngLat takes longitude first.
                geometry(Point.fromLngLat(dotFix.longitude, dotFix.latitude))
                // Overlap is allowed so the dot is not hidden when it collides with other
                // annotations or the location puck.
                allowOverlap(true)
                allowOverlapWithPuck(true)
                visible(true)
            },
        ) {
            // The border draws inside the 14 dp bounds, leaving a blue disc about 10 dp across
            // inside a 2 dp white ring.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(Color(0xFF007AFF), CircleShape) // Vibrant blue color
                    .border(2.dp, Color.White, CircleShape) // White border for contrast
                    // Accessibility label for the marker
                    .semantics { contentDescription = context.getString(R.string.map_your_location) },
            )
        }
    }

    // Marker at the selected cell's center
    h3Point?.let { center ->
        ViewAnnotation(
            options = viewAnnotationOptions {
                // The marker is placed even when the boundary feature is null, as long as a center
                // point exists.
                geometry(Point.fromLngLat(center.longitude, center.latitude))
                allowOverlap(true)
                allowOverlapWithPuck(true)
                visible(true)
            },
        ) {
            // The picker always shows its cell as selected, so the pin is drawn at full size.
            SquareMapMarker(isSelected = true)
        }
    }
}

}

/** The pin at a square's cell, drawn in full size while selected. */
@Composable
internal fun SquareMapMarker(isSelected: Boolean) {
    // Unselected pins shrink to 0.8, for example 45 by 55 dp becomes 36 by 44 dp.
    val scale = if (isSelected) 1f else 0.8f
    MapPinBubble(Modifier.size(45.dp * scale, 55.dp * scale)) {}
}
