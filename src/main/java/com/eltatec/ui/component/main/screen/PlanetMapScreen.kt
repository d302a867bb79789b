/*
 * Builds the Compose pieces drawn over and beside the planet map: pill-shaped action buttons for a
 * selected check-in or square, Mapbox view annotations for event items, experience emoji and other
 * users' avatars, GeoJSON circle layers, a hand-drawn pin bubble, and the screen geometry that
 * keeps the user's avatar puck inside the visible map. Most composables read PlanetViewModel and
 * MainViewModel state on each composition and pass taps back to those view models, while keeping
 * short-lived UI state themselves, such as open menus, pending +1 effects and exit transitions.
 * Event-scoped visibility repeats one rule in several places: when an event code is set, things
 * farther from the last known position than an event radius are not drawn. The plain helpers near
 * the end turn a MapView, its camera state and a location into either an on-screen puck position
 * or an edge position with a pointing angle.
 */
@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.common.PlusOneRiseEffect
import com.dalbenex.eltatec.ui.component.common.entranceRimAccent
import com.dalbenex.eltatec.ui.component.common.LocalCascadeRevealed
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.CascadeEntrance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.screen.EventItemAnnotationContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.utils.distanceMeters
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.compose.style.ColorValue
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.layers.generated.FillLayer
import com.mapbox.maps.extension.compose.style.layers.generated.FillLayerState
import com.mapbox.maps.extension.compose.style.layers.generated.LineLayer
import com.mapbox.maps.extension.compose.style.layers.generated.LineLayerState
import com.mapbox.maps.extension.compose.style.sources.GeoJSONData
import com.mapbox.maps.extension.compose.style.sources.generated.rememberGeoJsonSourceState
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.screen.characters.resolveModelUrl
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.clipPath
import com.dalbenex.eltatec.ui.component.theme.fcOrnge
import com.dalbenex.eltatec.utils.H3Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.SegmentedRingAvatar
import androidx.compose.runtime.MutableState
import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.ViewModelStoreOwner
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.FcAvatarImageButton
import androidx.compose.ui.res.stringArrayResource
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.utils.ContentBusinessTime
import com.dalbenex.eltatec.utils.navigationBarHeightDp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableFloatState
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.utils.LocationSnapshot
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

private val MapDividerLeftMargin = 15.dp + FcSpacing.gridSeam

/**
 * Pill button used by every action row here. When accented it adds the entrance rim accent, tied
 * to LocalCascadeRevealed, and a layer-1 shadow drawn behind the pill shape. The Surface's own
 * shadowElevation stays 0, so only that drawn shadow shows. enabled feeds both the clickable and
 * the text alpha: a disabled pill is dimmed to 40% and ignores taps. showRipple = false removes
 * the press indication but keeps the click.
 */
@Composable
fun CheckinActionPill(
    text: String,
    enabled: Boolean = true,
    textStyle: FcTextStyle = FcTextStyle.BOLD,
    accented: Boolean = true,
    showRipple: Boolean = true,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val accentModifier = if (accented) {
        Modifier.entranceRimAccent(pillShape, 2.dp, LocalCascadeRevealed.current)
    } else {
        Modifier
    }
    Surface(
        modifier = Modifier
            .then(accentModifier)
            .then(if (accented) Modifier.shadowBehind(FcShadows.layer1Strong, pillShape) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = if (showRipple) ripple() else null,
                enabled = enabled,
                onClick = onClick
            ),
        shape = pillShape,
        color = FcColors.surface,
        shadowElevation = 0.dp,
        border = BorderStroke(2.dp, FcRimLight.rimLightColor(0.5f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = FcSpacing.gridSeam * 2, vertical = FcSpacing.gridSeam),
            color = FcColors.onSurface.copy(alpha = if (enabled) 1f else 0.4f),
            maxLines = 1,
            style = textStyle.textStyle()
        )
    }
}

/**
 * +1 button for another user's check-in. onPlusOne runs on every tap, but the count change, the
 * rising effect and viewModel.plusOneCheckin happen only while plusRemaining is above zero. Counts
 * start from the detail and are then kept locally. selfWindowPlus and the effect list reset when
 * checkinCode changes, and plusRemaining also resets when the detail's plusRemaining changes.
 * Example: selfWindowPlus 1 and plusRemaining 2 give effects 2 and 3 on two taps and leave 0
 * remaining; a third tap only calls onPlusOne.
 */
@Composable
internal fun CheckinPlusOnePill(
    detail: CheckinDetail,
    viewModel: PlanetViewModel,
    onPlusOne: () -> Unit
) {
    val context = LocalContext.current
    val selfWindowPlus = remember(detail.checkinCode) { mutableIntStateOf(detail.selfWindowPlus) }
    val plusRemaining = remember(detail.checkinCode, detail.plusRemaining) { mutableIntStateOf(detail.plusRemaining) }
    // Values of the "+1" effects that are still rising above the pill
    val risingPlusOnes = remember(detail.checkinCode) { mutableStateListOf<Int>() }
    Box(contentAlignment = Alignment.Center) {
        CheckinActionPill(
            text = "+1",
            textStyle = FcTextStyle.LARGE,
            accented = false,
            showRipple = false,
            onClick = {
                onPlusOne()
                if (plusRemaining.intValue > 0) {
                    selfWindowPlus.intValue += 1
                    plusRemaining.intValue -= 1
                    // The new selfWindowPlus value is both the effect's label and its key, so
                    // effects in flight stay distinct while the count only rises.
                    risingPlusOnes.add(selfWindowPlus.intValue)
                    viewModel.plusOneCheckin(context, detail)
                }
            }
        )
        for (value in risingPlusOnes) {
            key(value) {
                // Each finish callback removes its own value from the list, which drops that
                // effect from composition. Remembering it keyed on the list and the value keeps
                // one lambda per effect across recompositions.
                val onFinished = remember(risingPlusOnes, value) { { risingPlusOnes.remove(value); Unit } }
                PlusOneRiseEffect(value, value == 4, onFinished)
            }
        }
    }
}

/**
 * Column of actions for the selected check-in, aligned to the bottom end of the page. The owner
 * gets delete, then exit when canDelete is 1, then "more" when the view model allows it, then the
 * interaction menu. Anyone else gets +1, the interaction menu, match, and exit when canDelete is
 * 1. Pills that change the check-in stay disabled while the view model has a pendingPlanetAction.
 * contentKey = checkinCode restarts the entrance cascade when another check-in is selected.
 */
@Composable
fun CheckinSelectedActions(
    checkin: CheckinDetail,
    viewModel: PlanetViewModel,
    mainViewModel: MainViewModel
) {
    val context = LocalContext.current
    val currentUserCode = mainViewModel.userState.collectAsState().value.userCode
    // Requiring a non-empty code stops a check-in without a userCode from matching a current user
    // whose code is also empty.
    val isMine = checkin.userCode.isNotEmpty() && checkin.userCode == currentUserCode
    val pendingAction = viewModel.pendingPlanetAction
    val modifier = Modifier.fillMaxWidth().padding(FcSpacing.pageMargin)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomEnd
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.End
        ) {
            if (isMine) {
                // actionIndex counts only the pills actually shown, so the cascade has no gaps.
                // Example: canDelete 1 and "more" allowed give indices 0, 1 and 2, and the
                // interaction menu starts at 3; canDelete 0 without "more" gives 0, and the menu
                // starts at 1.
                var actionIndex = 0
                CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                    val label = stringResource(R.string.checkin_delete)
                    CheckinActionPill(
                        text = label,
                        enabled = pendingAction == null,
                        onClick = { viewModel.deleteCheckin(checkin) }
                    )
                }
                actionIndex++
                if (checkin.canDelete == 1) {
                    CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_exit)
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = { viewModel.exitCheckin(checkin) }
                        )
                    }
                    actionIndex++
                }
                if (viewModel.canShowMoreActions(checkin, currentUserCode)) {
                    CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_more)
                        // The selection request is made before the navigation call, so the view
                        // model already holds it when MainScreen.Square is requested.
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = {
                                viewModel.requestShowInitialCheckinSelection()
                                mainViewModel.navigateTo(MainScreen.Square)
                            }
                        )
                    }
                    actionIndex++
                }
                // The interaction menu continues the entrance cascade after the pills above.
                PlanetContentInteractions(checkin.checkinCode, mainViewModel, viewModel, actionIndex)
            } else {
                CascadeEntrance(visible = true, index = 0, contentKey = checkin.checkinCode, distance = 0.dp) {
                    // Each +1 tap first runs a CloseSoundAction built with 0; the +1 itself is
                    // counted inside CheckinPlusOnePill.
                    CheckinPlusOnePill(checkin, viewModel) { CloseSoundAction(context, viewModel, 0).invoke() }
                }
                // Visitor indices are fixed: +1 at 0, interaction menu at 1, match at 2, exit at
                // 3. Only exit is optional, and it comes last, so no gap can appear.
                PlanetContentInteractions(checkin.checkinCode, mainViewModel, viewModel, 1)
                CascadeEntrance(visible = true, index = 2, contentKey = checkin.checkinCode, distance = 0.dp) {
                    val label = stringResource(R.string.checkin_match)
                    CheckinActionPill(
                        text = label,
                        textStyle = FcTextStyle.SMALL,
                        onClick = { mainViewModel.onCreateMatchCandidate(context) }
                    )
                }
                if (checkin.canDelete == 1) {
                    CascadeEntrance(visible = true, index = 3, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_exit)
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = { viewModel.exitCheckin(checkin) }
                        )
                    }
                }
            }
        }
    }
}

