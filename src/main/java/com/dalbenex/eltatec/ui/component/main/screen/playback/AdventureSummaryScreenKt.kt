/*
 * Shows an animated replay of a recorded route on a Mapbox map. The route comes from a chapter or
 * experience detail, or, when a session id is given, from route playback data that the planet view
 * model loads. AdventureSummaryScreen picks the source, turns it into a PlaybackScript, loads
 * avatar bitmaps and drives a PlaybackMapView frame by frame while the lifecycle is started. A
 * PlaybackUiState is published on main.experiencePlayback, and PlaybackRibbonActions reads it to
 * offer export, restart, the static summary toggle and sharing. Every asynchronous write first
 * checks that the user code and session generation have not changed.
 */
@file:JvmName("AdventureSummaryScreenKt")

package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.plugin.gestures.gestures
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackPoint
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.RoutePlaybackState
import com.dalbenex.eltatec.ui.component.main.clearExperienceSession
import com.dalbenex.eltatec.ui.component.main.requestChapterDetail
import com.eltatec.ui.component.main.screen.drawerVisibleHeight
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.utils.MapboxInitHelper
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// region: Compose UI

@Composable
fun AdventureSummaryScreen(
    planet: PlanetViewModel,
    main: MainViewModel,
    activityCode: String? = null,
    sessionId: String? = null,
    staticContent: @Composable (GameDetail?) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentUserCode = main.observableUser.userCode
    val sessionGeneration = main.unifiedContentService.sessionGeneration
    val scope = rememberCoroutineScope()
    // A fresh UI state is made whenever the account, session generation, activity or session
    // changes. The static summary is available only when no session id is given.
    val ui = remember(currentUserCode, sessionGeneration, activityCode, sessionId) {
        PlaybackUiState().also { it.hasStatic = sessionId == null }
    }
    // Chooses the source detail. Session mode takes nothing here because it uses routePlayback.
    // With an activity code it uses that chapter activity's detail, and otherwise the current
    // experience session detail.
    val incoming = if (sessionId != null) {
        null
    } else if (activityCode != null) {
        planet.chapterActivities.details[activityCode]
    } else {
        planet.experienceSessionDetail
    }
    // Holds the last accepted detail. The LaunchedEffect on incoming decides whether a newer
    // detail replaces it, and it resets whenever the same keys as ui change.
    val retained = remember(currentUserCode, sessionGeneration, activityCode, sessionId) {
        mutableStateOf(incoming)
    }
    val fallback = stringResource(R.string.drawer_episode_subtitle)
    val currentDetail = retained.value
    val subjectAvatarUrl = main.observableUser.avatarImageUrl
    val playbackState = planet.routePlayback
    // The loaded route counts only if it was requested for this exact user and generation pair and
    // for this session id. Data left over from another account or session is therefore ignored.
    val routeMatchesSession = playbackState.owner == (currentUserCode to sessionGeneration) &&
        playbackState.sessionId == sessionId
    val myPathTitle = stringResource(R.string.my_path_title)
    val incompleteNote = stringResource(R.string.route_incomplete_note)
    val pagePlaybackDetail = playbackState.detail
    // Any change to the route phase, the loaded detail or the detail text inputs rebuilds the
    // script.
    val script = remember(
        currentDetail,
        fallback,
        subjectAvatarUrl,
        sessionId,
        routeMatchesSession,
        playbackState.phase,
        pagePlaybackDetail,
        myPathTitle,
        incompleteNote,
    ) {
        // There are four outcomes. A loaded route for this session gives a built script. Session
        // mode that is still loading or failed gives an empty placeholder with the caption hidden.
        // No session and no detail gives null, which shows the loading text. Otherwise the script
        // comes from the retained detail.
        if (sessionId != null) {
            if (routeMatchesSession && playbackState.phase == RoutePlaybackState.Phase.LOADED) {
                val loadedDetail = playbackState.detail
                if (loadedDetail != null) {
                    // 按用户分段：segmentId、teamVersion 变化或与上一点间隔超过 120 秒时开始新段。
                    val segmentsByUser = LinkedHashMap<String, MutableList<MutableList<PlaybackPoint>>>()
                    // This keeps each user's last accepted raw point, so segment breaks compare
                    // against the user's own previous point and not the list neighbour.
                    val lastPointByUser = LinkedHashMap<String, GamePlaybackPoint>()
                    for (point in loadedDetail.points) {
                        val instant = point.getInstant()
                        // Drops points that have no timestamp or user, have NaN or infinite
                        // coordinates, or fall out of range. For example, lat 91.0 or lng -181.0
                        // is skipped and does not affect segmenting.
                        if (instant == null || point.userCode.isBlank()) continue
                        if (!point.lat.isFinite() || !point.lng.isFinite()) continue
                        if (point.lat !in -90.0..90.0 || point.lng !in -180.0..180.0) continue
                        // Points are passed through gcj02ToWgs84 only when the detail's coordinate
                        // system, trimmed and upper-cased, reads GCJ02. Any other value keeps the
                        // coordinates unchanged.
                        val place = if (
                            loadedDetail.coordSystem.trim().uppercase(Locale.ROOT) == "GCJ02"
                        ) {
                            gcj02ToWgs84(point.lat, point.lng)
                        } else {
                            PlaybackPlace(point.lat, point.lng)
                        }
                        val previous = lastPointByUser[point.userCode]
                        // The 120-second limit is inclusive. A point 120 s after the previous one
                        // continues the segment, and one 121 s after starts a new segment. A
                        // changed segmentId or teamVersion also starts a new segment.
                        val continuesSegment = previous != null &&
                            point.segmentId == previous.segmentId &&
                            point.teamVersion == previous.teamVersion &&
                            Duration.between(previous.getInstant(), instant) <= Duration.ofSeconds(120L)
                        val segments = segmentsByUser.getOrPut(point.userCode) { ArrayList() }
                        if (!continuesSegment || segments.isEmpty()) {
                            segments.add(ArrayList())
                        }
                        segments.last().add(PlaybackPoint(place, instant.toEpochMilli()))
                        // Stores the raw point, not the converted place, because only its
                        // segmentId, teamVersion and instant are compared later.
                        lastPointByUser[point.userCode] = point
                    }
                    // Each segment goes through sanitizePoints, and empty results are dropped. A
                    // user left with no segments gets no track. The avatar URL comes from the
                    // matching player, or stays blank if there is none.
                    val tracks = segmentsByUser.mapNotNull { (id, segments) ->
                        val sanitized = segments.map { sanitizePoints(it) }.filter { it.isNotEmpty() }
                        if (sanitized.isEmpty()) null else PlaybackTrack(
                            id,
                            loadedDetail.players.find { it.userCode == id }?.avatarImageUrl.orEmpty(),
                            sanitized,
                        )
                    }
                    // The subject is the current user's track when it has at least two points.
                    // Otherwise it is whichever track has the most points by pointCount, and null
                    // when there are no tracks.
                    val subject = tracks.firstOrNull {
                        it.id == currentUserCode && pointCount(it) >= 2
                    } ?: tracks.maxByOrNull { pointCount(it) }
                    val allPoints = tracks.flatMap { it.segments.flatten() }
                    // Distance adds up consecutive points inside each segment of every track only.
                    // For segments [A,B] and [C,D], the total is d(A,B)+d(C,D), with no leg from B
                    // to C.
                    val distance = tracks.sumOf { track ->
                        track.segments.sumOf { points ->
                            points.zipWithNext().sumOf { geodesicDistance(it.first.place, it.second.place) }
                        }
                    }
                    PlaybackScript(
                        sessionId = loadedDetail.sessionId,
                        gameId = loadedDetail.gameId,
                        title = loadedDetail.title.trim().ifEmpty { myPathTitle },
                        path = subject?.segments?.flatten()?.takeIf { it.size >= 2 }.orEmpty(),
                        moments = emptyList(),
                        start = allPoints.minOfOrNull { it.time },
                        end = allPoints.maxOfOrNull { it.time },
                        subjectAvatarUrl = subject?.avatarUrl.orEmpty(),
                        tracks = tracks.takeIf {
                            // The track list is passed only when there are several users or the
                            // subject has several segments. A single continuous path is drawn from
                            // path alone.
                            it.size > 1 || (subject?.segments?.size ?: 0) > 1
                        }.orEmpty(),
                        leadTrackId = subject?.id,
                        distanceOverride = distance,
                        showDistance = tracks.size == 1,
                        captionNote = if (loadedDetail.complete) "" else incompleteNote,
                        fadeOverflow = false,
                    )
                } else {
                    null
                }
            } else {
                // This placeholder lets the map screen render while the route loads or after it
                // fails. The status text further down explains which case applies.
                PlaybackScript(
                    sessionId = sessionId,
                    gameId = "",
                    title = "",
                    path = emptyList(),
                    moments = emptyList(),
                    start = null,
                    end = null,
                    captionVisible = false,
                )
            }
        } else if (currentDetail == null) {
            null
        } else {
            // Non-session scripts take the signed-in user's avatar instead of a per-track one.
            buildPlaybackScript(currentDetail, fallback).copy(subjectAvatarUrl = subjectAvatarUrl)
        }
    }
    val avatarUrl = script?.subjectAvatarUrl.orEmpty()
    val companionImages =
        remember(currentUserCode, sessionGeneration, script?.tracks) { mutableStateOf<Map<String, Bitmap>>(emptyMap()) }
    DisposableEffect(sessionId, currentUserCode, sessionGeneration) {
        if (sessionId != null) {
            // Requests route data tagged with the current owner pair, which routeMatchesSession
            // later checks. The release in onDispose is paired with this load for the same session
            // id.
            planet.loadRoutePlayback(sessionId, currentUserCode to sessionGeneration)
        }
        RoutePlaybackDisposable(sessionId, planet, currentUserCode, sessionGeneration)
    }
    val avatar = remember(currentUserCode, sessionGeneration, avatarUrl) { mutableStateOf<Bitmap?>(null) }
    // 异步结果只在账号与会话代次未变时写回。
    val ownsAccount: () -> Boolean = {
        main.observableUser.userCode == currentUserCode &&
            main.unifiedContentService.sessionGeneration == sessionGeneration
    }
    // Publishes this screen's state for PlaybackRibbonActions. On dispose it clears the state only
    // if it is still this instance, so a newer screen's registration is not removed.
    DisposableEffect(ui) {
        main.experiencePlayback = ui
        ExperiencePlaybackDisposable(ui, main)
    }

    // 只有同一会话的新详情不会让可播放的回放退化时才替换保留的详情。
    LaunchedEffect(incoming) {
        if (incoming != null && ownsAccount()) {
            val current = retained.value
            // The incoming detail is taken when nothing is retained yet. It is also taken when it
            // has the same sessionId and gameId and is playable, or when the current detail is not
            // playable either. A playable current detail is therefore never swapped for an
            // unplayable update, and a detail for another session never replaces the current one.
            retained.value = if (
                current == null ||
                current.session.sessionId == incoming.session.sessionId &&
                current.session.gameId == incoming.session.gameId &&
                (buildPlaybackScript(incoming, fallback).playable ||
                    !buildPlaybackScript(current, fallback).playable)
            ) {
                incoming
            } else {
                current
            }
        }
    }

    // After an account or generation change, an unplayable retained detail triggers a refetch: a
    // chapter detail request in activity mode, or clearExperienceSession for that session
    // otherwise.
    LaunchedEffect(currentUserCode, sessionGeneration) {
        val detail = retained.value
        if (detail != null && !buildPlaybackScript(detail, fallback).playable && ownsAccount()) {
            if (activityCode != null) {
                planet.requestChapterDetail(activityCode)
            } else {
                clearExperienceSession(planet, detail.session.sessionId)
            }
        }
    }

    LaunchedEffect(currentUserCode, sessionGeneration, avatarUrl) {
        if (avatarUrl.isBlank()) return@LaunchedEffect
        // Loads the avatar at 180 px with hardware bitmaps disabled, so toBitmap yields a bitmap
        // whose pixels can be drawn into the overlay and the export.
        val loadResult = Coil.imageLoader(context).execute(
            ImageRequest.Builder(context)
                .data(avatarUrl)
                .allowHardware(false)
                .size(180)
                .build(),
        )
        if (ownsAccount()) {
            // A failed load stores null, which clears any earlier avatar.
            avatar.value = (loadResult as? SuccessResult)?.drawable?.toBitmap()
        }
    }

    LaunchedEffect(currentUserCode, sessionGeneration, script?.tracks) {
        script?.tracks.orEmpty().forEach { track ->
            if (track.avatarUrl.isBlank()) return@forEach
            // Track avatars load one after another. Each successful load is added as soon as it
            // arrives, so the overlay can fill in gradually.
            val loadResult = Coil.imageLoader(context).execute(
                ImageRequest.Builder(context)
                    .data(track.avatarUrl)
                    .allowHardware(false)
                    .size(180)
                    .build(),
            )
            // If the tracks change while a load is running, the effect is cancelled here before it
            // writes a bitmap for the old track list.
            ensureActive()
            if (ownsAccount()) {
                (loadResult as? SuccessResult)?.drawable?.toBitmap()?.let {
                    // The map is rebuilt rather than mutated, so the state change is seen and
                    // SideEffect pushes the new map to the overlay. Failed loads are skipped.
                    companionImages.value = companionImages.value + (track.id to it)
                }
            }
        }
    }

    // The map failure flag is reset for each new script, since a new PlaybackMapView is created
    // for it.
    val mapLoadFailed = remember(script) { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // When permission is granted, the export starts. A denial shows the message only if the
    // account still owns this screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startExport(ui, script, ownsAccount, scope, companionImages, avatarUrl, context, main, avatar)
        } else if (ownsAccount()) {
            errorMessage.value = context.getString(R.string.export_permission_required)
        }
    }
    SideEffect {
        // This is reassigned on every composition, so the ribbon's export action always captures
        // the current script, avatar URL and images.
        ui.playable = script?.playable == true
        ui.onExport = {
            errorMessage.value = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Below Android Q, saving needs WRITE_EXTERNAL_STORAGE. On Q and later the check
                // is skipped and the export starts directly.
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                startExport(ui, script, ownsAccount, scope, companionImages, avatarUrl, context, main, avatar)
            }
        }
    }
    LaunchedEffect(script) {
        // A new script bumps replay, which restarts the frame loop keyed on ui.replay. Finished is
        // cleared so export waits for the new run to end.
        ui.replay = ui.replay + 1
        ui.finished = false
    }
    // When the user toggles to the static view, the retained detail is handed to the caller's
    // content and the map is not composed.
    if (ui.showStatic) {
        staticContent(retained.value)
    } else if (script == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { Text(stringResource(R.string.loading)) }
    } else {
        // 初始化结果只在首次组合时计算。
        val isMapboxConfigured = remember {
            MapboxInitHelper.initialize(context)
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (isMapboxConfigured) {
                val activePhase = SolarThemeController.activePhase
                val standardContentInset = mainRibbonContentInset()
                val topPadding = with(LocalDensity.current) { WindowInsets.statusBars.getTop(this).toDp() } +
                    standardContentInset
                val drawerVisibleHeight = drawerVisibleHeight()
                val bottomPadding = FcSpacing.tight + drawerVisibleHeight
                // A new map view is built for each script or UI state. It starts from the saved
                // summary camera, or falls back to the last known location at zoom 7.
                val map = remember(script, ui) {
                    val initialCamera = planet.summaryMapCamera
                        ?: CameraOptions.Builder()
                            .center(Point.fromLngLat(planet.lastLongitude, planet.lastLatitude))
                            .zoom(7.0)
                            .build()
                    PlaybackMapView(
                        context,
                        script,
                        scope,
                        initialCamera,
                        activePhase,
                        { finished -> ui.finished = finished },
                        { mapLoadFailed.value = true },
                    )
                }
                // Runs after every composition to pass the current insets, solar phase and avatar
                // bitmaps to the map overlay.
                SideEffect(PlaybackMapUpdater(map, topPadding.value, bottomPadding.value, activePhase, avatar, companionImages))
                // AndroidView calls its factory only once, so keying on map forces a new
                // AndroidView when a new map view is created.
                key(map) {
                    AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
                }
                // Forwards start and stop events to the map. On dispose the map is destroyed, so a
                // disposed PlaybackMapView must not be shown again.
                DisposableEffect(map, lifecycle) {
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START -> map.map.onStart()
                            Lifecycle.Event.ON_STOP -> map.map.onStop()
                            else -> Unit
                        }
                    }
                    lifecycle.addObserver(observer)
                    onDispose {
                        lifecycle.removeObserver(observer)
                        map.map.onDestroy()
                    }
                }
                // 每次重播都重置地图状态，并在前台期间逐帧推进回放。
                LaunchedEffect(map, ui.replay) {
                    map.lastValue = -1.0
                    map.needsRefresh = true
                    map.cachedFlag = null
                    map.rewind()
                    // All gestures are turned off, so the camera follows only the playback and the
                    // user cannot pan or zoom it.
                    map.map.gestures.updateSettings {
                        scrollEnabled = false
                        zoomEnabled = false
                        pinchToZoomEnabled = false
                        rotateEnabled = false
                        simultaneousRotateAndPinchToZoomEnabled = false
                        quickZoomEnabled = false
                        pitchEnabled = false
                        doubleTapToZoomInEnabled = false
                        doubleTouchToZoomOutEnabled = false
                    }
                    map.enabled = false
                    // The timestamp is reset each time the lifecycle reaches STARTED, so the first
                    // frame after a resume advances by 0. Time spent in the background is never
                    // replayed as a jump.
                    var lastFrameNanos = 0L
                    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        lastFrameNanos = 0L
                        while (true) {
                            withFrameNanos { frameNanos ->
                                val elapsedNanos = if (lastFrameNanos == 0L) 0L else frameNanos - lastFrameNanos
                                lastFrameNanos = frameNanos
                                map.updatePlaybackFrame(elapsedNanos)
                            }
                        }
                    }
                }
            }

            // Shows trail_unavailable when Mapbox is not configured or the map failed to load.
            // Shows trail_empty when the map is fine but a non-session script has nothing
            // playable.
            if (!isMapboxConfigured || mapLoadFailed.value || (sessionId == null && !script.playable)) {
                Text(
                    text = stringResource(
                        if (isMapboxConfigured && !mapLoadFailed.value) R.string.trail_empty else R.string.trail_unavailable,
                    ),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(FcSpacing.loose),
                    color = FcColors.onSurface,
                )
            }

            // In session mode, until this session's route is loaded, a status line sits above the
            // drawer. It shows the failure reason when this session's load failed, and loading in
            // every other case, including data that belongs to another owner.
            if (sessionId != null && (!routeMatchesSession || playbackState.phase != RoutePlaybackState.Phase.LOADED)) {
                val message = if (routeMatchesSession && playbackState.phase == RoutePlaybackState.Phase.FAILED) {
                    when (playbackState.failure) {
                        "playback_not_found" -> R.string.route_not_available
                        "playback_forbidden" -> R.string.route_not_mine
                        "playback_not_finished" -> R.string.route_not_finished
                        else -> R.string.route_load_failed
                    }
                } else {
                    R.string.loading
                }
                val messageText = stringResource(message)
                val drawerVisibleHeight = drawerVisibleHeight()
                Text(
                    text = messageText,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = FcSpacing.loose)
                        .padding(
                            bottom = 24.dp + drawerVisibleHeight,
                        ),
                    color = FcColors.onSurface.copy(alpha = 0.5f),
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/**
 * 回放页顶栏的菜单按钮：导出（含进度环）、重播、切换静态摘要与分享。
 */
@Composable
fun PlaybackRibbonActions(main: MainViewModel) {
    // The state is null when no playback screen has registered one. The menu then offers the
    // static toggle and share, and disables export and restart.
    val ui = main.experiencePlayback
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.Center) {
        NavigationRibbonIconButton(
            icon = Icons.Rounded.Menu,
            contentDescription = stringResource(R.string.toolbar_experiences),
            onClick = { expanded.value = true },
            alpha = if (expanded.value) 0.5f else 1f,
        )
        val progress = ui?.progress
        val onSurfaceColor = FcColors.onSurface
        if (progress != null) {
            // 导出进度环。
            Canvas(modifier = Modifier.size(24.dp)) {
                // The arc starts at the top and sweeps progress × 360 degrees. For example,
                // progress 0.25 draws a 90-degree quarter ring.
                drawArc(
                    color = onSurfaceColor,
                    startAngle = -90f,
                    sweepAngle = (progress * 360).toFloat(),
                    useCenter = false,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        FcDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // A running export can always be cancelled. A new export needs a playable script and
            // either a finished replay or the static view.
            val canExport = progress != null ||
                ui != null && ui.playable && (ui.finished || ui.showStatic)
            FcDropdownMenuItem(
                text = {
                    Text(stringResource(if (progress == null) R.string.export_video else R.string.export_cancel))
                },
                onClick = {
                    expanded.value = false
                    if (progress != null) {
                        // Cancelling the stored job stops the coroutine started by startExport.
                        ui?.export?.cancel()
                    } else {
                        ui?.onExport?.invoke()
                    }
                },
                enabled = canExport,
            )
            // Restart is disabled while an export is running. It bumps replay the same way a
            // script change does.
            val canRestart = progress == null && ui != null && ui.playable
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.playback_restart)) },
                onClick = {
                    expanded.value = false
                    if (ui != null) {
                        ui.replay = ui.replay + 1
                        ui.finished = false
                    }
                },
                enabled = canRestart,
            )
            // The static summary toggle and share appear only outside session route mode, where
            // hasStatic is true, or when there is no state.
            if (ui == null || ui.hasStatic) {
                FcDropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (ui?.showStatic == true) R.string.experience_map_title else R.string.experience_summary_title,
                            ),
                        )
                    },
                    onClick = {
                        expanded.value = false
                        if (ui != null) {
                            ui.showStatic = !ui.showStatic
                        }
                    },
                )
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.share)) },
                    onClick = {
                        expanded.value = false
                        main.shareExperiencePlayback(ui)
                    },
                )
            }
        }
    }
}

fun startExport(
    ui: PlaybackUiState,
    script: PlaybackScript?,
    ownsAccount: () -> Boolean,
    scope: CoroutineScope,
    companionImages: MutableState<Map<String, Bitmap>>,
    avatarUrl: String,
    context: Context,
    main: MainViewModel,
    avatar: MutableState<Bitmap?>,
) {
    // A non-null progress means an export is already running, so a second tap does nothing. An
    // export also needs a playable script and an unchanged account.
    if (ui.progress == null && script != null && script.playable && ownsAccount()) {
        // The companion bitmaps are snapshotted, so avatars that arrive later do not change an
        // export that is already running.
        val images = companionImages.value.toMap()
        // Progress is set before launching, so the ribbon shows the ring and the cancel item at
        // once. The job is kept in ui.export so the ribbon can cancel it.
        ui.progress = 0.0
        ui.export = scope.launch {
            adventureSummaryExport(avatarUrl, ownsAccount, context, script, images, main, ui, avatar)
        }
    }
}

// endregion

/** Writes [value] into a Boolean flag held by the playback screen's callers (menus, dialogs). */
fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
