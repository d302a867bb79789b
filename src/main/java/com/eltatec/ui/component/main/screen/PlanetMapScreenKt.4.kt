@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel

/**
 * Places the map view annotations of the displayed check-ins: a pin label, a pack marker or an
 * avatar marker per check-in, plus the bubble of the selected check-in.
 */
@Composable
fun SignInViewAnnotations(
    pinNumbers: Map<String, Int> = emptyMap(),
    showInputActions: Boolean = true,
    showPhotoInput: Boolean = true,
    postLayout: PlanetPostLayout = PlanetPostLayout(),
    onOpenPack: (PlanetPostLayout.Opening) -> Unit = {},
    planetViewModel: PlanetViewModel = viewModel(),
    mainViewModel: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val displayedCheckins by planetViewModel.displayedCheckins.collectAsState()
    val selectedCheckinCode = planetViewModel.selectedCheckin?.checkinCode
    val collapsingCheckinCode = planetViewModel.collapsingCheckinCode
    val presentedPlanetCoordinates = presentedPlanetCoordinates(planetViewModel)
    val visibleDisplayedCheckins =
        remember(displayedCheckins, showPhotoInput, postLayout.visibleCodes) {
            filterAndDistinctBy(
                if (showPhotoInput) {
                    displayedCheckins.filter { detail ->
                        postLayout.visibleCodes?.contains(detail.checkinCode) ?: true
                    }
                } else {
                    emptyList<CheckinDetail>()
                },
                { detail -> detail.checkinCode },
                { detail -> checkinLatLng(detail) != null }
            )
        }
    val checkinAnnotationTransitions = rememberMapTransitionItems(
        source = visibleDisplayedCheckins,
        exitDurationMillis = FcMotion.mediumMovementDurationMillis,
        keyOf = { detail -> detail.checkinCode }
    )
    val reportsSpotlightViews = planetViewModel.planetDisplayMode.reportsSpotlightViews
    val spotlightCandidates = remember(
        visibleDisplayedCheckins,
        pinNumbers,
        postLayout.packs,
        reportsSpotlightViews
    ) {
        visibleDisplayedCheckins.mapNotNull { detail ->
            if (detail.checkinCode in pinNumbers || detail.checkinCode in postLayout.packs) return@mapNotNull null
            val coordinates = checkinLatLng(detail) ?: return@mapNotNull null
            PlanetSpotlightController.Candidate(
                id = detail.checkinCode,
                latitude = coordinates.first,
                longitude = coordinates.second,
                voiceUrl = detail.voice?.audioUrl,
                reportable = reportsSpotlightViews
            )
        }
    }

    // The "checkins" entry is replaced whenever the candidate list changes.
    LaunchedEffect(spotlightCandidates) {
        planetViewModel.spotlight.putCandidates("checkins", spotlightCandidates)
    }
    // Keyed on Unit, so the entry is cleared only when this composable leaves composition, not on
    // each candidate change.
    DisposableEffect(Unit) { onDispose { SignInViewAnnotationsOnDispose(planetViewModel) } }

    // sortedBy is stable and puts false before true, so other check-ins keep their order and the
    // selected or collapsing one is emitted last.
    checkinAnnotationTransitions
        .sortedBy { item -> item.key == selectedCheckinCode || item.key == collapsingCheckinCode }
        .forEach { item ->
        val detail = item.element
        val isSelectedCheckin = detail.checkinCode == selectedCheckinCode
        val isCurrentlyCollapsing = detail.checkinCode == collapsingCheckinCode
        // Check-ins without coordinates get no annotation.
        val coordinates = checkinLatLng(detail) ?: return@forEach
        val isAwaitingPlanetRelease = isCoordinatePresented(
            isSelectedCheckin || isCurrentlyCollapsing,
            coordinates,
            presentedPlanetCoordinates
        )
        key(detail.checkinCode) {
            // Keeps the last pin number so a removing marker still renders as a pin.
            var retainedPinNumber by remember { mutableStateOf<Int?>(null) }
            // Updated only while the item is present; once it starts removing, the last known pin
            // number stays so the exit animation keeps the pin look after pinNumbers drops the
            // code.
            SideEffect {
                if (!item.isRemoving) {
                    retainedPinNumber = pinNumbers[detail.checkinCode]
                }
            }
            val pinNumber = if (item.isRemoving) retainedPinNumber else pinNumbers[detail.checkinCode]
            val stickerText = remember(detail.textContent) {
                detail.textContent.firstGrapheme()
            }
            // The sticker art is sized to a scaled 25dp. Its side and top extent drive the pin
            // offset and bubble height.
            val stickerImage = rememberPlanetStickerArt(stickerText, pinNumber, scaledDimension(25.dp).value)
            val bubbleTopExtent = if (pinNumber == null) {
                scaledDimension(15.dp)
            } else {
                stickerImage?.topExtent?.dp ?: scaledDimension(10.dp)
            }
            val markerHalfSide = stickerImage?.side?.div(2)?.dp ?: scaledDimension(10.dp)
            val markerOffsetPx = with(density) { markerHalfSide.toPx() }.toDouble()
            // Coordinates are (latitude, longitude), but fromLngLat takes longitude first, hence
            // the swap.
            val point = Point.fromLngLat(coordinates.second, coordinates.first)
            // A fresh gate is made each time the selected-or-collapsing state flips, so its
            // laid-out flag starts over for each selection cycle.
            val avatarLayoutGate = remember(isSelectedCheckin || isCurrentlyCollapsing) { PlanetAvatarLayoutGate() }
            val bubblePresentation = remember { PlanetBubblePresentation() }
            val bubbleShouldBeVisible =
                isSelectedCheckin && !isCurrentlyCollapsing && !item.isRemoving && showPhotoInput
            val bubblePopVisibilityKey = remember(
                bubbleShouldBeVisible,
                pinNumber,
                avatarLayoutGate
            ) {
                PlanetBubbleUpdater(bubblePresentation, bubbleShouldBeVisible, pinNumber, avatarLayoutGate, 0)
            }
            SideEffect { bubblePopVisibilityKey() }
            // Read at this composition and passed back on pop finish, so the presentation can
            // match the callback to this revision.
            val bubblePopRevision = bubblePresentation.revision

            LaunchedEffect(isCurrentlyCollapsing, avatarLayoutGate.compactAvatarLaidOut) {
                // Pinned markers are skipped here. An avatar marker whose compact avatar is not
                // laid out yet ends its collapse at once.
                if (isCurrentlyCollapsing && pinNumber == null && !avatarLayoutGate.compactAvatarLaidOut) {
                    planetViewModel.finishCollapse(detail.checkinCode)
                }
            }
            val annotationPresentation = rememberPlanetAnnotationPresentation(
                identity = item.key,
                hidden = item.isRemoving,
                animate = showInputActions,
                transformOrigin = if (pinNumber != null) {
                    TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 1f)
                } else {
                    TransformOrigin.Center
                },
                blurRadius = if (pinNumber != null) 2.dp else 3.dp
            )
            val avatar = rememberPlanetAvatarImage(
                detail.avatarImageUrl,
                with(density) { 64.dp.roundToPx() }
            )
            val photoScale = rememberPlanetSpotlightScale(
                controller = planetViewModel.spotlight,
                id = detail.checkinCode,
                animationsEnabled = showInputActions
            )
            ReactiveViewAnnotation(
                options = ViewAnnotationOptions.Builder()
                    .geometry(point)
                    .variableAnchors(
                        listOf(
                            ViewAnnotationAnchorConfig.Builder()
                                .anchor(
                                    if (pinNumber != null) ViewAnnotationAnchor.BOTTOM
                                    else ViewAnnotationAnchor.CENTER
                                )
                                .apply {
                                    if (pinNumber != null) {
                                        // A pin is anchored at its bottom and shifted by half the
                                        // sticker side. With no sticker art that half side falls
                                        // back to scaledDimension(10.dp).
                                        offsetY(-markerOffsetPx)
                                    }
                                }
                                .build()
                        )
                    )
                    .allowOverlap(true)
                    .allowOverlapWithPuck(true)
                    .visible(!isAwaitingPlanetRelease)
                    .priority(if (isSelectedCheckin || isCurrentlyCollapsing) 1L else 0L)
                    .build(),
                presentation = annotationPresentation
            ) {
                // Selection is read again inside the content rather than taken from the outer
                // values, so the marker reflects the view model at the time its content composes.
                val currentSelectedCode = planetViewModel.selectedCheckin?.checkinCode
                val isSelected = detail.checkinCode == currentSelectedCode
                val isCollapsing = detail.checkinCode == planetViewModel.collapsingCheckinCode
                val selected = PlanetPostMarkerState(isSelected, isCollapsing)
                Box(contentAlignment = Alignment.TopStart) {
                    if (pinNumber != null) {
                        val displayText = checkinDisplayText(detail)
                        val hasVoice = detail.voice != null
                        PlanetMarkerLabel(
                            badge = null,
                            title = displayText,
                            animationsEnabled = showInputActions && !item.isRemoving,
                            emojiStampCount = pinNumber,
                            emojiStickerId = stickerText,
                            expanded = isSelected,
                            isCurrentPlanet = true,
                            voiceEnabled = hasVoice,
                            onClick = {
                                if (!item.isRemoving) {
                                    planetViewModel.onCheckinMarkerClick(detail, selected, mainViewModel, context)
                                }
                            }
                        )
                    } else {
                        val pack = postLayout.packs[detail.checkinCode]
                        if (pack != null) {
                            PlanetSeriesPackMarker(avatar, pack) {
                                if (!item.isRemoving) {
                                    // Packs cannot be opened from a marker that is leaving.
                                    pack.opening?.let(onOpenPack)
                                }
                            }
                        } else {
                            val textContent = detail.textContent?.takeUnless { it.isBlank() }
                            val isCheckinTypeOne = detail.checkinType == 1
                            val hasVoice = detail.voice != null
                            val markerState = PlanetPostMarkerState(
                                isSelected,
                                isCollapsing || (!bubbleShouldBeVisible && bubblePresentation.mounted)
                            )
                            PlanetCheckinAvatarMarker(
                                avatar,
                                textContent,
                                isCheckinTypeOne,
                                markerState,
                                hasVoice,
                                avatarLayoutGate,
                                showInputActions,
                                Modifier.graphicsLayer {
                                    val scale = photoScale()
                                    scaleX = scale
                                    scaleY = scale
                                },
                                {
                                    // As with pins, taps are ignored once the marker is removing.
                                    if (!item.isRemoving) {
                                        planetViewModel.onCheckinMarkerClick(detail, selected, mainViewModel, context)
                                    }
                                }
                            )
                        }
                    }
                }
            }

            if (bubblePresentation.mounted) {
                // Example: an avatar marker with no pin lifts the bubble by scaledDimension(15.dp)
                // + 12dp above the point.
                val bubbleOffsetPx = with(density) { (bubbleTopExtent + 12.dp).toPx() }.toDouble()
                key("planet-post-bubble-" + detail.checkinCode) {
                    ReactiveViewAnnotation(
                        options = ViewAnnotationOptions.Builder()
                            .geometry(point)
                            .variableAnchors(
                                listOf(
                                    ViewAnnotationAnchorConfig.Builder()
                                        .anchor(ViewAnnotationAnchor.BOTTOM)
                                        .offsetY(bubbleOffsetPx)
                                        .build()
                                )
                            )
                            .allowOverlap(true)
                            .allowOverlapWithPuck(true)
                            .visible(true)
                            .priority(2L)
                            .build()
                    ) {
                        val displayText = checkinDisplayText(detail)
                        val contentTime = planetContentTimeText(detail.contentTime)
                        val hasVoice = detail.voice != null
                        val resolution = H3Location.getResolution(detail.h3Cell)
                        // Null when the cell gives no resolution or no level uses that resolution.
                        // The bubble then gets a null precision index.
                        val selectedPrivacyLevel = PlanetPrivacyLevel.entries.firstOrNull { level ->
                            resolution != null && level.h3Resolution == resolution
                        }
                        PlanetCheckinBubble(
                            displayText,
                            contentTime,
                            hasVoice,
                            selectedPrivacyLevel?.precisionIndex,
                            bubbleShouldBeVisible,
                            onClick = { DispatchLambda(bubblePresentation, planetViewModel, detail, context, 19)() },
                            onSizeChanged = { _, _ -> },
                            onCollapseComplete = {
                                PlanetBubbleTapAction(bubblePresentation, bubblePopRevision, planetViewModel, detail, 0)()
                            }
                        )
                    }
                }
            }
        }
    }
}

// Drops the "checkins" spotlight candidates when the check-in annotations leave the map.
internal fun SignInViewAnnotationsOnDispose(viewModel: PlanetViewModel) =
    viewModel.spotlight.putCandidates("checkins", emptyList())