val MapPreviewSize = 220.dp
val MapPreviewWidth = MapPreviewSize
/**
 * 220dp wide at a 141:100 ratio gives 220 × 100 / 141 ≈ 156.03dp tall.
 */
val MapPreviewHeight = MapPreviewWidth * 100f / 141f

/**
 * Places one Mapbox view annotation per event item in the view model. Items with visibleTime 0
 * always show a text marker. Other items show only while inside the event's item-visible radius,
 * as a 30dp disabled circular button that hosts EventItemAnnotationContent with a remembered int
 * state seeded from visibleTime. The remembered states sit at call positions inside the loop, so
 * they follow list order rather than item identity.
 */
@OptIn(MapboxExperimental::class)
@Composable
fun EventItemsViewAnnotations(
    model: PlanetViewModel = viewModel()
) {

    // Scope bound to this composition and handed to each item's annotation content; coroutines
    // launched in it are cancelled when this leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    model.eventItems.forEach{it ->
        if(it.visibleTime == 0) {
            val viewAnnotationOptions = ViewAnnotationOptions.Builder()


            viewAnnotationOptions.geometry(
                Point.fromLngLat(
                    it.longitude.toDouble(),
                    it.latitude.toDouble()
                )
            )

            // Specify whether the ViewAnnotation will allow overlap
            viewAnnotationOptions.allowOverlap(true)

            // Specify whether the ViewAnnotation will overlap the center location displaying puck on the map
            viewAnnotationOptions.allowOverlapWithPuck(true)

            viewAnnotationOptions.visible(true)
            // Only the text marker gets a bottom anchor, so its lower edge sits on the item's
            // point. The timed button below sets no variableAnchors.
            viewAnnotationOptions.variableAnchors(
                listOf(
                    // the view annotation bottom center will be aligned with the Point
                    ViewAnnotationAnchorConfig.Builder()
                        .anchor(ViewAnnotationAnchor.BOTTOM)
                        .build()
                )
            )
            val markerOptions = viewAnnotationOptions.build()

            ReactiveViewAnnotation(markerOptions) {
                MapMarkCustomPoint(text = it.item)
            }

        }

        else{
            // This flag is recomputed from the current distance on every composition.
            var showComposable = remember { mutableStateOf(true) }


            // Hide items outside the event's visible radius
            if (model.eventUserStats.eventCode != "" &&
                (model.eventUserStats.itemVisibleRadius.toDouble() < distanceMeters(model.lastLatitude, model.lastLongitude, it.latitude.toDouble(), it.longitude.toDouble())))
            {
                // Hidden only when an event is active and the item lies strictly farther than
                // itemVisibleRadius metres from the last known position. Example: radius 100 with
                // distance 120 hides it, while distance 100 keeps it. Without an event code every
                // timed item shows.
                showComposable.value = false
            } else {
                showComposable.value = true
            }

            if (showComposable.value){
                // Seeded only the first time this position is composed, so a later change to the
                // item's visibleTime does not reset it.
                var currentTime = remember { mutableIntStateOf(it.visibleTime) }
                val viewAnnotationOptions = ViewAnnotationOptions.Builder()
                viewAnnotationOptions.geometry(
                    Point.fromLngLat(
                        it.longitude.toDouble(),
                        it.latitude.toDouble()
                    )
                )

                // Specify whether the ViewAnnotation will allow overlap
                viewAnnotationOptions.allowOverlap(true)

                // Specify whether the ViewAnnotation will overlap the center location displaying puck on the map
                viewAnnotationOptions.allowOverlapWithPuck(true)

                viewAnnotationOptions.visible(true)


                val markerOptions = viewAnnotationOptions.build()
                ReactiveViewAnnotation(markerOptions) {
                    // Disabled, with identical enabled and disabled colours at 85% surface alpha
                    // and no elevation, so it draws as a plain translucent disc behind the content
                    // and ignores taps.
                    Button(
                        onClick = {
                        },
                        enabled = false,
                        modifier = Modifier
                            .size(30.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = FcColors.surface.copy(alpha = 0.85f),
                            disabledContainerColor = FcColors.surface.copy(alpha = 0.85f),
                            contentColor = FcColors.surface.copy(alpha = 0.85f),
                            disabledContentColor = FcColors.surface.copy(alpha = 0.85f)),
                        contentPadding = PaddingValues(
                            horizontal = 0.dp,
                            vertical = 0.dp
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 0.dp,
                            pressedElevation = 0.dp,
                            disabledElevation = 0.dp,
                            hoveredElevation = 0.dp,
                            focusedElevation = 0.dp,
                        )

                    ) {
                        // EventItemAnnotationContent returns a composable lambda, which is called
                        // at once with the button's RowScope as receiver.
                        EventItemAnnotationContent(model, it, coroutineScope, currentTime)(this)
                    }
                }
            }
        }
    }
}


/**
 * Draws the circle of the first upcoming event with circle index 0, the default fill colour and
 * opacity, and the event's outline colour at 0.8 opacity; an empty outline colour draws no
 * outline. Reading element 0 requires upcomingEvents to be non-empty. Nothing is drawn unless the
 * centre latitude, centre longitude and radius are all non-empty strings. They are then parsed to
 * Double.
 */
@Composable
fun EventScopeView(
    model: PlanetViewModel = viewModel()
) {

    val eventDetails = model.upcomingEvents.get(0)
    if (eventDetails.eventCenterLatitude != "" && eventDetails.eventCenterLongitude != "" && eventDetails.radius != "") {
        FcCircleLayer(index=0,
            radius= eventDetails.radius.toDouble(),
            center = Point.fromLngLat(
                eventDetails.eventCenterLongitude.toDouble(),
                eventDetails.eventCenterLatitude.toDouble()
            ),
            outlineOpacity = 0.8,
            outlineColor = eventDetails.outlineColor)
    }

}

val MapCardWidth: Dp = 220.dp
val MapCardContentWidth: Dp = MapCardWidth

// Keeps a 141:100 width-to-height ratio
val MapCardContentHeight: Dp = MapCardContentWidth * 100f / 141f

/**
 * One emoji pin. key is unique per object and per kind of emoji, point is the map position, and
 * scale is the frame's scale applied when drawing.
 */
internal data class CaEmojiItem(
    val key: String,
    val point: Point,
    val emoji: String,
    val scale: Float,
)

/**
 * Turns experience frames into emoji pins. A frame whose shape yields no centre point is skipped
 * entirely. A circle shape with a non-blank emoji adds a shape pin. The object's own emoji adds a
 * second pin only when neither model resolver returns a URL and the object's id is not in
 * readyRiveIds. Example: a circle shape with an emoji on an object whose model URL resolves yields
 * only the shape pin. The two keys share obj.id but use different prefixes, so one object's pins
 * never collide.
 */
