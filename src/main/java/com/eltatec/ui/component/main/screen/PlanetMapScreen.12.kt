@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin


/**
 * Sets the placement to null to hide the puck. Otherwise it holds a screen position and, when the
 * puck is pinned to an edge, an arrow angle in degrees.
 */
internal fun updateAvatarPuckPlacement(
    trackingEnabled: Boolean,
    topPadding: Double,
    bottomPadding: Double,
    puckSizePx: Float,
    markerOffsetPx: Float,
    avatarPuckPlacement: MutableState<AvatarPuckPlacement?>,
    mapViewState: MutableState<MapView?>,
    locationState: State<AppLocationState>,
    avatarPuckBearingDeg: MutableFloatState,
    mapLeftInset: State<Int>,
) {
    if (!trackingEnabled) {
        // Turning tracking off always clears the puck.
        avatarPuckPlacement.value = null
        return
    }

    // These early returns leave the previous placement unchanged instead of clearing it.
    val view = mapViewState.value ?: return
    val user = locationState.value.displayLocation ?: return
    if (view.width <= 0 || view.height <= 0) return

    // The bearing is published before any validation, so it still updates when the placement turns
    // out null.
    avatarPuckBearingDeg.floatValue = view.mapboxMap.cameraState.bearing.toFloat()
    avatarPuckPlacement.value =
        avatarPuckPlacementFor(view, user, topPadding, bottomPadding, puckSizePx, markerOffsetPx, mapLeftInset.value)
}

/** Where the avatar puck of [user] stands on [view], or null when it has no room. */
internal fun avatarPuckPlacementFor(
    view: MapView,
    user: LocationSnapshot,
    topPadding: Double,
    bottomPadding: Double,
    puckSizePx: Float,
    markerOffsetPx: Float,
    mapLeftInset: Int,
): AvatarPuckPlacement? {
    val mapboxMap = view.mapboxMap
    val userPoint = Point.fromLngLat(user.longitude, user.latitude)
    val userScreen = mapboxMap.pixelForCoordinate(userPoint)
    val cameraState = view.mapboxMap.cameraState

    fun inf(value: Double): Boolean = value.isInfinite()
    fun inr(value: Double): Boolean = value.isNaN()

    return run {
        val viewportWidth = computeMapWidth(mapLeftInset, view)
        val viewportHeight = view.height.toDouble()
        if (
            inf(viewportWidth) || inr(viewportWidth) ||
            inf(viewportHeight) || inr(viewportHeight) ||
            inf(topPadding) || inr(topPadding) ||
            inf(bottomPadding) || inr(bottomPadding) ||
            inf(puckSizePx.toDouble()) || inr(puckSizePx.toDouble()) ||
            inf(markerOffsetPx.toDouble()) || inr(markerOffsetPx.toDouble()) ||
            inf(cameraState.center.latitude()) || inr(cameraState.center.latitude()) ||
            inf(cameraState.center.longitude()) || inr(cameraState.center.longitude()) ||
            inf(cameraState.bearing) || inr(cameraState.bearing) ||
            inf(user.latitude) || inr(user.latitude) ||
            inf(user.longitude) || inr(user.longitude)
        ) {
            null
        } else if (viewportWidth <= 0.0 || viewportHeight <= 0.0 || puckSizePx <= 0f || markerOffsetPx < 0f) {
            null
        } else if (cameraState.center.latitude() !in -90.0..90.0 ||
            user.latitude !in -90.0..90.0 ||
            cameraState.center.longitude() !in -180.0..180.0 ||
            user.longitude !in -180.0..180.0
        ) {
            null
        } else {
            val markerHalfWidth = puckSizePx / 2.0
            val halfSize = markerHalfWidth + markerOffsetPx
            val minX = halfSize
            val maxX = viewportWidth - halfSize
            val minY = halfSize + topPadding.coerceAtLeast(0.0)
            // For example, a 40 px puck with a 4 px offset gives halfSize 24. With height 800, top
            // padding 50 and bottom padding 100, minY is 74 and maxY is 676.
            val maxY = viewportHeight - bottomPadding.coerceAtLeast(0.0) - halfSize

            // The padding and puck size leave no room, so the puck is hidden.
            if (maxX <= minX || maxY <= minY) {
                null
            } else {
                val fallbackX = (minX + maxX) / 2.0
                val fallbackY = (minY + maxY) / 2.0
                // The view center is used only when it lies inside the allowed rectangle on both axes.
                val centerInBounds = viewportWidth / 2.0 in minX..maxX && viewportHeight / 2.0 in minY..maxY
                val startX = if (centerInBounds) viewportWidth / 2.0 else fallbackX
                val startY = if (centerInBounds) viewportHeight / 2.0 else fallbackY

                val dirX: Double
                val dirY: Double
                val transformedUserScreen = userScreen
                if (
                    !inf(transformedUserScreen.x) &&
                    !inr(transformedUserScreen.x) &&
                    !inf(transformedUserScreen.y) &&
                    !inr(transformedUserScreen.y) &&
                    transformedUserScreen.x in 0.0..viewportWidth &&
                    transformedUserScreen.y in 0.0..viewportHeight
                ) {
                    // The user is inside the allowed rectangle, so the puck sits exactly on the
                    // user and has no arrow angle.
                    if (transformedUserScreen.x in minX..maxX && transformedUserScreen.y in minY..maxY) {
                        return@run AvatarPuckPlacement(
                            transformedUserScreen.x,
                            transformedUserScreen.y,
                            null,
                        )
                    }
                    // The user is on screen but inside a margin, so the puck points from the start
                    // point toward the user's pixel.
                    dirX = transformedUserScreen.x - startX
                    dirY = transformedUserScreen.y - startY
                } else {
                    // Off screen: point along the initial great-circle bearing from the camera center
                    // to the user, relative to the map's own bearing.
                    val centerLat = Math.toRadians(cameraState.center.latitude())
                    val targetLat = Math.toRadians(user.latitude)
                    val rawDlon = Math.toRadians(user.longitude - cameraState.center.longitude())
                    // Wraps the longitude difference into -π..π so the arrow takes the shorter way
                    // across the antimeridian. For example, a user at 170° with the camera at
                    // -170° gives 340°, which becomes -20°.
                    val dlon = atan2(sin(rawDlon), cos(rawDlon))
                    val x = cos(targetLat) * sin(dlon)
                    val yx = sin(targetLat) * cos(centerLat) - cos(dlon) * (cos(targetLat) * sin(centerLat))
                    val relativeBearing = atan2(x, yx) - Math.toRadians(cameraState.bearing)
                    dirX = sin(relativeBearing)
                    // Screen y grows downward, so a bearing of 0 must point up (negative y), and
                    // 90° must point right.
                    dirY = -cos(relativeBearing)
                }

                val distance = hypot(dirX, dirY)
                // The start point coincides with the target, so there is no direction. The puck
                // stays at the start point with no arrow.
                if (distance < 1e-6) {
                    AvatarPuckPlacement(startX, startY, null)
                } else {
                    val ux = dirX / distance
                    val uy = dirY / distance

                    // Distance along the direction until the first edge of the allowed rectangle is hit.
                    val timeToRight = if (ux > 0.0) (maxX - startX) / ux else Double.POSITIVE_INFINITY
                    val timeToLeft = if (ux < 0.0) (minX - startX) / ux else Double.POSITIVE_INFINITY
                    val timeToBottom = if (uy > 0.0) (maxY - startY) / uy else Double.POSITIVE_INFINITY
                    val timeToTop = if (uy < 0.0) (minY - startY) / uy else Double.POSITIVE_INFINITY
                    // The smallest positive ray length is where the ray first leaves the
                    // rectangle. For example, starting at (100, 100) with the right edge at 180
                    // and ux = 1, this is 80.
                    val unclipped = minOf(timeToRight, timeToLeft, timeToBottom, timeToTop)

                    if (inf(unclipped) || inr(unclipped) || unclipped < 0.0) {
                        null
                    } else {
                        // The clamp absorbs floating-point overshoot, so the point always stays
                        // inside the rectangle.
                        val clippedX = (startX + unclipped * ux).coerceIn(minX, maxX)
                        val clippedY = (startY + unclipped * uy).coerceIn(minY, maxY)
                        AvatarPuckPlacement(
                            clippedX,
                            clippedY,
                            Math.toDegrees(atan2(ux, -uy)).toFloat(),
                        )
                    }
                }
            }
        }
    }
}

