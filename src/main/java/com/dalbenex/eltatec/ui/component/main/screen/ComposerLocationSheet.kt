/*
 * Shows a full-screen map picker for the composer's location and turns the picked point into a
 * cell address. Location state comes from the app location manager, watched by a lifecycle
 * observer that is added while the sheet is composed and handed to LocationSheetDisposable when
 * the effect leaves. Latitude, longitude, resolution and the follow flag are remembered state
 * shared by the map content, the camera effect and the confirm action. The selected cell code is
 * recomputed from them on every recomposition. The map is composed only when that code yields both
 * a feature and a point, while the OK button is always drawn.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.H3GeoPoint
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.eltatec.ui.component.main.screen.LocationConfirmAction
import com.eltatec.ui.component.main.screen.LocationLifecycleObserver2
import com.eltatec.ui.component.main.screen.MapCameraSetupLambda
import com.eltatec.ui.component.main.screen.MapViewportLambda
import com.eltatec.ui.component.main.screen.toFeature
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.rememberMapState
import com.mapbox.maps.extension.compose.style.standard.rememberStandardStyleState

/**
 * The composer's location sheet, drawn while [visible]: the picker map (LocationSheetAnimatedContent) on the
 * composer's cell [currentCode], or else on the user's position, which it follows until a tap on the map picks
 * another point. The chosen point's cell, at the composer's resolution (4 when it has none), is outlined. Its confirm
 * (LocationConfirmAction) hands the cell to [onSelect]; back closes it through [onDismiss].
 */
@Composable
internal fun ComposerLocationSheet(
    currentCode: String?,
    visible: Boolean,
    onDismiss: () -> Unit,
    onSelect: (Boolean, String?) -> Unit,
) {
    // Returning before any remember drops all of the picker's state while it is hidden, so each
    // opening starts again from currentCode or the current fix.
    if (!visible) return
    BackHandler(onBack = onDismiss)
    val model: MainViewModel = viewModel()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val locations = rememberAppLocationManager()
    val locationState = locations.state.collectAsState()
    // The picker tracks the user's position while its owner is started.
    DisposableEffect(owner, locations) {
        val observer = LocationLifecycleObserver2(owner, locations, 0)
        owner.lifecycle.addObserver(observer)
        // The disposable gets the same owner, observer and manager, so it is what remains when
        // owner or locations change or the sheet leaves the composition.
        LocationSheetDisposable(owner, observer, locations)
    }
    // Start point: the point of currentCode when it converts, else the best fix or the manager's
    // fallback when there is no fix.
    val start = H3Location.toGeoPoint(currentCode)
        ?: AppLocationManager.withFallbackLocation(locationState.value.currentBestLocation).let { H3GeoPoint(it.latitude, it.longitude) }
    // Read once: a later currentCode does not reset it. A null code, or one with no resolution,
    // gives 4.
    val resolution = remember { mutableIntStateOf(H3Location.getResolution(currentCode) ?: 4) }
    val manualSelection = remember { mutableStateOf(false) }
    // Following is on only without a given cell, so fixes never move a cell the composer already
    // has.
    val follow = remember { mutableStateOf(currentCode == null) }
    val latitude = remember { mutableDoubleStateOf(start.latitude) }
    val longitude = remember { mutableDoubleStateOf(start.longitude) }
    // Seeded with the source of the location used at the start; the follow effect replaces it with
    // each accepted fix's source.
    val snapshotSource = remember { mutableStateOf(AppLocationManager.withFallbackLocation(locationState.value.currentBestLocation).source) }
    // The camera is set up once, when the state is first remembered; later moves go through the
    // follow effect or the map content.
    val viewportState = remember { MapViewportState().also { MapViewportLambda(start, currentCode, 0)(it) } }
    // While following, the selection and the camera go with each fresh fix.
    val fix = locationState.value.currentBestLocation
    // Keyed on the fix and the flag, so it reruns for each new fix and whenever following is
    // switched. Stale fixes, or any fix while not following, change nothing.
    LaunchedEffect(fix, follow.value) {
        if (!follow.value || fix == null || !LocationCoordinator.isFresh(fix)) return@LaunchedEffect
        latitude.doubleValue = fix.latitude
        longitude.doubleValue = fix.longitude
        snapshotSource.value = fix.source
        MapCameraSetupLambda(resolution, longitude, latitude, 0)(viewportState)
    }
    // Recomputed on each composition from the current coordinates and resolution, so a tap or a
    // fix changes the outline at once. It may be null.
    val selectedCode = H3Location.toCellAddress(latitude.doubleValue, longitude.doubleValue, resolution.intValue)
    val headerHeight = remember { mutableIntStateOf(0) }
    val controlsHeight = remember { mutableIntStateOf(0) }
    val mapVisible = remember { mutableStateOf(true) }
    // The sheet is drawn only while visible.
    val shown = remember { mutableStateOf(true) }
    Box(modifier = Modifier.fillMaxSize().background(FcColors.surface)) {
        val feature = selectedCode.toFeature()
        val point = H3Location.toGeoPoint(selectedCode)
        // If the code does not convert to a feature and a point, only the OK button is drawn.
        if (selectedCode != null && feature != null && point != null) {
            val state = locationState.value
            AnimatedVisibility(visible = mapVisible.value, modifier = Modifier.fillMaxSize()) {
                LocationSheetAnimatedContent(
                    rememberProgressiveBackdrop(), context, viewportState, rememberMapState(),
                    state.isPrivacyPolicyAgreed, state.isLocationServiceEnabled, state.hasPreciseLocationPermission,
                    this@Box, mapVisible, resolution, manualSelection, follow, latitude, longitude, snapshotSource,
                    rememberStandardStyleState(), selectedCode, locationState, feature, point, headerHeight,
                    controlsHeight, model, { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                )(this)
            }
        }
        Box(modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(FcSpacing.loose)) {
            // The confirm action gets both the picked and the original code, plus the follow and
            // coordinate state, and reports to onSelect.
            showPlainAction(
                label = stringResource(R.string.common_ok),
                onClick = LocationConfirmAction(locations, selectedCode, currentCode, { select -> select(); true }, context,
                    shown, follow, resolution, latitude, longitude, onSelect),
            )
        }
    }
}