@Composable
internal fun ExperienceEmojiAnnotations(
    frames: List<ExperienceMapPresentation.Frame>,
    readyRiveIds: Set<String>,
    viewModel: PlanetViewModel = viewModel(),
) {
    /**
     * Snapshot of the failed model URLs, passed to both resolvers below.
     */
    val failedModelUrls = viewModel.experienceFailedModelUrls.toSet()
    val items = buildList {
        frames.forEach { frame ->
            val obj = frame.obj
            val point = ExperienceMapSupport.toCenterPoint(obj.shape)
                ?: return@forEach
            // Shape-level emoji (type === 'circle')
            obj.shape?.takeIf { it.type.trim().lowercase() == "circle" }?.emoji?.trim()?.takeIf { it.isNotEmpty() }?.let { shapeEmoji ->
                add(CaEmojiItem("ca-obj-shape-emoji-${obj.id}", point, shapeEmoji, frame.scale.toFloat()))
            }
            val hasRenderable = resolveModelUrl(obj, failedModelUrls) != null || ExperienceMapSupport.getModel3dUrl(obj, failedModelUrls) != null
            val emoji = if (hasRenderable) null else obj.assets?.emoji?.trim()?.takeIf { it.isNotEmpty() }
            // Ends this frame when a model resolved, the emoji is missing or blank, or the id is
            // already in readyRiveIds.
            if (emoji == null || obj.id in readyRiveIds) return@forEach
            add(CaEmojiItem("ca-obj-emoji-${obj.id}", point, emoji, frame.scale.toFloat()))
        }
    }

    /**
     * Keying each annotation by item.key keeps its composition tied to its object when the list
     * reorders or shrinks.
     */
    items.forEach { item ->
        key(item.key) {
            ReactiveViewAnnotation(
                viewAnnotationOptions {
                    geometry(item.point)
                    variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.BOTTOM).build()))
                    allowOverlap(true)
                    allowOverlapWithPuck(true)
                    visible(true)
                },
            ) {
                // Scaling in the graphics layer changes only drawing, not the measured size the
                // annotation is laid out with.
                Box(
                    modifier = Modifier.graphicsLayer {
                        scaleX = item.scale
                        scaleY = item.scale
                    },
                ) {
                    ExperienceEmojiPin(item.emoji)
                }
            }
        }
    }
}

/**
 * 60×80dp pin bubble with the emoji lifted by 12 × 0.8 = 9.6dp.
 */
@Composable
internal fun ExperienceEmojiPin(emoji: String) {
    MapPinBubble(Modifier.size(60.dp, 80.dp)) {
        Text(
            text = emoji,
            style = FcTextStyle.LARGE.textStyle(),
            modifier = Modifier.offset(y = (-12f * 0.8f).dp),
        )
    }
}

/**
 * Draws a ring of points around center at the given radius as a GeoJSON polygon source, with an
 * optional fill layer and an optional outline layer. Source and layer ids are built from index, so
 * circles shown together need different indexes: the kill-radius circle uses -1, the event scope
 * 0, and map circles their own id. Colours are six-digit hex RGB strings. An empty string skips
 * that layer, and non-hex text makes toLong(16) throw.
 */
@Composable
fun FcCircleLayer(
    index: Int,
    radius: Double,
    center: Point,
    color: String = "FF0000",
    fillOpacity: Double = 0.5,
    outlineColor: String = "",
    outlineOpacity: Double = 0.8,
) {
    // The ring is recomputed only when index, radius or center change, and the feature id is the
    // index as text.
    val feature = remember(index, radius, center) {
        val points = ExperienceMapSupport.circleRing(center.latitude(), center.longitude(), radius)
        Feature.fromGeometry(Polygon.fromLngLats(listOf(points)), null, index.toString())
    }

    val circleSourceId = "circle-source$index"

    val source = rememberGeoJsonSourceState(key = circleSourceId, sourceId = circleSourceId) {}

    // The remembered feature is reassigned to the source on every composition.
    source.data = GeoJSONData(feature)

    if (color.isNotEmpty()) {
        val circleLayerId = "circle-layer$index"

        // The state is remembered once and its properties are rewritten each composition, so new
        // colours or opacities apply without a new layer.
        val fillLayerState = remember {FillLayerState()}
        // Prefixing FF gives an opaque ARGB value before parsing, so transparency comes only from
        // fillOpacity. Example: the default "FF0000" is parsed from "FFFF0000".
        fillLayerState.fillColor = ColorValue(Color("FF$color".toLong(16)))
        fillLayerState.fillOpacity = DoubleValue(fillOpacity)

        FillLayer(source, circleLayerId, fillLayerState)
    }
    if (outlineColor.isNotEmpty()) {
        val circleOutlineLayerId = "circle-outline-layer$index"
        val fillOutlineLayerState = remember {LineLayerState()}
        fillOutlineLayerState.lineColor = ColorValue(Color("FF$outlineColor".toLong(16)))
        fillOutlineLayerState.lineOpacity = DoubleValue(outlineOpacity)
        // The outline is a fixed 1.5-wide line drawn over the same ring from the shared source.
        fillOutlineLayerState.lineWidth = DoubleValue(1.5)

        LineLayer(source, circleOutlineLayerId, fillOutlineLayerState)
    }

}

/**
 * Latitude-longitude pair for a check-in, from H3Location.resolveGeoPoint called with its display
 * cell and its cell; null when that returns null. The pair puts latitude first, the reverse of
 * Point.fromLngLat.
 */
internal fun checkinLatLng(checkin: CheckinDetail): Pair<Double, Double>? =
    H3Location.resolveGeoPoint(checkin.h3DisplayCell, checkin.h3Cell)?.let { it.latitude to it.longitude }

/**
 * The same lookup for a square, from the square's display cell and cell.
 */
internal fun squareLatLng(square: Square): Pair<Double, Double>? =
    H3Location.resolveGeoPoint(square.h3DisplayCell, square.h3Cell)?.let { it.latitude to it.longitude }

/**
 * Draws every map circle in the view model. During an event, a circle is hidden when its centre
 * lies strictly farther than itemVisibleRadius metres from the last known position, the same rule
 * as timed event items. Without an event every circle shows. Each circle's id serves as its layer
 * index.
 */
@Composable
fun MapCircleView(planetViewModel: PlanetViewModel = viewModel()) {
    planetViewModel.mapCircles.forEach { circles ->
        var visiblecircle = remember { mutableStateOf(true) }
       if (planetViewModel.eventUserStats.eventCode != ""){
            if (planetViewModel.eventUserStats.itemVisibleRadius.toDouble() < distanceMeters(
                    planetViewModel.lastLatitude, planetViewModel.lastLongitude,
                    circles.latitude.toDouble() , circles.longitude.toDouble()) ){
                visiblecircle.value = false
            } else {
                visiblecircle.value = true
            }
        } else {
            visiblecircle.value = true
        }

        if(visiblecircle.value) {
            // Radius and both opacities arrive as strings and are parsed to Double here; the
            // colours are passed on as hex text.
            FcCircleLayer(
                index = circles.id,
                radius = circles.radius.toDouble(),
                center = Point.fromLngLat(
                    circles.longitude.toDouble(),
                    circles.latitude.toDouble()
                ),
                color = circles.fillColor,
                fillOpacity = circles.fillOpacity.toDouble(),
                outlineColor = circles.outlineColor,
                outlineOpacity = circles.outlineOpacity.toDouble(),

                )
        }


    }
}



/**
 * 45×55dp pin with one line of orange text. The 13.2dp bottom padding lifts the text's centre by
 * half of that, 6.6dp.
 */
@Composable
fun MapMarkCustomPoint(modifier: Modifier = Modifier, text:String) {
    val fontSize =  13.2f
    MapPinBubble(
        modifier = modifier
            .height(55.dp)
            .width(45.dp),
        padding = fontSize.dp
    ) {
        Text(
            text = text,
            color = fcOrnge,
            maxLines = 1,
            style =  MaterialTheme.typography.bodyLarge,
        )
    }
}



