/*
 * Renders the location picker map inside an animated visibility block, then overlays a centred
 * prompt when location use is blocked. The Mapbox map takes its viewport, map state, click
 * listener and standard style from constructor arguments. Its content is drawn by
 * LocationSheetMapContent, which receives the same zoom, pin, follow and coordinate states as the
 * click listener, so taps and drawn content work on shared state. After the map, three flags pick
 * the overlay: a default-location banner, nothing, or a prompt for the first unmet requirement.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.compose.ComposeMapInitOptions
import com.mapbox.maps.extension.compose.MapState
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.style.standard.StandardStyleState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.H3GeoPoint
import com.dalbenex.eltatec.utils.LocationSnapshotSource
import com.eltatec.ui.component.main.screen.LocationAccessPrompt
import com.eltatec.ui.component.main.screen.PlanetMapClickListener2
import com.eltatec.ui.component.main.screen.PrivacyOrLocationAction
import com.eltatec.ui.component.main.screen.ScreenDefaultLambda
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle

/**
 * The Boolean flags and h3Cell are fixed at construction, so a changed flag needs a new instance;
 * the Mutable states are read live during composition.
 */
internal class LocationSheetAnimatedContent(
    private val backdropState: ProgressiveBackdropState,
    private val context: Context,
    private val viewportState: MapViewportState,
    private val mapState: MapState,
    private val isPrivacyPolicyAgreed: Boolean,
    private val isLocationServiceEnabled: Boolean,
    private val hasPreciseLocationPermission: Boolean,
    private val boxScope: BoxScope,
    private val isMapVisible: MutableState<Boolean>,
    private val mapZoom: MutableIntState,
    private val isManualSelection: MutableState<Boolean>,
    private val isFollowActive: MutableState<Boolean>,
    private val selectedLatitude: MutableDoubleState,
    private val selectedLongitude: MutableDoubleState,
    private val snapshotSource: MutableState<LocationSnapshotSource>,
    private val styleState: StandardStyleState,
    private val h3Cell: String,
    private val locationState: State<AppLocationState?>,
    private val feature: Feature,
    private val point: H3GeoPoint,
    private val pinIndex: MutableIntState,
    private val pinCount: MutableIntState,
    private val viewModel: MainViewModel,
    private val onOpenSettings: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * The suppression covers casting locationState from a nullable-value State to
     * State<AppLocationState>, which erasure keeps from being checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        val title: String
        // Layer alpha is 0.999 while isMapVisible is true and 1 otherwise, and the same flag
        // switches progressiveBackdropSource on for backdropState. The empty scaleBar and compass
        // slots mean neither is drawn.
        MapboxMap(
            modifier = Modifier.fillMaxSize().then(Modifier.graphicsLayer { alpha = if (isMapVisible.value) 0.999f else 1f }).progressiveBackdropSource(backdropState, isMapVisible.value),
            composeMapInitOptions = ComposeMapInitOptions(context.resources.displayMetrics.density, textureView = true, mapName = "LocationPickerMap"),
            scaleBar = { },
            compass = { },
            mapViewportState = viewportState,
            mapState = mapState,
            onMapClickListener = remember {
                // remember has no keys, so the listener built on the first composition is kept and
                // keeps holding the first state objects even if later calls pass different ones.
                PlanetMapClickListener2(mapZoom, isManualSelection, isFollowActive, selectedLatitude, selectedLongitude, snapshotSource)
            },
            style = { MapboxStandardStyle(styleState) },
            content = {
                with(LocationSheetMapContent(h3Cell, locationState as State<AppLocationState>, viewportState, feature, point, pinIndex, pinCount, isFollowActive, mapZoom, selectedLatitude, selectedLongitude, isLocationServiceEnabled, isPrivacyPolicyAgreed, context)) { invoke() }
            }

        )
        // With all three requirements met, both branches return early, so the requirement prompt
        // below is never reached.
        if (isPrivacyPolicyAgreed && isLocationServiceEnabled && hasPreciseLocationPermission) {
            // A DEFAULT snapshot source gets an informational banner whose action is disabled,
            // with ScreenDefaultLambda(27) remembered as its callback.
            if (snapshotSource.value == LocationSnapshotSource.DEFAULT) {
                LocationAccessPrompt(message = stringResource(id = R.string.fc_square_map_default_location_banner), onCtaClick = remember { ScreenDefaultLambda(27) as () -> Unit }, actionEnabled = false, modifier = with(boxScope) { Modifier.align(Alignment.Center) }.padding(start = FcSpacing.gridSeam * 2f, top = FcSpacing.gridSeam * 2f, end = FcSpacing.gridSeam * 2f).padding(horizontal = FcSpacing.loose).fillMaxWidth())
                return
            }
            // Any snapshot source other than DEFAULT leaves the map with no overlay.
            return
        }
        // Prompt for the first requirement that is not met.
        if (!isPrivacyPolicyAgreed) {
            title = stringResource(id = R.string.fc_profile_privacy_consent_title)
        } else if (!isLocationServiceEnabled) {
            // For example, privacy agreed but service off shows the service-disabled text even
            // when permission is also missing.
            title = stringResource(id = R.string.fc_location_error_service_disabled)
        } else {
            title = stringResource(id = R.string.fc_location_error_permission)
        }
        val message = title
        // Unlike the banner callback, PrivacyOrLocationAction is not remembered, so a new one is
        // built on every composition. Both prompts share the same layout: centred in boxScope,
        // double gridSeam padding on start, top and end, then loose horizontal padding at full
        // width.
        LocationAccessPrompt(message = message, onCtaClick = PrivacyOrLocationAction(isPrivacyPolicyAgreed, viewModel, isLocationServiceEnabled, onOpenSettings, context) as () -> Unit, modifier
 = with(boxScope) { Modifier.align(Alignment.Center) }.padding(start = FcSpacing.gridSeam * 2f, top = FcSpacing.gridSeam * 2f, end = FcSpacing.gridSeam * 2f).padding(horizontal = FcSpacing.loose).fillMaxWidth())
    }

}
