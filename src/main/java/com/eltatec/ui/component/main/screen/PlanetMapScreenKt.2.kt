@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.screen.OnlinePeerAvatarContent
import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.CircularText
import com.dalbenex.eltatec.utils.DateTimeUtils
import com.dalbenex.eltatec.utils.H3Location
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay


@Composable
internal fun OnlineModePeerLocationAnnotation(
    peerId: String,
    locationSnapshot: OnlineModePeerLocationSnapshot,
) {
    // An H3 cell that does not resolve to a point draws no marker.
    val peerLocation = remember(locationSnapshot.payload.h3Cell) {
        H3Location.toGeoPoint(locationSnapshot.payload.h3Cell)
    } ?: return
    // Keyed on sentAtMillis, so a new snapshot resets the clock at once instead of waiting for the
    // next tick.
    var nowMillis by remember(locationSnapshot.sentAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Refresh the relative time text once a minute.
    LaunchedEffect(locationSnapshot.sentAtMillis) {
        while (true) {
            delay(60_000)
            nowMillis = System.currentTimeMillis()
        }
    }
    val relativeSentTimeText = remember(locationSnapshot.sentAtMillis, nowMillis) {
        // The elapsed time is clamped to at least one minute, so the label never reads "0 minutes
        // ago", and a sentAtMillis ahead of the local clock still shows "1 minute ago". For
        // example, 20 s gives 1 minute, and 5 min 30 s shows "5 minutes ago" at minute resolution.
        val elapsedMillis = nowMillis - locationSnapshot.sentAtMillis
        DateUtils.getRelativeTimeSpanString(
            nowMillis - elapsedMillis.coerceAtLeast(60_000L),
            nowMillis,
            DateUtils.MINUTE_IN_MILLIS,
        ).toString()
    }
    val peerLocationDescription = stringResource(
        R.string.online_mode_peer_location_description,
        peerId,
        relativeSentTimeText,
    )
    ReactiveViewAnnotation(
        viewAnnotationOptions {
            geometry(Point.fromLngLat(peerLocation.longitude, peerLocation.latitude))
            annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
            allowOverlap(true)
            allowOverlapWithPuck(true)
            visible(true)
        },
    ) {
        val markerSize = scaledDimension(64.dp)
        Box(
            modifier = Modifier
                .size(32.dp + markerSize)
                .semantics {
                    contentDescription = peerLocationDescription
                },
            contentAlignment = Alignment.Center,
        ) {
            CircularText(
                text = relativeSentTimeText,
                size = 32.dp + markerSize,
                color = FcColors.onBackground,
            )
            Surface(
                modifier = Modifier
                    .size(markerSize)
                    .shadowBehind(FcShadows.layer1, CircleShape),
                shape = CircleShape,
                color = FcColors.surface,
                shadowElevation = 0.dp,
            ) {
                OnlinePeerAvatarContent(locationSnapshot, markerSize.value)()
            }
        }
    }
}


@SuppressLint("DefaultLocale")
@Composable
fun PlanetEventAnnotation(
    item: MapTransitionItem<EventResponse>,
    zoomVisible: Boolean,
    moveToFrontScore: Long,
    viewModel: PlanetViewModel,
) {
    // The context must be a ViewModelStoreOwner or this cast throws. The view model is then shared
    // with everything else using that owner.
    val viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner
    val mainViewModel: MainViewModel = viewModel(
        viewModelStoreOwner = viewModelStoreOwner,
        extras = viewModelStoreOwner.let { owner ->
            if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
            else CreationExtras.Empty
        }
    )

    val context = LocalContext.current
    val event = item.element

    // An empty coordinate string means the event has no location and no marker is drawn. Other
    // values must parse as doubles below.
    if (event.longitude == "" || event.latitude == "") {
        return
    }

    // Keys remembered presentation state to the event code, so state follows the event and not its
    // position among siblings.
    key(event.eventCode) {
        val markerPresentation = rememberPlanetAnnotationPresentation(
            item.key,
            item.isRemoving,
            zoomVisible,
            TransformOrigin(0.5f, 1f),
        )

        ReactiveViewAnnotation(
            viewAnnotationOptions {
                annotationAnchor { anchor(ViewAnnotationAnchor.BOTTOM) }
                geometry(
                    Point.fromLngLat(
                        event.longitude.toDouble(),
                        event.latitude.toDouble()
                    )
                )
                allowOverlap(true)
                allowOverlapWithPuck(true)
                visible(true)
                // Orders this marker against overlapping annotations.
                priority(moveToFrontScore)
            },
            presentation = markerPresentation,
        ) {
            val localEvent = event

            val time = localEvent.eventTime

            val parsedTime = DateTimeUtils.parseDateTime(time)
            val pattern = DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(
                    Locale.getDefault(),
                    if (DateFormat.is24HourFormat(LocalContext.current)) "Hm" else "hm",
                )
            )
            val formattedTime = parsedTime.format(pattern)

            val fallbackDescription =
                stringResource(
                    R.string.event_marker_description,
                    formattedTime,
                )
            val eventTitle = localEvent.eventContent
            val eventIcon = localEvent.icon
            val labelColor = localEvent.labelColor
            val eventId = "event:${localEvent.eventCode}"
            val emoji = localEvent.summary
            // Must match the eventId format used in onClick, or the expanded state is never found.
            val isEventMarkerExpanded =
                viewModel.expandedMapMarkerId == "event:" + localEvent.eventCode
            PlanetMarkerLabel(
                fallbackDescription,
                eventTitle,
                eventIcon,
                labelColor,
                emoji,
                isEventMarkerExpanded,
                localEvent.iconAnimation?.playable(localEvent.iconEffect),
                zoomVisible && !item.isRemoving && markerPresentation.visibleState.value,
                markerPresentation.entranceSettled,
                onClick = {
                    viewModel.onMapMarkerClicked(eventId) {
                        // The event is only opened when its link is valid.
                        if (localEvent.isParticipationAvailable()) {
                            mainViewModel.clickOnShowEvent(localEvent, context)
                        }
                    }
                },
            )
        }
    }
}