/**
 * Draws a pin-shaped badge on a canvas behind its content. The graphics layer turns off clipping
 * and composites offscreen, so the drawing is rendered into its own buffer before it is blended
 * into the map. Content is centred in the box less the bottom padding, so a padding p moves it up
 * by p / 2.
 */
@Composable
@JvmName("MapPinBubble")
fun MapPinBubble(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.graphicsLayer {
            clip = false
            compositingStrategy = CompositingStrategy.Offscreen
        },
        contentAlignment = Alignment.Center
    ) {
        // Pin shape: an open arc closed by curves, plus a filled inner circle
        Canvas(modifier = Modifier.fillMaxSize()) {
            val borderColor = fcOrnge
            val width = size.width
            val height = size.height
            // A margin of one fortieth of the smaller side; for a 180×220 px canvas it is 4.5 px.
            val border = if (width > height) height / 40f else width / 40f
            val startAngle = 135f
            // With a 135° start this is 360 − 270 = 90°. The arc runs clockwise from 135° to 225°,
            // along the left side of the inset rectangle.
            val sweepAngle = 360f - 2 * startAngle


            val bodyPath = Path().apply {
                // forceMoveTo starts a new contour at the arc's start instead of joining it with a
                // line from the path's origin.
                arcTo(
                    rect = Rect(border / 2f, border / 2f, width - border / 2f, height - border / 2f),

                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = sweepAngle,
                    forceMoveTo = true
                )
                  cubicTo(0f, border ,0f, if (width > height) border / 2 else border, if (width > height) border / 2 else border, border)


                cubicTo(border,0f,border , 0f, if (width > height) width / 2 else (height - 1.5f * border), border)

                close()
            }

            // On a tall canvas the oval's square bound runs from border to height − 1.5 × border
            // on both axes; on a wide one it runs from border to width / 2.
            val circlePath = Path().apply {
                addOval(Rect(border, border,
                    if (width > height) width / 2 else (height - 1.5f * border),
                    if (width > height) width / 2 else (height - 1.5f * border)))
            }

            // Paint the area inside the body path; the body and circle fills then draw over it.
            clipPath(bodyPath, clipOp = ClipOp.Intersect) {
                drawRect(color = borderColor, topLeft = Offset.Zero, size = size)
            }

            drawPath(
                path = bodyPath,
                color = borderColor,
                style = Fill,
            )

            drawPath(
                path = circlePath,
                color = borderColor,
                style = Fill,
            )

        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * Edit pill that opens a dropdown. The first item is always present, and the second only when
 * showSecondItem is true. Each item closes the menu before running its callback, so the menu is
 * already dismissed if the callback moves to another screen.
 */
@Composable
internal fun SquareEditActionPill(
    showSecondItem: Boolean,
    onFirstItem: () -> Unit,
    onSecondItem: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }

    Box {
        CheckinActionPill(
            text = stringResource(R.string.common_edit),
            onClick = { expanded = true },
        )

        FcDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.outside_dynamic_layout_open_maker)) },
                onClick = {
                    expanded = false
                    onFirstItem()
                },
            )

            if (showSecondItem) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.square_dynamic_layout_reset_maker)) },
                    onClick = {
                        expanded = false
                        onSecondItem()
                    },
                )
            }
        }
    }
}

/**
 * Renders a square's dynamic layout inside the preview card; nothing is composed when the square
 * has none. The content is laid out at twice the given size as raw dp values, with scale forced to
 * 1. Example: 220 by about 156.03 becomes 440 by about 312.06. A tap on the content or on a post
 * calls onEditDynamicLayout. When owner editing is not allowed, clearAndSetSemantics hides the
 * whole subtree from accessibility services.
 */
@Composable
@JvmName("SquareMapDynamicLayoutPreview")
internal fun SquareMapDynamicLayoutPreview(
    square: Square,
    width: Dp,
    height: Dp,
    isOwnerSquareEditAllowed: Boolean,
    onEditDynamicLayout: () -> Unit,
) {
    val dynamicLayout = square.dynamicLayout ?: return

    Layout(
        content = {
            DynamicLayoutContent(
                dynamicLayout = dynamicLayout,
                modifier = Modifier.fillMaxSize(),
                fixedWidth = width.value * 2,
                fixedHeight = 2 * height.value,
                nickname = square.sysUserDto.nickname,
                isMapScreen = true,
                scaleOverride = 1f,
                onContentTap = onEditDynamicLayout,
                squarePostId = square.id,
                onOpenPost = { onEditDynamicLayout() },
            )
        },
        modifier = Modifier
            .fillMaxSize()
            .clip(createSquircleShape(FcRadii.card))
            .then(
                if (isOwnerSquareEditAllowed) {
                    Modifier
                } else {
                    Modifier.clearAndSetSemantics {}
                }
            ),
        measurePolicy = remember {
            // Each child is measured with the incoming constraints and placed at the origin, and
            // the layout takes the maximum width and height. It therefore needs bounded
            // constraints, which the fixed-size card around it provides.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEach { it.place(0, 0) }
                }
            }
        },
    )
}

/**
 * Avatar marker for a square post. The outer box has the scaled 64dp size whatever the animated
 * scale, so the marker's footprint stays fixed while the ring avatar inside grows or shrinks. The
 * ring width scales with it. Half the scaled size, in whole pixels, goes to gate through
 * reportCompactAvatarLayout.
 */
@Composable
internal fun SquareMapPostAvatarMarker(
    userId: String,
    avatarState: State<PlanetAvatarImageState>,
    markerState: PlanetPostMarkerState,
    gate: PlanetAvatarLayoutGate,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scale = animatedPlanetAvatarScale(markerState, isSelected)
    val avatarSize = 64.dp
    val boxSize = scaledDimension(avatarSize)
    // Half of the scaled avatar size in pixels, reported to the layout gate
    val halfSizePx = with(LocalDensity.current) { scaledDimension(avatarSize / 2).roundToPx() }
    Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
        SegmentedRingAvatar(
            userId = userId,
            size = avatarSize * scale,
            ringWidth = 2.dp * scale,
            isSelected = isSelected,
            modifier = Modifier
                .reportCompactAvatarLayout(gate, halfSizePx)
                .shadowBehind(FcShadows.layer1, CircleShape),
            avatarImageContent = { imageModifier -> PlanetAvatarImage(avatarState, imageModifier) },
            onClick = onClick
        )
    }
}

/**
 * Preview card above a square. One transition drives opacity and scale, and a blur is derived from
 * it. Taps reach onBubbleClick only while the square is selected. A square with a dynamic layout
 * shows that layout on a transparent card; otherwise up to six lines of its text, ellipsised.
 */
