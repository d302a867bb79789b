/*
 * Runs the nearby-people search and draws its results. NearbySearchSession claims model.findPeople
 * with a private owner token, then gates location tracking and a periodic search request on the
 * enabled flag, lifecycle, permission, connection and panel state. updateNearbyTracking and the
 * resend loop act only while that token is still the owner. On disposal the session stops the
 * search and releases tracking only if it still owns them. NearbyPeopleContent shows a permission
 * prompt, the selected person, a loading animation tied to a shared motion clock, or a grid that
 * NearbyPeopleGrid measures in two passes through computeGridPlacement.
 */
@file:JvmName("NearbySearchScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.common.AvatarName
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.main.FindPeopleSnapshot
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcRoundedAvatarWithBorder
import com.dalbenex.eltatec.utils.LoadingAnimation
import com.dalbenex.eltatec.utils.LocationCoordinator
import kotlinx.coroutines.delay
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Returns whether location permission is usable and location services are on, so the caller can
 * react to the same gate this session uses.
 */
@Composable
fun NearbySearchSession(
    model: MainViewModel,
    enabled: Boolean
): Boolean {
    val locationManager = rememberAppLocationManager()
    val locationState by locationManager.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // An identity token unique to this composition, which isOwner compares against, so a newer
    // session that takes over findPeople is not disturbed by this one.
    val owner = remember { Any() }
    // Seeded from the current lifecycle state so the first gate check does not wait for a
    // lifecycle event. Later values come only from updateNearbyTracking.
    val foreground = remember { mutableStateOf(
        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) }
    // The callback re-reads location state once the permission request completes, which recomposes
    // the gate below.
    val requestLocationPermission = rememberActiveLocationRequest(enabled) { locationManager.refreshState() }
    // The state is refreshed first so the permission check reads current values. The request is
    // made only when permission is not usable yet.
    LaunchedEffect(enabled) {
        if (enabled) {
            locationManager.refreshState()
            if (!locationManager.state.value.hasUsableLocationPermission) {
                requestLocationPermission()
            }
        }
    }
    // Keyed on enabled so that a change re-registers the observer with the new value captured in
    // its lambda.
    DisposableEffect(enabled, lifecycleOwner) {
        // This session owns the nearby search until it is disposed.
        model.findPeople.owner = owner
        // Runs on every lifecycle event. A lifecycle observer also receives the events up to the
        // current state when it is added, so tracking starts at once if the screen is already
        // started.
        val observer = LifecycleEventObserver { _, _ ->
            updateNearbyTracking(model, owner, lifecycleOwner, enabled, locationManager, foreground)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // If another session has since taken ownership, this one must not stop that session's
            // search or release its tracking.
            if (!model.findPeople.isOwner(owner)) return@onDispose
            model.findPeople.owner = null
            model.stopNearbySearch()
            locationManager.release(LocationConsumer.NearbySearch)
        }
    }
    // Both are required: permission without location services, or the reverse, counts as not
    // ready.
    val permissionReady = locationState.hasUsableLocationPermission && locationState.isLocationServiceEnabled
    val lifecycleReady = foreground.value
    // Only whether a fix exists and whether it is fresh are used as keys, so the loop restarts
    // when a fix appears or its freshness changes, not on every new coordinate.
    val locationSnapshot = locationManager.state.value.lastKnownRealLocation
    // Any key change cancels the running loop and re-runs the gate from the top.
    LaunchedEffect(
        enabled, lifecycleReady, permissionReady, locationSnapshot != null,
        LocationCoordinator.isFresh(locationSnapshot), model.isConnected(),
        model.nearbySearchConnectionId, model.frontLayerscaffoldState
    ) {
        LocationDiagnostics.log(
            "nearby",
            "gate",
            "active=$enabled foreground=${foreground.value} permission=${locationState.hasUsableLocationPermission} service=${locationState.isLocationServiceEnabled} connected=${model.isConnected()} panel=${model.frontLayerscaffoldState}"
        )
        if (!enabled || !foreground.value || !permissionReady || !model.isConnected() ||
            !model.frontLayerscaffoldState
        ) {
            // The search is stopped only when the session is disabled or the panel is closed.
            // Losing foreground, permission or the connection just leaves the loop off, so
            // nearbySearchActive keeps its value.
            if (model.findPeople.isOwner(owner) &&
                (!enabled || !model.frontLayerscaffoldState)
            ) model.stopNearbySearch()
            return@LaunchedEffect
        }
        // Every gate passed: the search is on until stopNearbySearch.
        model.nearbySearchActive = true
        // Re-sends the search with the latest real location while this session owns it.
        while (model.findPeople.isOwner(owner)) {
            val location = locationManager.state.value.lastKnownRealLocation
            if (location != null) {
                val findPeople = model.findPeople
                // The request is sent only on the SearchNearby page, outside card mode
                // (frontLayerContentSign 1) and while the presentation is not closing. A blocked
                // pass still waits and retries.
                if (model.nearbySearchActive &&
                    model.activityPanelPage == ActivityPanelPage.SearchNearby &&
                    model.frontLayerContentSign != 1 &&
                    !findPeople.presentation.closing
                ) {
                    // The enqueue result is only logged. A failed enqueue is retried on the next
                    // pass.
                    val enqueued = EltaTecApplication.webSocketClient
                        .sendNearbyContactSearch("start", location.latitude, location.longitude)
                    LocationDiagnostics.log("nearby", "start", "enqueued=$enqueued")
                } else {
                    LocationDiagnostics.log(
                        "nearby",
                        "start_blocked",
                        "page=${model.activityPanelPage} cardMode=${model.frontLayerContentSign == 1} closing=${findPeople.presentation.closing}"
                    )
                }
            } else LocationDiagnostics.log(
                "nearby",
                "waiting_location",
                LocationDiagnostics.describeFix(location)
            )
            // Resends every 15 seconds. The delay is where cancellation from a key change or
            // disposal takes effect.
            delay(15_000L)
        }
    }
    return permissionReady
}

/**
 * Does nothing unless the given owner holds findPeople, so a stale session neither changes
 * tracking nor updates its own foreground flag. Otherwise it refreshes the foreground flag, which
 * is a key of the session's gate effect, and acquires or releases continuous tracking.
 */
fun updateNearbyTracking(
    main: MainViewModel,
    owner: Any,
    lifecycleOwner: LifecycleOwner,
    active: Boolean,
    locationManager: AppLocationManager,
    foreground: MutableState<Boolean>
) {
    if (!main.findPeople.isOwner(owner)) return
    foreground.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // Tracking stays on only while the session is enabled and the lifecycle is at least STARTED.
    // Stopping or disabling releases it on the next event.
    if (active && foreground.value) {
        locationManager.acquire(LocationConsumer.NearbySearch, LocationTrackingMode.Continuous)
        return
    }
    locationManager.release(LocationConsumer.NearbySearch)
}

/**
 * The branch order matters: the permission prompt wins over a selection, and a selection wins over
 * loading. Any other content shows the grid.
 */
@Composable
fun NearbyPeopleContent(
    snapshot: FindPeopleSnapshot,
    model: MainViewModel,
    enabled: Boolean
) {
    val context = LocalContext.current
    val locationManager = rememberAppLocationManager()
    when {
        snapshot.content == "permission" -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(FcSpacing.loose),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Rounded.LocationOff,
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )
            Text(
                stringResource(R.string.find_people_clock_permission_title),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
            Text(
                stringResource(R.string.find_people_clock_permission_desc),
                textAlign = TextAlign.Center
            )
            // The retry button follows the enabled flag like the grid items do.
            TextButton(
                onClick = { DispatchedLambda(locationManager, context, 14)() },
                enabled = enabled,
                content = { Text(stringResource(R.string.common_retry)) }
            )
        }
        snapshot.selected != null -> {
            // The branch condition has just checked that the selection is non-null.
            val user = snapshot.selected!!
            DiscoveredPersonActions(
                code = user.userCode,
                nickname = user.nickname,
                avatar = user.avatarImageUrl,
                userId = user.id,
                onAvatarClick = { model.clearNearbySelection(enabled) },
                model = model,
            )
        }
        // Follows the shared circle motion clock frame by frame while it is running.
        snapshot.content == "loading" -> {
            val loadingPresentation = model.findPeople.presentation
            val loadingMotion = loadingPresentation.circleMotion
            // Keyed on the motion object, so a new motion starts from its own elapsed time instead
            // of the previous value.
            var pausedSeconds by remember(loadingMotion) {
                mutableFloatStateOf(loadingMotion.elapsedSeconds)
            }
            // Restarts when running flips. When the motion is not running, it sets the value once
            // and stops, which freezes the animation at the paused time.
            LaunchedEffect(loadingMotion, loadingMotion.running) {
                pausedSeconds = loadingMotion.elapsedSeconds
                while (loadingMotion.running) {
                    // elapsedSeconds already counts the time since resume on top of the stored
                    // total, so each frame shows it as it stands.
                    withFrameNanos {
                        pausedSeconds = loadingMotion.elapsedSeconds
                    }
                }
            }
            // The animation is hidden while the presentation is transitioning, but its progress
            // keeps updating.
            LoadingAnimation(
                circleVisibility = loadingPresentation.circles,
                progress = pausedSeconds,
                visible = !loadingPresentation.transitioning
            )
        }
        else -> NearbyPeopleGrid(
            list = snapshot.people,
            enabled = enabled,
            revealed = model.findPeople.revealedNearby,
            onSelect = { user -> model.selectNearbyUser(user) }
        )
    }
}

