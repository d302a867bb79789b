@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.distanceMeters
import com.dalbenex.eltatec.utils.FcAvatarImageButton

val BaseMapSize = 220.dp
val MapSize = BaseMapSize
/**
 * Height is the width scaled by 100/141. For example, 220 dp gives about 156 dp.
 */
val SquareHeight = MapSize * 100f / 141f
val MapCardHeight = SquareHeight

/**
 * Adds reactive Mapbox view annotations for other users on an upcoming event.
 *
 * When a kill radius is set, a circle of that radius is drawn around the current position.
 * Each user avatar is positioned at the latest tracked coordinates and animated when it appears.
 * The current user and, during an event, users outside the visible radius are not annotated.
 *
 * @param upcomingEvent Event whose group decides which group role is shown on each avatar.
 * @param planetViewModel Default map-session state that supplies live locations, current position,
 * event radius, and kill-radius preferences.
 */
@Composable
fun UserLocationSharingViewAnnotations(
    upcomingEvent: EventResponse,
    planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
) {
    val context = LocalContext.current
    // Throws ClassCastException when this composable is hosted by anything other than
    // MainActivity.
    val updatedContext = context as MainActivity
    val mainViewModel = viewModel<MainViewModel>(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val user = mainViewModel.userState.collectAsState()
    val chatViewModel = viewModel<ChatViewModel>(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)

    if (planetViewModel.eventUserStats.killRadius != "") {
        FcCircleLayer(
            -1,
            planetViewModel.eventUserStats.killRadius.toDouble(),
            Point.fromLngLat(planetViewModel.lastLongitude, planetViewModel.lastLatitude),
            "FFFFFF",
            0.2,
            "FFFFFF",
            0.75
        )
    }

    planetViewModel.userLocations.forEach {
        val locationBean = it.value
        // The current user is never annotated.
        if (locationBean.user.userCode != user.value.userCode) {

            // The remembered flag is keyed by call position inside this loop, so it belongs to a
            // slot, not to a user. Once set to false, nothing here sets it back to true, so that
            // slot stays hidden for as long as it stays composed.
            val showUserLocationSharing = remember { mutableStateOf(true) }

            // Check if user is within visible radius
            val isOutsideVisibleRadius = if (planetViewModel.eventUserStats.eventCode != "") {
                val distance = distanceMeters(
                    planetViewModel.lastLatitude, planetViewModel.lastLongitude,
                    locationBean.latitude, locationBean.longitude
                )
                // Requires visibleRadius to parse as a Double. A distance exactly equal to the
                // radius still counts as inside.
                distance > planetViewModel.eventUserStats.visibleRadius.toDouble()
            } else false

            // Hide users outside the event's visible radius
            if (isOutsideVisibleRadius)
                showUserLocationSharing.value = false

            if (showUserLocationSharing.value) {
                // Starts from the user's own role. It is replaced only if the user is a member of
                // the upcoming event's group.
                var roleDisplay = locationBean.user.groupRole

                for (group in mainViewModel.groupItems) {
                    if (upcomingEvent.groupCode == group.groupCode) {
                        for (groupUser in group.users) {
                            if (locationBean.user.userCode == groupUser.userCode) {
                                roleDisplay =
                                    groupUser.groupRole
                                break
                            }
                        }

                        // Only the first group whose code matches the event is searched. If the
                        // user is not a member of it, the default role is kept.
                        break
                    }
                }

                // Mapbox points take longitude first, then latitude.
                val point: Point = Point.fromLngLat(locationBean.longitude, locationBean.latitude)

                // Overlap is allowed so that nearby avatars and the location puck do not hide each
                // other.
                val annotation: ViewAnnotationOptions = ViewAnnotationOptions.Builder()
                    .geometry(point)
                    .allowOverlap(true)
                    .allowOverlapWithPuck(true)
                    .visible(true)
                    .build()

                ReactiveViewAnnotation(
                    annotation,
                ) {
                    // The scale starts at 0 and is set to 1 once, when this annotation is first
                    // composed. The spring then animates the avatar in. A constant key keeps later
                    // recompositions from restarting it.
                    val animatedAnnotationScale = remember { mutableFloatStateOf(0f) }
                    val avatarSize = scaledDimension(45.dp)
                    LaunchedEffect(true) {
                        animatedAnnotationScale.floatValue = 1f
                    }
                    val scale = animateFloatAsState(
                        targetValue = animatedAnnotationScale.floatValue,
                        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                        label = "",
                    ).value
                    Box(
                        Modifier
                            .scale(scale)
                            .size(4.dp + avatarSize),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        FcAvatarImageButton(
                            avatarImageUrl = locationBean.user.avatarImageUrl,
                            size = 45.dp,
                            onClick = MainScreenActionLambda(updatedContext, mainViewModel, chatViewModel, locationBean, context)
                        )

                        if (roleDisplay != "") {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The disabled button only draws a circular badge. Every colour
                                // slot is the surface colour, so the disabled state looks the same
                                // as the enabled one, and zero elevation removes the shadow.
                                Button(
                                    modifier = Modifier.size(18.dp),
                                    enabled = false,
                                    shape = CircleShape,
                                    onClick = {},
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = FcColors.surface,
                                        contentColor = FcColors.surface,
                                        disabledContainerColor = FcColors.surface,
                                        disabledContentColor = FcColors.surface
                                    ),
                                    elevation = ButtonDefaults.buttonElevation(
                                        defaultElevation = 0.dp,
                                        pressedElevation = 0.dp,
                                        focusedElevation = 0.dp,
                                        hoveredElevation = 0.dp,
                                        disabledElevation = 0.dp
                                    ),
                                    contentPadding = PaddingValues(0.dp, 0.dp),
                                ) {
                                    Text(
                                        text = roleDisplay,
                                        color = FcColors.onSurface,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