@Composable
internal fun SquareMapPostBubble(
    item: Square,
    selected: Boolean,
    onBubbleClick: () -> Unit,
    onSelectedChange: () -> Unit
) {
    val transition = rememberPlanetBubbleTransition(selected)
    val blur = rememberPlanetBubbleBlur(transition)
    val progress = transition.animateFloat(
        transitionSpec = { tween() },
        label = "squareMapPostBubbleAlpha"
    ) { isVisible -> if (isVisible) 1f else 0f }
    val opacity = progress.value.coerceIn(0f, 1f)
    // Maps progress 0..1 onto 0.92..1, so the card shrinks by 8% as it fades out. Example:
    // progress 0.5 gives 0.04 + 0.92 = 0.96.
    val bubbleScale = progress.value * 0.08f + (1f - 0.08f)
    CompletePlanetBubbleCollapse(selected, transition, onSelectedChange)
    // Rebuilt only when opacity, blur or scale changes, so an unchanged frame reuses the same
    // layer block.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(opacity, blur, bubbleScale) {
        {
            alpha = opacity
            scaleX = bubbleScale
            scaleY = bubbleScale
            // A zero blur sets no render effect at all.
            renderEffect = if (blur > 0f) BlurEffect(blur, blur) else null
        }
    }
    Card(
        modifier = Modifier
            .width(MapPreviewSize)
            .height(MapCardHeight)
            .graphicsLayer(layerBlock)
            .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.panel))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = selected,
                onClick = onBubbleClick
            ),
        shape = createSquircleShape(FcRadii.panel),
        colors = CardDefaults.cardColors(containerColor = if (item.dynamicLayout != null) Color.Transparent else FcColors.surface)
    ) {
        if (item.dynamicLayout != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The preview calls this on every tap, so the guard makes taps do nothing until
                // the bubble is selected.
                val onPreviewClick = remember(selected, onBubbleClick) {
                    { if (selected) onBubbleClick() }
                }
                SquareMapDynamicLayoutPreview(item, MapPreviewWidth, MapPreviewHeight, selected, onPreviewClick)
            }
        } else {
            Box(Modifier.fillMaxSize().padding(FcSpacing.extraLine), contentAlignment = Alignment.Center) {
                Text(
                    item.textContent,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * "More" pill with a two-step menu. The first menu runs onFirstItemClick from its first item. When
 * showDeleteItem is set it adds a second entry that only closes this menu and opens a second menu;
 * that menu's single item runs onSecondItemClick. enabled applies to those two entries, but not to
 * the pill or the first item.
 */
@Composable
internal fun SquareMoreActionsPill(
    showDeleteItem: Boolean,
    enabled: Boolean,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
) {
    var showFirstMenu by remember { mutableStateOf(false) }
    var showSecondMenu by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        CheckinActionPill(stringResource(R.string.action_more), textStyle = FcTextStyle.SMALL) { showFirstMenu = true }
        FcDropdownMenu(expanded = showFirstMenu, onDismissRequest = { showFirstMenu = false }) {
            FcDropdownMenuItem(text = { Text(stringResource(R.string.checkin_more_action_1)) }, onClick = { showFirstMenu = false; onFirstItemClick() })
            if (showDeleteItem) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.checkin_more_action_2)) },
                    onClick = { showFirstMenu = false; showSecondMenu = true },
                    enabled = enabled,
                )
            }
        }
        FcDropdownMenu(expanded = showSecondMenu, onDismissRequest = { showSecondMenu = false }) {
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.checkin_more_action_3)) },
                onClick = { showSecondMenu = false; onSecondItemClick() },
                enabled = enabled,
            )
        }
    }
}

/**
 * +1 pill for another user's square, built like the check-in pill: onMapClick runs on every tap,
 * and the rest only while plusRemainingOpt is above zero. Counts reset with contentCode, and the
 * remaining count also with plusRemaining; the effect list and tapSeq reset with the square's id.
 * Each effect holds its tap sequence, used as a unique key, and whether it used the last remaining
 * +1. Example: with 2 remaining, taps add (1, false) and (2, true); a third tap adds nothing.
 */
@Composable
internal fun SquarePlusOnePill(square: Square, viewModel: com.dalbenex.eltatec.ui.component.main.MainViewModel, onMapClick: () -> Unit) {
    val context = LocalContext.current
    // Local +1 state: counts and floating +1 effects are reset when the square changes.
    var selfPlus by remember(square.contentCode) { mutableIntStateOf(square.selfPlus) }
    var plusRemainingOpt by remember(square.contentCode, square.plusRemaining) { mutableIntStateOf(square.plusRemaining) }
    val floats = remember(square.id) { mutableStateListOf<Pair<Int, Boolean>>() }
    var tapSeq by remember(square.id) { mutableIntStateOf(0) }
    Box(contentAlignment = Alignment.Center) {
        CheckinActionPill(
            text = "+1",
            textStyle = FcTextStyle.LARGE,
            accented = false,
            showRipple = false,
            onClick = {
                onMapClick()
                if (plusRemainingOpt > 0) {
                    plusRemainingOpt -= 1
                    selfPlus += 1
                    tapSeq += 1
                    floats.add(tapSeq to (plusRemainingOpt == 0))
                    viewModel.plusOneSquare(context, square)
                }
            },
        )
        // Each effect removes its own pair when finished; the pair is found by equality, and seq
        // keeps it unique.
        floats.forEach { (seq, isLast) ->
            key(seq) { PlusOneRiseEffect(seq, isLast) { floats.remove(seq to isLast) } }
        }
    }
}

// Action pills under the selected square: the owner gets the owner actions,
// anyone else the visitor actions plus the report row.
@Composable
internal fun SquareSelectedActions(
    square: Square,
    vm: PlanetViewModel,
    model: MainViewModel
) {
    //Camera fly to extent
    LaunchedEffect(square.geoJson) {
        // Runs again whenever the selected square's geoJson changes. The steps run in order, and a
        // failure skips the rest: the camera flies first, then point composing is switched off,
        // the square is marked selected and engaging switched on, and only then is the S3
        // directory fetched. Other exceptions are printed and dropped. CancellationException is
        // rethrown, so leaving composition or a new key still cancels the effect.
        try {
            with(vm) {
                flyToSquare(square.geoJson)
                isComposePointEnabled = false
                setSquareSelected(square)
                isEngageEnabled = true
            }

            model.fetchDirectoryS3()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
        }
    }
    val context = LocalContext.current
    // Ownership is a plain equality of the square's userCode with the observable user's code.
    val isMine = square.userCode == model.observableUser.userCode
    // Reset whenever another square gets selected.
    val reportSent = remember(square.id) { mutableStateOf(false) }
    // Every pill that changes the square goes through onPillAction, which also sets reportSent.
    val requestDispatch: (PillAction) -> Unit = { action ->
        onPillAction(action, square, model, reportSent, vm)
    }
    Box(Modifier.fillMaxWidth().padding(FcSpacing.pageMargin), contentAlignment = Alignment.BottomEnd) {
        Column(
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.End
        ) {
            if (isMine) {
                CascadeEntrance(visible = true, index = 0, contentKey = square.id, distance = 0.dp) {
                    OwnSquareActionPills(square.canDelete == 1, { action ->
                        onContentAction(action, square, model)
                    }, requestDispatch)
                }
            } else {
                CascadeEntrance(visible = true, index = 0, contentKey = square.id, distance = 0.dp) {
                    SquarePlusOnePill(square, model) { vm.closeStoryIfAny() }
                }
            }
            // The interaction menu sits at cascade index 1 for owner and visitor alike, between
            // the first pill group at 0 and the visitor pills at 2.
            PlanetContentInteractions(square.contentCode, model, vm, cascadeBase = 1)
            if (!isMine) {
                CascadeEntrance(visible = true, index = 2, contentKey = square.id, distance = 0.dp) {
                    OtherSquareActionPills(square.canDelete == 1, !reportSent.value, { action ->
                        onScreenAction(action, context, model)
                    }, requestDispatch)
                }
            }
        }
    }
}

/** What a pill under the selected square asks for. */
internal enum class PillAction { DETAILS, EDIT, DELETE, MATCH, REPORT }

// The owner's pills: edit, and "more" with the details and (when the square may be deleted) a
// confirmed delete.
@Composable
private fun OwnSquareActionPills(
    canDelete: Boolean,
    onContent: (PillAction) -> Unit,
    onRequest: (PillAction) -> Unit,
) {
    // EDIT and DETAILS go straight to the content handler. DELETE reaches the request handler only
    // from the more menu's second step.
    Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.loose), horizontalAlignment = Alignment.End) {
        CheckinActionPill(stringResource(R.string.common_edit)) { onContent(PillAction.EDIT) }
        SquareMoreActionsPill(canDelete, true, { onContent(PillAction.DETAILS) }, { onRequest(PillAction.DELETE) })
    }
}

// A visitor's pills: match, report until one is sent, and delete where the visitor may.
@Composable
private fun OtherSquareActionPills(
    canDelete: Boolean,
    canReport: Boolean,
    onScreen: (PillAction) -> Unit,
    onRequest: (PillAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.loose), horizontalAlignment = Alignment.End) {
        // Match goes to the screen handler, which needs a Context; report and delete go to the
        // request handler.
        CheckinActionPill(stringResource(R.string.checkin_match), textStyle = FcTextStyle.SMALL) { onScreen(PillAction.MATCH) }
        CheckinActionPill(stringResource(R.string.report), enabled = canReport) { onRequest(PillAction.REPORT) }
        if (canDelete) {
            CheckinActionPill(stringResource(R.string.delete)) { onRequest(PillAction.DELETE) }
        }
    }
}

