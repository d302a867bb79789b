/*
 * Renders the planet map's game pins and moves a chosen game into its detail screen. A tap on a
 * pin in PlanetGameAnnotation selects the game on the planet view model and may set a map detail
 * target on the main view model. PlanetGameDetailContent watches the planet view model's detail
 * game id and, when one appears, navigates to the experience detail destination.
 * ExperienceNavigationDetail then shows an error with retry, a spinner or the full detail screen,
 * based on the shared detail state and on whether the game already sits in the shop or purchased
 * lists.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.PlanetGameMarker
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.resumeSession
import com.dalbenex.eltatec.ui.component.main.startExperience
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.performHaptic

@Composable
internal fun ExperienceNavigationDetail(
    viewModel: PlanetViewModel,
    main: MainViewModel,
    gameId: String
) {
    val detail = viewModel.experienceMapDetail
    // A row in either list is enough to show the detail screen, so the error and spinner branches
    // only apply to games known solely through the detail fetch.
    val hasKnownGameRow = viewModel.experienceShopGames.any { it.gameId == gameId } ||
        viewModel.experiencePurchasedGames.any { it.gameId == gameId }
    when {
        // The error shows only when the failed detail state belongs to this game id; a failure
        // recorded for another game falls through to the spinner branch instead.
        detail.gameId == gameId && detail.failed && !hasKnownGameRow -> {
            Box(Modifier.fillMaxSize().padding(FcSpacing.loose), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.experience_details_load_error))
                    Button(onClick = { viewModel.retryExperienceAfterDetailFailure(gameId) }) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }
        }
        // The spinner stays while the detail state still holds a different game or is loading;
        // once it matches and stops loading without failure, the else branch shows the screen.
        !hasKnownGameRow && (detail.gameId != gameId || detail.loading) -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        else -> {
            ExperienceDetailScreen(
                viewModel = viewModel,
                visible = true,
                onClose = main::navigateBack,
                onStartGame = viewModel::startExperience,
                onResumeSession = viewModel::resumeSession,
                explicitGameId = gameId,
            )
        }
    }
}


@Composable
fun PlanetGameAnnotation(
    item: MapTransitionItem<PlanetGameMarker>,
    viewModel: PlanetViewModel,
    highlighted: Boolean,
    annotationPriority: Long,
    model: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    val game = item.element
    // A pin whose H3 cell yields no geographic point is not drawn at all.
    val point = H3Location.toGeoPoint(game.h3DisplayCell) ?: return
    // Keying by game id keeps remembered presentation state with its game when the marker list
    // reorders or shrinks.
    key(game.gameId) {
        // The same string is the presentation identity and is compared with expandedMapMarkerId,
        // so both uses must stay identical.
        val markerKey = "game:${game.gameId}"
        val presentation = rememberPlanetAnnotationPresentation(
            identity = markerKey,
            hidden = item.isRemoving,
            animate = highlighted,
            transformOrigin = TransformOrigin(0.5f, 1f)
        )
        val options = ViewAnnotationOptions.Builder().apply {
            geometry(Point.fromLngLat(point.longitude, point.latitude))
            // Only one anchor is offered, so the annotation always sits above its point.
            variableAnchors(
                listOf(
                    ViewAnnotationAnchorConfig.Builder()
                        .anchor(ViewAnnotationAnchor.BOTTOM)
                        .build()
                )
            )
            // Overlap is allowed, so the priority passed in, not collision hiding, decides how
            // pins stack.
            allowOverlap(true)
            allowOverlapWithPuck(true)
            priority(annotationPriority)
        }.build()
        ReactiveViewAnnotation(
            options = options,
            presentation = presentation
        ) {
        // NaN, infinite or negative prices are treated as unknown and show the unknown-price text.
        val price = game.price?.takeIf { it.isFinite() && it >= 0.0 }
        val purchased = game.purchased
        val priceLine = when {
            purchased -> stringResource(R.string.map_game_pin_action_price, "")
            price == null -> stringResource(R.string.map_game_pin_price_unknown)
            else -> stringResource(
                R.string.map_game_pin_action_price,
                stringResource(R.string.map_game_pin_price, price.formatAmount())
            )
        }
        PlanetMarkerLabel(
            title = game.title,
            emoji = game.icon,
            colorName = game.labelColor,
            caption = game.summary,
            expanded = viewModel.expandedMapMarkerId == markerKey,
            symbolAnimation = game.iconAnimation?.playable(game.iconEffect),
            animationsEnabled = highlighted && !item.isRemoving && presentation.visibleState.value,
            canAnimateSymbols = presentation.entranceSettled,
            onClick = {
                if (!item.isRemoving) {
                    val clock = SystemClock.elapsedRealtime()
                    // Taps within 350 ms of the last accepted tap on any annotation are dropped,
                    // since the timestamp lives on the view model; with the last at 10,000 ms, a
                    // tap at 10,200 is ignored and one at 10,400 is accepted.
                    if (clock - viewModel.lastMapAnnotationTapElapsed < 350L) return@PlanetMarkerLabel
                    viewModel.lastMapAnnotationTapElapsed = clock
                    viewModel.selectPlanetGameMarker(game)
                    // Haptic feedback and the detail target are applied only when
                    // toggleExpandedMapMarker returns false.
                    if (!viewModel.toggleExpandedMapMarker(markerKey)) {
                        EltaTecMapFeedback.onMapMarkerTap(context)
                        model.setExperienceMapDetailTarget(game.h3DisplayCell, game.title, game.gameId)
                    }
                }
            },
            badge = if (purchased) stringResource(R.string.map_game_pin_owned_badge) else priceLine
        )
        }
    }
}

@Composable
fun PlanetGameDetailContent(
    viewModel: PlanetViewModel,
    main: MainViewModel
) {
    // The effect restarts only when the detail game id changes; a null id does nothing, and
    // setting the same id again does not relaunch it.
    LaunchedEffect(viewModel.experienceMapDetail.gameId) {
        viewModel.experienceMapDetail.gameId?.let { gameId ->
            main.navigateTo(NavigationDestination.ExperienceDetail(gameId, false))
            main.dismissOverlays()
            main.setPlanetOpen(false)
        }
    }
}

/** The feel of a tap on a map marker. */
internal object EltaTecMapFeedback {
    /**
     * A selection-style haptic is played through the shared haptic helper.
     */
    fun onMapMarkerTap(context: Context) = performHaptic(context, FcHapticFeedback.Selection)
}
