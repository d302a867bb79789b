@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

@OptIn(com.mapbox.maps.MapboxExperimental::class)
@Composable
@MapboxMapComposable
fun SquareViewAnnotations(
    squareModes: Map<String, Int> = emptyMap(),
    avatarInteractionEnabled: Boolean = true,
    allowEmpty: Boolean = true,
    postLayout: PlanetPostLayout = PlanetPostLayout(),
    onSeriesPackClick: (PlanetPostLayout.Opening) -> Unit = {},
    viewModel: PlanetViewModel = viewModel()
) {
    val activityViewModel: MainViewModel = viewModel()
    val androidContext = LocalContext.current
    val context = androidContext
    val density = LocalDensity.current

    val squares by viewModel.currentDateSquares.collectAsState()
    val selectedSquarePostId = viewModel.selectedSquarePostId
    val collapsingSquarePostId = viewModel.collapsingSquarePostId
    val presentedCoordinates = presentedPlanetCoordinates(viewModel)

    // With allowEmpty false the list is empty, so every square leaves through the transition
    // instead of vanishing. A null visibleCodes shows every code.
    val visibleSquares = remember(squares, allowEmpty, postLayout.visibleCodes) {
        (if (allowEmpty) {
            squares.filter { postLayout.visibleCodes?.contains(it.contentCode) ?: true }
        } else {
            emptyList()
        }).let { list -> filterAndDistinctBy(
            list,
            { it.contentCode }
        ) { true } }
    }
    val transitionItems = rememberMapTransitionItems(
        source = visibleSquares,
        exitDurationMillis = FcMotion.mediumMovementDurationMillis,
        keyOf = { it.id.toString() }
    )
    val reserveSpotlightBubbleHeight = viewModel.planetDisplayMode.reportsSpotlightViews
    val spotlightCandidates = remember(
        visibleSquares,
        squareModes,
        reserveSpotlightBubbleHeight,
        postLayout.packs
    ) {
        visibleSquares.mapNotNull { square ->
            val overlayKey = square.contentCode
            // Blank codes, pinned squares and series packs are kept out of the spotlight.
            if (
                overlayKey.isBlank() ||
                overlayKey in squareModes ||
                overlayKey in postLayout.packs
            ) {
                return@mapNotNull null
            }
            val coordinates = squareLatLng(square)
            if (coordinates == null) {
                null
            } else {
                PlanetSpotlightController.Candidate(
                    id = overlayKey,
                    latitude = coordinates.first,
                    longitude = coordinates.second,
                    voiceUrl = null,
                    reportable = reserveSpotlightBubbleHeight
                )
            }
        }
    }
    // Replaces this screen's spotlight candidates under the "squares" key whenever the list
    // changes. Pinned squares, series packs, blank codes and squares without coordinates never
    // take part.
    LaunchedEffect(spotlightCandidates) {
        viewModel.spotlight.putCandidates("squares", spotlightCandidates)
    }
    // Keyed on Unit, so this runs once per composition lifetime and drops the "squares" candidates
    // when the annotations leave the map.
    DisposableEffect(Unit) {
        onDispose {
            SquareViewAnnotationsOnDispose(viewModel)
        }
    }

    // Clears the selection when the selected square is no longer in the list. It is keyed on ids
    // so that content changes alone do not re-run it.
    LaunchedEffect(squares.map { it.id }, selectedSquarePostId, collapsingSquarePostId) {
        if (selectedSquarePostId != null && squares.none { it.id == selectedSquarePostId }) {
            viewModel.clearSelectedSquarePost()
        }
    }

    transitionItems.forEach { transitionItem ->
        val square = transitionItem.element
        val isRemoving = transitionItem.isRemoving
        // Squares without coordinates are not drawn, but they still count for selection checks.
        val coordinates = squareLatLng(square) ?: return@forEach
        val imageUrl = square.sysUserDto.avatarImageUrl
        key(square.id) {
            var squareAnnounceDelayBase by remember { mutableStateOf<Int?>(null) }
            // Keeps the last pin number while the square is present, so a leaving square still shows it.
            SideEffect {
                if (!transitionItem.isRemoving) {
                    squareAnnounceDelayBase = squareModes[square.contentCode]
                }
            }
            // A leaving square may already be gone from squareModes, so it keeps its last pin
            // number. Otherwise it would switch from pinned to plain styling mid-exit.
            val effectiveAnnounceBase = if (isRemoving) {
                squareAnnounceDelayBase
            } else {
                squareModes[square.contentCode]
            }
            val contentEmoji = square.textContent
            // Only the first grapheme is shown. It is recomputed only when the text changes.
            val visibleEmoji = remember(contentEmoji) { contentEmoji.firstGrapheme() }
            val stickerArt = rememberPlanetStickerArt(
                text = visibleEmoji,
                index = effectiveAnnounceBase,
                size = scaledDimension(25.dp).value
            )
            // Pinned markers clear the sticker's top extent, falling back to 10dp. Plain avatars
            // use 15dp. With the 12dp added later, a plain avatar's bubble sits 27dp above the
            // point.
            val bubbleClearance = if (effectiveAnnounceBase != null) {
                stickerArt?.topExtent?.dp ?: scaledDimension(10.dp)
            } else {
                scaledDimension(15.dp)
            }
            // This is half the sticker side. A 25dp sticker gives 12.5dp, converted to px, which
            // lifts the bottom anchor to the sticker's centre.
            val avatarAnchorOffsetPx = with(density) {
                (stickerArt?.side?.div(2)?.dp ?: scaledDimension(10.dp)).toPx()
            }
            val isSquareExpanded =
                selectedSquarePostId != null && square.id == selectedSquarePostId
            val isSquareCollapsing =
                collapsingSquarePostId != null && square.id == collapsingSquarePostId
            val squareModalActive = isSquareExpanded || isSquareCollapsing
            val isCoordinatePresented = isCoordinatePresented(
                isSelected = squareModalActive,
                coordinate = coordinates,
                presentedCoordinates = presentedCoordinates
            )
            val squareModalHidesMarker = isSquareExpanded || isSquareCollapsing
            // A new gate is created whenever the modal starts or stops hiding the marker, so
            // layout tracking starts fresh.
            val squareSpeechGate = remember(squareModalHidesMarker) {
                PlanetAvatarLayoutGate()
            }
            val squareAvatarBubble = remember { PlanetBubblePresentation() }
            val showLoadingSquareBubble =
                isSquareExpanded && !isSquareCollapsing && !isRemoving && allowEmpty
            val toggleSquareLoadingBubble = remember(
                showLoadingSquareBubble,
                effectiveAnnounceBase,
                squareSpeechGate
            ) {
                PlanetBubbleUpdater(
                        squareAvatarBubble,
                        showLoadingSquareBubble,
                        effectiveAnnounceBase,
                        squareSpeechGate,
                        1
                    )
            }
            // Runs after every successful composition, pushing the loading state, pin number and
            // gate into the bubble presentation.
            SideEffect { toggleSquareLoadingBubble() }
            // The revision read in this composition is what the dismiss callback passes on.
            val bubbleRevision = squareAvatarBubble.revision
            // A collapsing plain square whose compact avatar has not been laid out finishes its
            // collapse here. Pinned squares never complete it from this effect. The effect re-runs
            // when the layout flag flips.
            LaunchedEffect(isSquareCollapsing, squareSpeechGate.compactAvatarLaidOut) {
                if (isSquareCollapsing && effectiveAnnounceBase == null && !squareSpeechGate.compactAvatarLaidOut) {
                    viewModel.completeSquarePostCollapse(square.id)
                }
            }
            val onBubbleOpen: () -> Unit = {
                DispatchLambda(squareAvatarBubble, viewModel, square, activityViewModel, 15)()
            }
            // Pinned markers grow from their bottom edge, plain avatars from their centre.
            val annotationPresentation = rememberPlanetAnnotationPresentation(
                transitionItem.key,
                transitionItem.isRemoving,
                avatarInteractionEnabled,
                if (effectiveAnnounceBase != null) TransformOrigin(0.5f, 1f) else TransformOrigin.Center,
                if (effectiveAnnounceBase != null) 2.dp else 3.dp
            )
            val avatarImage = rememberPlanetAvatarImage(
                imageUrl,
                with(density) { scaledDimension(64.dp).roundToPx() }
            )
            val spotlightScale = rememberPlanetSpotlightScale(
                viewModel.spotlight,
                square.contentCode,
                avatarInteractionEnabled
            )
            ReactiveViewAnnotation(
                ViewAnnotationOptions.Builder()
                    .geometry(Point.fromLngLat(coordinates.second, coordinates.first))
                    .allowOverlap(true)
                    .allowOverlapWithPuck(true)
                    .visible(!isCoordinatePresented)
                    .priority(if (isSquareExpanded || isSquareCollapsing) 1L else 0L)
                    .variableAnchors(
                        listOf(
                            ViewAnnotationAnchorConfig.Builder()
                                .anchor(
                                    if (effectiveAnnounceBase == null) {
                                        ViewAnnotationAnchor.CENTER
                                    } else {
                                        ViewAnnotationAnchor.BOTTOM
                                    }
                                )
                                .apply {
                                    if (effectiveAnnounceBase != null) {
                                        offsetY(-avatarAnchorOffsetPx.toDouble())
                                    }
                                }
                                .build()
                        )
                    )
                    .build(),
                presentation = annotationPresentation
            ) {
                // These read the view model's current ids when the annotation content composes,
                // rather than the values captured above.
                val isMarkerSelected = square.id == viewModel.selectedSquarePostId
                val isMarkerCollapsing = square.id == viewModel.collapsingSquarePostId
                val markerState = PlanetPostMarkerState(
                    isSelected = isMarkerSelected,
                    isCollapsing = isMarkerCollapsing
                )
                // The label falls back from the post text to a string using the nickname, then to
                // a generic string.
                val markerLabel = square.textContent.takeUnless { it.isBlank() }
                    ?: if (square.sysUserDto.nickname.isNotBlank()) {
                        stringResource(2131952045, square.sysUserDto.nickname)
                    } else {
                        stringResource(2131952044)
                    }
                if (effectiveAnnounceBase != null) {
                    PlanetMarkerLabel(
                        badge = null,
                        title = markerLabel,
                        animationsEnabled = avatarInteractionEnabled && !transitionItem.isRemoving,
                        emojiStampCount = effectiveAnnounceBase,
                        emojiStickerId = visibleEmoji,
                        expanded = isMarkerSelected,
                        isCurrentPlanet = true,
                        onClick = {
                            viewModel.onSquareMarkerClick(
                                square,
                                markerState,
                                transitionItem,
                                context,
                                activityViewModel
                            )
                        }
                    )
                } else {
                    val seriesPack = postLayout.packs[square.contentCode]
                    if (seriesPack != null) {
                        PlanetSeriesPackMarker(avatarImage, seriesPack) {
                            viewModel.openSeriesPack(
                                square,
                                seriesPack,
                                transitionItem,
                                context,
                                onSeriesPackClick
                            )
                        }
                    } else {
                        // The avatar is treated as leaving while a bubble is still mounted but no
                        // longer in its loading state.
                        val avatarMarkerState = PlanetPostMarkerState(
                            isSelected = isMarkerSelected,
                            isCollapsing = isMarkerCollapsing ||
                                (!showLoadingSquareBubble && squareAvatarBubble.mounted)
                        )
                        SquareMapPostAvatarMarker(
                            imageUrl,
                            avatarImage,
                            avatarMarkerState,
                            squareSpeechGate,
                            avatarInteractionEnabled,
                            Modifier.graphicsLayer {
                                // Reading the scale inside the layer block lets spotlight changes
                                // update only the layer, without recomposing the marker.
                                val scale = spotlightScale()
                                scaleX = scale
                                scaleY = scale
                            }
                        ) {
                            viewModel.onSquareMarkerClick(
                                square,
                                markerState,
                                transitionItem,
                                context,
                                activityViewModel
                            )
                        }
                    }
                }
            }
            // The bubble is a separate annotation that exists only while mounted. It is keyed per
            // square so that each bubble keeps its own state.
            if (squareAvatarBubble.mounted) {
                val bubbleGapPx = with(density) {
                    (bubbleClearance + 12f.dp).toPx().toDouble()
                }
                key("square-post-bubble-${square.id}") {
                    ReactiveViewAnnotation(
                        ViewAnnotationOptions.Builder()
                            .geometry(Point.fromLngLat(coordinates.second, coordinates.first))
                            .allowOverlap(true)
                            .allowOverlapWithPuck(true)
                            .visible(true)
                            .priority(2L)
                            .variableAnchors(
                                listOf(
                                    ViewAnnotationAnchorConfig.Builder()
                                        .anchor(ViewAnnotationAnchor.BOTTOM)
                                        .offsetY(bubbleGapPx)
                                        .build()
                                )
                            )
                            .build()
                    ) {
                        SquareMapPostBubble(
                            square,
                            showLoadingSquareBubble,
                            onBubbleOpen
                        ) {
                            PlanetBubbleTapAction(squareAvatarBubble, bubbleRevision, viewModel, square, 1)()
                        }
                    }
                }
            }
        }
    }
}

// Drops the "squares" spotlight candidates when the square annotations leave the map.
internal fun SquareViewAnnotationsOnDispose(viewModel: PlanetViewModel) =
    viewModel.spotlight.putCandidates("squares", emptyList())