/**
 * EDIT opens the editor for the square; every other action opens the square itself.
 */
private fun onContentAction(action: PillAction, square: Square, model: MainViewModel) {
    when (action) {
        PillAction.EDIT -> model.editSquare(square)
        else -> model.openSquare(square)
    }
}

/**
 * Only MATCH does anything here; every other action is ignored.
 */
private fun onScreenAction(action: PillAction, context: Context, model: MainViewModel) {
    if (action == PillAction.MATCH) model.onCreateMatchCandidate(context)
}

/**
 * Handles the actions that change server state. DELETE removes the square by id and then closes
 * the open square post. REPORT reports its contentCode and sets reportSent, which disables the
 * report pill for this square. Any other action falls back to onContentAction.
 */
private fun onPillAction(
    action: PillAction,
    square: Square,
    model: MainViewModel,
    reportSent: MutableState<Boolean>,
    vm: PlanetViewModel,
) {
    when (action) {
        PillAction.DELETE -> {
            model.deleteSquare(square.id)
            vm.closeSquarePost()
        }
        PillAction.REPORT -> {
            model.reportPost(square.contentCode)
            reportSent.value = true
        }
        else -> onContentAction(action, square, model)
    }
}

val BaseMapSize = 220.dp
val MapSize = BaseMapSize
/**
 * The same 141:100 ratio: 220dp wide gives about 156.03dp tall, used as the bubble card's height.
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
    // The cast needs the composition's context to be MainActivity itself; any other context throws
    // ClassCastException. Both view models below come from that activity's store, so they are
    // shared with the rest of the activity.
    val updatedContext = context as MainActivity
    val mainViewModel = viewModel<MainViewModel>(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val user = mainViewModel.userState.collectAsState()
    val chatViewModel = viewModel<ChatViewModel>(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)

    // The kill-radius circle uses index -1, apart from the event scope circle's 0. It is centred
    // on the last known position, with a white fill at 0.2 opacity and a white outline at 0.75.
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
        if (locationBean.user.userCode != user.value.userCode) {

            // The remembered flag is keyed by call position inside this loop, so it belongs to a
            // slot, not to a user. It is recomputed from the current distance on every
            // composition.
            val showUserLocationSharing = remember { mutableStateOf(true) }

            // Check if user is within visible radius
            val isOutsideVisibleRadius = if (planetViewModel.eventUserStats.eventCode != "") {
                val distance = distanceMeters(
                    planetViewModel.lastLatitude, planetViewModel.lastLongitude,
                    locationBean.latitude, locationBean.longitude
                )
                // Users are compared with visibleRadius, not itemVisibleRadius, and a user exactly
                // at that distance is still shown.
                distance > planetViewModel.eventUserStats.visibleRadius.toDouble()
            } else false

            // Hide users outside the event's visible radius
            showUserLocationSharing.value = !isOutsideVisibleRadius

            if (showUserLocationSharing.value) {
                var roleDisplay = locationBean.user.groupRole

                // The role comes from the first group whose code matches the event. The search
                // stops at that group even when the user is not among its users, and then the
                // user's own groupRole stays.
                for (group in mainViewModel.groupItems) {
                    if (upcomingEvent.groupCode == group.groupCode) {
                        for (groupUser in group.users) {
                            if (locationBean.user.userCode == groupUser.userCode) {
                                roleDisplay =
                                    groupUser.groupRole
                                break
                            }
                        }

                        break
                    }
                }

                val point: Point = Point.fromLngLat(locationBean.longitude, locationBean.latitude)

                val annotation: ViewAnnotationOptions = ViewAnnotationOptions.Builder()
                    .geometry(point)
                    .allowOverlap(true)
                    .allowOverlapWithPuck(true)
                    .visible(true)
                    .build()

                ReactiveViewAnnotation(
                    annotation,
                ) {
                    // Starts at 0 and is set to 1 once after the first composition, so the spring
                    // grows each annotation from nothing to full size when it first appears.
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
                    // 4dp larger than the scaled avatar, which leaves room for the role badge in
                    // the top end corner.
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
                                // Disabled button with every colour set to surface and no
                                // elevation, used only as a round background for the role text.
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

private val cardWidth = MapPreviewSize

/**
 * These getters read FcColors on every access instead of holding one fixed colour.
 */
private val experienceAdvanceTint: Color
    get() = FcColors.advance

private val experienceStartTint: Color
    get() = FcColors.accent

private val planetGameHintBackground: Color
    get() = FcColors.surface

private val planetGameHintTextColor: Color
    get() = FcColors.onSurface

private enum class CheckinDisplayTextKind { CONTENT, NAMED_CHECKIN, ANONYMOUS_CHECKIN }

/**
 * Picks the caption in priority order: non-blank text content, then a named caption with the
 * nickname, then the anonymous caption. Whitespace-only content counts as missing.
 */
@Composable
fun checkinDisplayText(checkin: CheckinDetail): String {
    val kind = when {
        !checkin.textContent.isNullOrBlank() -> CheckinDisplayTextKind.CONTENT
        checkin.nickname.isNotBlank() -> CheckinDisplayTextKind.NAMED_CHECKIN
        else -> CheckinDisplayTextKind.ANONYMOUS_CHECKIN
    }
    return when (kind) {
        CheckinDisplayTextKind.CONTENT -> checkin.textContent.orEmpty()
        CheckinDisplayTextKind.NAMED_CHECKIN -> stringResource(R.string.checkin_caption_named, checkin.nickname)
        CheckinDisplayTextKind.ANONYMOUS_CHECKIN -> stringResource(R.string.checkin_caption_anonymous)
    }
}

// The selection bar stands above the collapsed panel's handle, as the planet content does.
@Composable
internal fun planetBottomBarPadding(): Dp = planetContentAboveSheet()

/**
 * Height that keeps planet content clear of the bottom bar: a scaled 64dp bar plus the navigation
 * bar height, plus FcSpacing.loose. Example: with no scaling and a 48dp navigation bar it is 112dp
 * plus the loose spacing.
 */
@Composable
internal fun planetContentAboveSheet(): Dp {
    val navigationBarHeight = navigationBarHeightDp()
    val bottomBarHeight = scaledDimension(64.dp) + navigationBarHeight
    return FcSpacing.loose + bottomBarHeight
}

/**
 * Formats content time in ContentTime.BUSINESS_ZONE; null gives an empty string. A point is
 * formatted with its fuzz level. When fuzzLevel − 1 indexes the planet_time_month_labels array,
 * that label follows after a space; an out-of-range level adds nothing. A range uses one pattern
 * when start and end fall in the current year, and yyyy/MM/dd HH:mm otherwise. The end gets its
 * own pattern when it falls on the start's local date.
 */
@Composable
internal fun planetContentTimeText(time: ContentTime?): String {
    val monthLabels = stringArrayResource(R.array.planet_time_month_labels).toList()
    val businessZone = ContentTime.BUSINESS_ZONE

    fun formatDateTime(instant: Instant, fuzzLevel: Int?): String {
        val zonedDateTime = instant.atZone(businessZone)
        // A fuzzLevel of 3 or more uses another pattern without rounding; a null level counts as
        // 0.
        return if ((fuzzLevel ?: 0) >= 3) {
            zonedDateTime.format(DateTimeFormatter.ofPattern(""))
        } else {
            // The zoned time is turned back into an instant string and reparsed by
            // ContentBusinessTime.parseDateTime. A null result becomes an empty string through
            // orEmpty.
            zonedDateTime.toInstant().toString()
                .let(ContentBusinessTime::parseDateTime)?.let { parsedDateTime ->
                    // 5분 단위로 반올림
                    val totalSeconds = parsedDateTime.minute * 60 + parsedDateTime.second
                    // Integer division on 300-second steps rounds to the nearest 5 minutes, half
                    // up. Example: 14:07:40 gives 460 s and (460 + 150) / 300 = 2, so 10 minutes
                    // and 14:10. 14:57:30 gives (3450 + 150) / 300 = 12, so 60 minutes, and rolls
                    // over to 15:00.
                    val totalMinutes =
                        (totalSeconds + 300 / 2) / 300 * (300 / 60)

                    parsedDateTime
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0)
                        .plusMinutes(totalMinutes.toLong())
                        .format(DateTimeFormatter.ofPattern(""))
                }
        }.orEmpty()
    }

    return when (time) {
        null -> ""
        is ContentTime.Point -> {
            val formattedDate = formatDateTime(Instant.ofEpochSecond(time.timestamp), time.fuzzLevel)

            listOfNotNull(
                formattedDate,
                time.fuzzLevel?.let { monthLabels.getOrNull(it - 1) }
            ).joinToString(" ")
        }
        is ContentTime.Range -> {
            val startDateTime = Instant.ofEpochSecond(time.startTime).atZone(businessZone)
            val endDateTime = Instant.ofEpochSecond(time.endTime).atZone(businessZone)
            val pattern = when {
                // Compared with today's year in the business zone, so the first pattern applies
                // only when both ends lie in the current year.
                startDateTime.year == LocalDate.now(businessZone).year &&
                    endDateTime.year == startDateTime.year -> ""
                else -> "yyyy/MM/dd HH:mm"
            }

            val dateFormat = DateTimeFormatter.ofPattern(pattern)

            val endPattern = if (startDateTime.toLocalDate() == endDateTime.toLocalDate()) {
                DateTimeFormatter.ofPattern("")
            } else {
                dateFormat
            }
            startDateTime.format(dateFormat) + "" + endDateTime.format(endPattern)
        }
    }
}