@Composable
internal fun NearbyPeopleGrid(
    list: List<NearbyUserSummary>,
    enabled: Boolean,
    revealed: MutableSet<String>,
    onSelect: (NearbyUserSummary) -> Unit
) {
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The box height is read outside the scrolling Layout, because inside verticalScroll the
        // height constraint is unbounded. It becomes the minimum layout height, so a few people
        // sit centred on the screen.
        val maxHeightPx = with(density) { maxHeight.toPx() }
        Layout(
            content = {
                list.forEachIndexed { index, user ->
                    val itemKey = user.userCode.ifBlank { user.id.toString() }
                    key(itemKey) {
                        val code = user.userCode.ifBlank { user.id.toString() }
                        // Starts visible when the code is already in revealed, so returning items
                        // appear without animating.
                        val isVisible = remember(code) { mutableStateOf(code in revealed) }
                        // Items appear one frame after composition and are remembered as revealed.
                        LaunchedEffect(code) {
                            withFrameNanos {}
                            isVisible.value = true
                            revealed.add(code)
                        }
                        val staggerModifier = Modifier
                            .staggeredAppearance(isVisible.value, index)
                            .clickable(enabled = enabled) { onSelect(user) }
                            .padding(4.dp)
                        Column(
                            modifier = staggerModifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The avatar handles its own clicks, so it checks enabled again
                            // instead of relying on the Column's clickable.
                            FcRoundedAvatarWithBorder(
                                avatarUrl = user.avatarImageUrl,
                                size = 64.dp,
                                onClick = { if (enabled) onSelect(user) }
                            )
                            Spacer(Modifier.height(4.dp))
                            AvatarName(
                                user.nickname,
                                Modifier.width(
                                    scaledDimension(64.dp)
                                ),
                                MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            measurePolicy = { measurables, constraints ->
                val itemWidth = constraints.maxWidth
                val baseItemMinPx = 84.dp.toPx() * density.fontScale
                val gapPx = 12.dp.toPx()

                // First pass without item height to find the column count and cell width
                val temp = computeGridPlacement(list.size, itemWidth.toFloat(), maxHeightPx, baseItemMinPx, 0f, gapPx)
                val expectedCellW = min(baseItemMinPx.roundToInt(), itemWidth / temp.columns)
                val itemW = if (expectedCellW < 0) 0 else expectedCellW
                val placeables = measurables.map { it.measure(Constraints(maxWidth = itemW)) }
                val measuredItemH = (placeables.maxOfOrNull { it.height } ?: 0)

                // Second pass with measured height to compute final positions
                val placement = computeGridPlacement(list.size, itemWidth.toFloat(), maxHeightPx, baseItemMinPx, measuredItemH.toFloat(), gapPx)

                layout(itemWidth, placement.height.roundToInt()) {
                    // Each item is placed by its centre. For example, a 64 px wide item centred at
                    // x = 120 is placed at x = 88.
                    placeables.forEachIndexed { idx, p ->
                        val (centerX, centerY) = placement.centers[idx]
                        val x = centerX - p.width / 2
                        val y = centerY - p.height / 2
                        p.place(x.toInt(), y.toInt())
                    }
                }
            }
        )
    }
}

/**
 * Column count is ceil(sqrt(count)), limited by how many minimum-width steps fit and capped at 4.
 * Spacing moves from the tight minimum step towards an even spread over the width and height,
 * reaching it at 16 people. For example, with count 5, width 360, base 84, gap 12, itemH 100 and
 * maxHeight 600, the result is 3 columns and 2 rows. Progress is 4/15 ≈ 0.267, giving stepY ≈
 * 162.1. Row 0 uses stepX ≈ 102.4, so its first centre is about (77.6, 218.9).
 */
fun computeGridPlacement(
    count: Int,
    itemWidth: Float,
    maxHeight: Float,
    baseItemMin: Float,
    itemH: Float,
    gapPx: Float
): NearbyGridPlacement {
    val cols = ceil(sqrt(count.toDouble())).toInt()
    val minStepX = baseItemMin + gapPx
    // Adding one gap to the width accounts for n items needing only n − 1 gaps. For example, (360
    // + 12) / 96 = 3.875, which truncates to 3.
    val colsFromWidth = ((itemWidth + gapPx) / minStepX).toInt()
    // Both candidates are raised to at least 1, so zero people or a very narrow width still gives
    // one column and no division by zero.
    val finalCols = min(4, min(cols.coerceAtLeast(1), colsFromWidth.coerceAtLeast(1)))
    // This is a ceiling division with at least one row. For example, 5 people in 3 columns gives 2
    // rows, and 0 people gives 1.
    val rows = ((count + finalCols - 1) / finalCols).coerceAtLeast(1)
    val contentHeight = (rows - 1) * gapPx + rows * itemH
    // The layout is never shorter than the visible height, and it grows past it only when the rows
    // need more room, which then scrolls.
    val minHeight = max(maxHeight, contentHeight)
    // Runs from 0 with one person to 1 at sixteen or more. A count of 0 gives a negative value,
    // which is clamped to 0.
    val progress = ((count - 1) / 15.0f).coerceIn(0f, 1f)
    // Spacing grows from the tight step towards an even spread as more people are shown.
    val minStepY = itemH + gapPx
    var stepY = minHeight / rows
    // The step is interpolated only when the even spread is wider than the tight step. For
    // example, (300 − 112) × 0.267 + 112 ≈ 162.1. Otherwise the even step is kept as it is.
    if (!(minStepY >= stepY)) stepY = (stepY - minStepY) * progress + minStepY
    val centers = (0 until count).map { i ->
        val row = i / finalCols
        // A short last row is centred on its own. For example, with 5 people in 3 columns, row 1
        // has 2 columns, whose centres come out near 120.8 and 239.2.
        val colsInRow = min(finalCols, count - row * finalCols)
        var stepX = itemWidth / colsInRow
        if (!(minStepX >= stepX)) stepX = (stepX - minStepX) * progress + minStepX
        // Column offsets are measured from the middle of the row, so odd and even rows are both
        // centred on itemWidth / 2.
        val fx = ((i % finalCols).toFloat() - (colsInRow - 1) / 2.0f) * stepX + itemWidth / 2f
        // Rows are offset from the vertical middle of minHeight in the same way.
        val fy = (row - (rows - 1) / 2.0f) * stepY + minHeight / 2f
        fx to fy
    }
    // An empty count returns no centres, with one column and a height of at least maxHeight.
    return NearbyGridPlacement(finalCols, minHeight, centers)
}