private fun readLocationState(state: State<AppLocationState>): AppLocationState = state.value

private fun computeMapWidth(mapLeftInset: Int, mapView: MapView): Double =
    (mapView.width - mapLeftInset).takeIf { it >= 1 }?.toDouble() ?: 1.0

private fun computeVisibleBounds(
    mapLeftInset: State<Int>,
    mapView: MapView,
    options: CameraOptions,
): CoordinateBounds {
    // With no inset, the library's bounds for the camera options are used directly.
    if (mapLeftInset.value <= 0) {
        return mapView.mapboxMap.coordinateBoundsForCamera(options)
    }
    val mapWidth = computeMapWidth(mapLeftInset.value, mapView)
    val mapHeight = mapView.height.toDouble()
    // With rotation, any corner can be the extreme one, so the min and max are taken over all
    // four.
    val points =
        listOf(
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(0.0, 0.0)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(mapWidth, 0.0)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(0.0, mapHeight)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(mapWidth, mapHeight)),
        )
    val sw =
        Point.fromLngLat(
            points.minOf { it.longitude() },
            points.minOf { it.latitude() },
        )
    val ne =
        Point.fromLngLat(
            points.maxOf { it.longitude() },
            points.maxOf { it.latitude() },
        )
    return CoordinateBounds(sw, ne)
}

@Composable
private fun CheckinPlusOnePillContent(
    detail: CheckinDetail,
    viewModel: PlanetViewModel,
    closeAction: CloseSoundAction,
) {
    CheckinPlusOnePill(detail, viewModel) { closeAction.invoke() }
}

@Composable
private fun ExperienceEmojiPinContent(glyph: String) {
    ExperienceEmojiPin(glyph)
}

@Composable
internal fun OnlinePeerLocationAnnotation(fallbackEmoji: String, loc: OnlineModePeerLocationSnapshot) {
    OnlineModePeerLocationAnnotation(fallbackEmoji, loc)
}

@Composable
private fun SquareEditActionPillContent(
    hasContent: Boolean,
    onSquareEdit: ContentActionLambda,
    onSquareDelete: DispatchLambda,
) {
    SquareEditActionPill(hasContent, { onSquareEdit() }, { onSquareDelete() })
}