/**
 * Gathers the coordinates of what is selected or collapsing: the selected check-in, the collapsing
 * check-in if it is still among the displayed check-ins, and the squares whose id matches the
 * selected or collapsing id. Items whose H3 cells resolve to nothing are left out. distinct drops
 * repeats, such as a check-in that is both selected and collapsing. The list is rebuilt only when
 * one of the six inputs changes.
 */
@Composable
internal fun presentedPlanetCoordinates(model: PlanetViewModel): List<Pair<Double, Double>> {
    val checkins by model.displayedCheckins.collectAsState()
    val squares by model.currentDateSquares.collectAsState()
    val selectedCheckin = model.selectedCheckin
    val collapsingCheckinCode = model.collapsingCheckinCode
    val selectedSquarePostId = model.selectedSquarePostId
    val collapsingSquarePostId = model.collapsingSquarePostId

    return remember(checkins, squares, selectedCheckin, collapsingCheckinCode, selectedSquarePostId, collapsingSquarePostId) {
        buildList {
            // 선택 중이거나 접히는 중인 체크인·스퀘어의 좌표를 모은다.
            selectedCheckin?.let(::checkinLatLng)?.let(::add)
            checkins.firstOrNull { it.checkinCode == collapsingCheckinCode }
                ?.let(::checkinLatLng)
                ?.let(::add)
            squares
                .filter { it.id == selectedSquarePostId || it.id == collapsingSquarePostId }
                .mapNotNull(::squareLatLng)
                .forEach(::add)
        }.distinct()
    }
}

/**
 * Keeps items that left [source] in the list, marked as removing, for
 * [exitDurationMillis] so their exit animations can play before they are dropped.
 */
@Composable
fun <T> rememberMapTransitionItems(
    source: List<T>,
    exitDurationMillis: Int = FcMotion.smallMovementDurationMillis,
    keyOf: (T) -> String
): List<MapTransitionItem<T>> {
    val currentKeys = source.map(keyOf)

    // Seeded from the first source with nothing removing; after that only the effect below changes
    // it.
    val displayItems = remember {
        mutableStateOf(
            source.map { element ->
                MapTransitionItem(
                    element = element,
                    key = keyOf(element),
                    isRemoving = false
                )
            }
        )
    }

    // Keyed on source, so a new list restarts the effect and cancels any pending delay. Items
    // already removing that are still absent stay in removedItems and get a new delay. Example: a,
    // b, c shown and a new source b, d gives a and c (removing) ahead of b and d; after the delay
    // only b and d remain. keyOf must give distinct keys, since elements sharing a key all appear.
    LaunchedEffect(source) {
        val currentKeySet = currentKeys.toSet()

        val removedItems = displayItems.value
            .filterNot { currentKeySet.contains(it.key) }
            .map { it.copy(isRemoving = true) }

        // Removed items are placed ahead of the current ones in the returned list.
        displayItems.value = removedItems +
            source.map { element ->
                MapTransitionItem(
                    element = element,
                    key = keyOf(element),
                    isRemoving = false
                )
            }

        // Nothing is leaving, so no delay or second write is needed.
        if (removedItems.isEmpty()) return@LaunchedEffect

        delay(exitDurationMillis.toLong())
        displayItems.value =
            displayItems.value.filterNot { it.isRemoving }
    }

    return displayItems.value
}

/**
 * Refreshes the puck placement state. With tracking off the placement is cleared. With no map
 * view, no display location or a zero-sized view it returns without touching the state, so the
 * last placement stays. Otherwise the camera bearing is stored first and the placement computed
 * after it, which may still come out null.
 */
internal fun updateAvatarPuckPlacement(
    trackingEnabled: Boolean,
    topPadding: Double,
    bottomPadding: Double,
    puckSizePx: Float,
    markerOffsetPx: Float,
    avatarPuckPlacement: MutableState<AvatarPuckPlacement?>,
    mapViewState: MutableState<MapView?>,
    locationState: State<AppLocationState>,
    avatarPuckBearingDeg: MutableFloatState,
    mapLeftInset: State<Int>,
) {
    if (!trackingEnabled) {
        avatarPuckPlacement.value = null
        return
    }

    val view = mapViewState.value ?: return
    val user = locationState.value.displayLocation ?: return
    if (view.width <= 0 || view.height <= 0) return

    avatarPuckBearingDeg.floatValue = view.mapboxMap.cameraState.bearing.toFloat()
    avatarPuckPlacement.value =
        avatarPuckPlacementFor(view, user, topPadding, bottomPadding, puckSizePx, markerOffsetPx, mapLeftInset.value)
}

