/*
 * Draws map labels for market events and game markers and feeds event positions to the planet
 * spotlight. Snapshots of each source go through rememberMapTransitionItems, and the resulting
 * keyed items are merged into one list of prefixed ids, sorted, and rendered with
 * PlanetEventAnnotation or PlanetGameAnnotation. The "events" spotlight candidates are replaced
 * when the event items or display mode change, and set to an empty list on dispose.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.utils.H3Location

@Composable
fun PlanetLabelAnnotations(
    showLabel: Boolean,
    showIcon: Boolean,
    planetViewModel: PlanetViewModel = viewModel()
) {

    val mainViewModel: MainViewModel = viewModel()
    val planetGameMarkers = planetViewModel.planetGameDiscovery.markers.collectAsState()
    // Game markers need all three: icons shown, the view model not hiding them, and REGULAR
    // display mode.
    val includeGameMarkers = showIcon &&
            !planetViewModel.shouldHideGameMarkers() &&
            planetViewModel.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.REGULAR
    // The transition helper is always called; a hidden source just feeds it an empty list.
    val marketEventsSnapshot = if (showIcon) {
        planetViewModel.events.toList()
    } else {
        emptyList()
    }
    val marketEvents = rememberMapTransitionItems(
        source = marketEventsSnapshot,
        keyOf = { marketEvent -> marketEvent.eventCode }
    )
    val planetGameMarkerSnapshot = if (includeGameMarkers) {
        planetGameMarkers.value
    } else {
        emptyList()
    }
    val planetGameMarkerItems = rememberMapTransitionItems(
        source = planetGameMarkerSnapshot,
        keyOf = { marker -> marker.gameId }
    )
    val isRegularPlanetOverlay = planetViewModel.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.REGULAR
    // Recomputed only when the event items or the mode change; outside REGULAR mode no event
    // competes for the spotlight.
    val regularOverlayCandidates = remember(marketEvents, isRegularPlanetOverlay) {
        if (!isRegularPlanetOverlay) {
            emptyList()
        } else {
            marketEvents.mapNotNull { item ->
                val event = item.element
                val latitude = event.latitude.toDoubleOrNull()
                val longitude = event.longitude.toDoubleOrNull()
                // Events whose coordinates don't parse as doubles, or that are leaving, never
                // become candidates.
                if (latitude == null || longitude == null || item.isRemoving) {
                    null
                } else {
                    // The id matches the "event:" ids built below; an isSeen of false or null both
                    // give true in the last argument.
                    PlanetSpotlightController.Candidate(
                        "event:${item.key}",
                        latitude,
                        longitude,
                        null,
                        event.isSeen != true,
                    )
                }
            }
        }
    }

    LaunchedEffect(regularOverlayCandidates) {
        planetViewModel.spotlight.putCandidates("events", regularOverlayCandidates)
    }

    // Keyed on Unit, so the clear runs only when this composable leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            PlanetLabelAnnotationsOnDispose(planetViewModel)
        }
    }

    // The prefixes keep event and game keys apart, so each sorted id resolves in at most one of
    // the two maps.
    val marketEventsById = marketEvents.associateBy { item -> "event:${item.key}" }
    val gameMarkersById = planetGameMarkerItems.associateBy { item -> "game:${item.key}" }
    val orderedIds = buildList {
        marketEvents.forEach { item ->
            val latitude = item.element.latitude.toDoubleOrNull()
            add(PlanetLabelOrder("event:${item.key}", latitude, item.isRemoving))
        }
        planetGameMarkerItems.forEach { item ->
            val latitude = H3Location.toGeoPoint(item.element.h3DisplayCell)?.latitude
            add(PlanetLabelOrder("game:${item.key}", latitude, item.isRemoving))
        }
    }.sortedWith(
        compareBy<PlanetLabelOrder> { item -> if (item.removing) 0 else 1 }
            .thenByDescending { item ->
                when {
                    // Removing items come first, then latitude descending; null, NaN and either
                    // infinity count as negative infinity, so latitudes 40, null, 10 order as 40,
                    // 10, null.
                    item.latitude == null || item.latitude.isNaN() || item.latitude.isInfinite() ->
                        Double.NEGATIVE_INFINITY
                    else -> item.latitude
                }
            }
    )

    orderedIds.forEachIndexed { index, ordered ->
        key(ordered.id) {
            marketEventsById[ordered.id]?.let {
                PlanetEventAnnotation(it, showLabel, index.toLong(), planetViewModel)
            }
            gameMarkersById[ordered.id]?.let {
                PlanetGameAnnotation(it, planetViewModel, showLabel, index.toLong(), mainViewModel)
            }
        }
    }
}

// Drops the "events" spotlight candidates when the label annotations leave the map.
internal fun PlanetLabelAnnotationsOnDispose(viewModel: PlanetViewModel) =
    viewModel.spotlight.putCandidates("events", emptyList())