/** Where the avatar puck of [user] stands on [view], or null when it has no room. */
internal fun avatarPuckPlacementFor(
    view: MapView,
    user: LocationSnapshot,
    topPadding: Double,
    bottomPadding: Double,
    puckSizePx: Float,
    markerOffsetPx: Float,
    mapLeftInset: Int,
): AvatarPuckPlacement? {
    val mapboxMap = view.mapboxMap
    val userPoint = Point.fromLngLat(user.longitude, user.latitude)
    // The user's screen pixel, used when it lands inside the view. It may be non-finite, which the
    // checks below handle.
    val userScreen = mapboxMap.pixelForCoordinate(userPoint)
    val cameraState = view.mapboxMap.cameraState

    // inf tests for infinity and inr for NaN. Every number used below is checked with both before
    // any geometry, so a bad input gives null instead of a wild position.
    fun inf(value: Double): Boolean = value.isInfinite()
    fun inr(value: Double): Boolean = value.isNaN()

    return run {
        val viewportWidth = computeMapWidth(mapLeftInset, view)
        val viewportHeight = view.height.toDouble()
        if (
            inf(viewportWidth) || inr(viewportWidth) ||
            inf(viewportHeight) || inr(viewportHeight) ||
            inf(topPadding) || inr(topPadding) ||
            inf(bottomPadding) || inr(bottomPadding) ||
            inf(puckSizePx.toDouble()) || inr(puckSizePx.toDouble()) ||
            inf(markerOffsetPx.toDouble()) || inr(markerOffsetPx.toDouble()) ||
            inf(cameraState.center.latitude()) || inr(cameraState.center.latitude()) ||
            inf(cameraState.center.longitude()) || inr(cameraState.center.longitude()) ||
            inf(cameraState.bearing) || inr(cameraState.bearing) ||
            inf(user.latitude) || inr(user.latitude) ||
            inf(user.longitude) || inr(user.longitude)
        ) {
            null
        } else if (viewportWidth <= 0.0 || viewportHeight <= 0.0 || puckSizePx <= 0f || markerOffsetPx < 0f) {
            null
        } else if (cameraState.center.latitude() !in -90.0..90.0 ||
            user.latitude !in -90.0..90.0 ||
            cameraState.center.longitude() !in -180.0..180.0 ||
            user.longitude !in -180.0..180.0
        ) {
            null
        } else {
            // The allowed rectangle keeps the whole puck plus its offset inside the map, below
            // topPadding and above bottomPadding; negative paddings count as 0. Example: a
            // 1000×2000 viewport, 100 px puck, 10 px offset and paddings 200 and 300 give halfSize
            // 60, x 60..940 and y 260..1640.
            val markerHalfWidth = puckSizePx / 2.0
            val halfSize = markerHalfWidth + markerOffsetPx
            val minX = halfSize
            val maxX = viewportWidth - halfSize
            val minY = halfSize + topPadding.coerceAtLeast(0.0)
            val maxY = viewportHeight - bottomPadding.coerceAtLeast(0.0) - halfSize

            // Paddings and puck size leave no room, for example a viewport narrower than two half
            // sizes.
            if (maxX <= minX || maxY <= minY) {
                null
            } else {
                val fallbackX = (minX + maxX) / 2.0
                val fallbackY = (minY + maxY) / 2.0
                // The view center is used only when it lies inside the allowed rectangle on both axes.
                val centerInBounds = viewportWidth / 2.0 in minX..maxX && viewportHeight / 2.0 in minY..maxY
                val startX = if (centerInBounds) viewportWidth / 2.0 else fallbackX
                val startY = if (centerInBounds) viewportHeight / 2.0 else fallbackY

                val dirX: Double
                val dirY: Double
                val transformedUserScreen = userScreen
                // The on-screen test uses the whole viewport, not the allowed rectangle.
                if (
                    !inf(transformedUserScreen.x) &&
                    !inr(transformedUserScreen.x) &&
                    !inf(transformedUserScreen.y) &&
                    !inr(transformedUserScreen.y) &&
                    transformedUserScreen.x in 0.0..viewportWidth &&
                    transformedUserScreen.y in 0.0..viewportHeight
                ) {
                    // Inside the allowed rectangle the puck sits exactly on the user and gets no
                    // pointing angle.
                    if (transformedUserScreen.x in minX..maxX && transformedUserScreen.y in minY..maxY) {
                        return@run AvatarPuckPlacement(
                            transformedUserScreen.x,
                            transformedUserScreen.y,
                            null,
                        )
                    }
                    // On screen but outside the rectangle, the direction runs from the start point
                    // to the user. Example: start (500, 1000) and user at (980, 1000) give (480,
                    // 0).
                    dirX = transformedUserScreen.x - startX
                    dirY = transformedUserScreen.y - startY
                } else {
                    // Off screen: point along the initial great-circle bearing from the camera center
                    // to the user, relative to the map's own bearing.
                    val centerLat = Math.toRadians(cameraState.center.latitude())
                    val targetLat = Math.toRadians(user.latitude)
                    val rawDlon = Math.toRadians(user.longitude - cameraState.center.longitude())
                    // Brings the longitude difference into −π..π, so a route across the 180°
                    // meridian takes the short way.
                    val dlon = atan2(sin(rawDlon), cos(rawDlon))
                    val x = cos(targetLat) * sin(dlon)
                    val yx = sin(targetLat) * cos(centerLat) - cos(dlon) * (cos(targetLat) * sin(centerLat))
                    val relativeBearing = atan2(x, yx) - Math.toRadians(cameraState.bearing)
                    // Screen y grows downward, so a relative bearing of 0 gives (0, −1), straight
                    // up, and 90° gives (1, 0), to the right.
                    dirX = sin(relativeBearing)
                    dirY = -cos(relativeBearing)
                }

                val distance = hypot(dirX, dirY)
                // A zero direction, such as a user exactly at the start point, leaves the puck at
                // the start with no angle.
                if (distance < 1e-6) {
                    AvatarPuckPlacement(startX, startY, null)
                } else {
                    val ux = dirX / distance
                    val uy = dirY / distance

                    // Distance along the direction until the first edge of the allowed rectangle is hit.
                    val timeToRight = if (ux > 0.0) (maxX - startX) / ux else Double.POSITIVE_INFINITY
                    val timeToLeft = if (ux < 0.0) (minX - startX) / ux else Double.POSITIVE_INFINITY
                    val timeToBottom = if (uy > 0.0) (maxY - startY) / uy else Double.POSITIVE_INFINITY
                    val timeToTop = if (uy < 0.0) (minY - startY) / uy else Double.POSITIVE_INFINITY
                    // The smallest distance is the first edge reached. Example: unit direction (1,
                    // 0) from (500, 1000) gives 440 to the right edge and infinity for the others,
                    // so the puck lands at (940, 1000).
                    val unclipped = minOf(timeToRight, timeToLeft, timeToBottom, timeToTop)

                    if (inf(unclipped) || inr(unclipped) || unclipped < 0.0) {
                        null
                    } else {
                        // Coercion absorbs floating-point drift just past an edge.
                        val clippedX = (startX + unclipped * ux).coerceIn(minX, maxX)
                        val clippedY = (startY + unclipped * uy).coerceIn(minY, maxY)
                        // The angle is atan2(ux, −uy) in degrees: 0 points up, 90 right and −90
                        // left; the example above gives 90.
                        AvatarPuckPlacement(
                            clippedX,
                            clippedY,
                            Math.toDegrees(atan2(ux, -uy)).toFloat(),
                        )
                    }
                }
            }
        }
    }
}

private fun readLocationState(state: State<AppLocationState>): AppLocationState = state.value

/**
 * Width of the map to the right of the left inset, at least 1. Example: 1080 px with a 300 px
 * inset gives 780, and an inset at or beyond the width gives 1.0, so later checks never see a zero
 * or negative width.
 */
private fun computeMapWidth(mapLeftInset: Int, mapView: MapView): Double =
    (mapView.width - mapLeftInset).takeIf { it >= 1 }?.toDouble() ?: 1.0

/**
 * Visible map bounds. With no inset, Mapbox derives them from the camera options. With an inset,
 * the corners of the screen rectangle 0..mapWidth by 0..height are converted to coordinates. Their
 * smallest and largest longitude and latitude form the south-west and north-east corners, so a
 * rotated map still gets a box around all four.
 */
private fun computeVisibleBounds(
    mapLeftInset: State<Int>,
    mapView: MapView,
    options: CameraOptions,
): CoordinateBounds {
    if (mapLeftInset.value <= 0) {
        return mapView.mapboxMap.coordinateBoundsForCamera(options)
    }
    val mapWidth = computeMapWidth(mapLeftInset.value, mapView)
    val mapHeight = mapView.height.toDouble()
    val points =
        listOf(
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(0.0, 0.0)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(mapWidth, 0.0)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(0.0, mapHeight)),
            mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(mapWidth, mapHeight)),
        )
    val sw =
        Point.fromLngLat(
            points.minOf { it.longitude() },
            points.minOf { it.latitude() },
        )
    val ne =
        Point.fromLngLat(
            points.maxOf { it.longitude() },
            points.maxOf { it.latitude() },
        )
    return CoordinateBounds(sw, ne)
}

@Composable
private fun CheckinPlusOnePillContent(
    detail: CheckinDetail,
    viewModel: PlanetViewModel,
    closeAction: CloseSoundAction,
) {
    // Forwards to CheckinPlusOnePill and invokes closeAction on every +1 tap.
    CheckinPlusOnePill(detail, viewModel) { closeAction.invoke() }
}

@Composable
private fun ExperienceEmojiPinContent(glyph: String) {
    ExperienceEmojiPin(glyph)
}

@Composable
internal fun OnlinePeerLocationAnnotation(fallbackEmoji: String, loc: OnlineModePeerLocationSnapshot) {
    OnlineModePeerLocationAnnotation(fallbackEmoji, loc)
}

@Composable
private fun SquareEditActionPillContent(
    hasContent: Boolean,
    onSquareEdit: ContentActionLambda,
    onSquareDelete: DispatchLambda,
) {
    // hasContent decides whether the second menu item appears; both callbacks are invoked without
    // arguments.
    SquareEditActionPill(hasContent, { onSquareEdit() }, { onSquareDelete() })
}
