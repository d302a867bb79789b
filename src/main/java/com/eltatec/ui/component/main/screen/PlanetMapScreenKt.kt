@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import android.annotation.SuppressLint
import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.basicMarquee
import androidx.compose.ui.text.TextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.main.LocalActivityPanelIsColumn
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.layout.tabHeight
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.cardShape
import com.dalbenex.eltatec.ui.component.theme.fcShadow
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.DateTimeUtils
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.HapticOnValueChange
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.statusBarHeightDp
import com.dalbenex.eltatec.ui.component.main.screen.OnlinePeerAvatarContent
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.CircularText
import com.dalbenex.eltatec.utils.H3Location
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import com.dalbenex.eltatec.ui.component.main.screen.ExperienceLayersSyncAction
import com.dalbenex.eltatec.ui.component.main.screen.SeriesConnectorSync
import com.dalbenex.eltatec.ui.component.main.screen.LocationProviderDisposable
import com.dalbenex.eltatec.ui.component.main.screen.CharacterSceneSolarPhaseUpdate
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.extension.compose.ComposeMapInitOptions
import com.mapbox.maps.extension.compose.DisposableMapEffect
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.rememberMapState
import com.mapbox.maps.extension.compose.style.BooleanValue
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.extension.compose.style.standard.rememberStandardStyleState
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimation
import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimationPhase
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.location.MapHeadingSensor
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider
import com.dalbenex.eltatec.ui.component.common.BackdropDirection
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropEffectState
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.computePlanetHeights
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.main.LocalActivityColumnReach
import com.dalbenex.eltatec.ui.component.main.PlanetContentFilter
import com.dalbenex.eltatec.ui.component.main.extendsUnderActivityColumn
import com.dalbenex.eltatec.ui.component.main.layout.tabHeight as TabHeight
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.readableWidth
import com.dalbenex.eltatec.ui.component.main.screen.PlanetMapViewContent
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.MapboxInitHelper
import com.dalbenex.eltatec.utils.rememberDecorativeMotionEnabled
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlin.jvm.internal.Ref
import com.dalbenex.eltatec.ui.component.main.screen.CameraChangeCollector
import com.dalbenex.eltatec.ui.component.main.screen.SpotlightEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.graphicsLayer
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel
import com.mapbox.maps.extension.compose.MapboxMapComposable

/**
 * The four heights form a chain, so all of them resolve to 220 dp; changing PlanetBaseHeight moves
 * the sheet, content and map-content heights together.
 */
val PlanetBaseHeight: Dp = 220.dp
val PlanetSheetHeight: Dp = PlanetBaseHeight
val PlanetContentHeight: Dp = PlanetBaseHeight
val PlanetMapContentHeight: Dp = PlanetContentHeight


/**
 * Draws one of two overlays at the top of the map, or nothing. When location permission is usable
 * but the device location service is off, it shows a tappable prompt card that opens the app
 * settings. Otherwise, if there is an upcoming event, it shows that event's card with its title or
 * live status, its time range and a menu, plus a round set-item button near the bottom. isOpen
 * gates only that button, and updateIsOpenEventMap receives !isOpen when the event is closed from
 * the menu.
 */
@OptIn(ExperimentalComposeUiApi::class)
@SuppressLint("DefaultLocale")
@Composable
fun EventDetailView(
    isOpen: Boolean,
    updateIsOpenEventMap: (isOpen: Boolean) -> Unit,
) {
    // These view models come from the nearest ViewModelStoreOwner, so they are the same instances
    // PlanetMapView reads, and writes made here, such as updateGroupItem, show up there.
    val planetViewModel: PlanetViewModel = viewModel()
    val mainViewModel: MainViewModel = viewModel()
    val chatViewModel: ChatViewModel = viewModel()
    val context = LocalContext.current
    // The cast throws ClassCastException when the host context is not a MainActivity;
    // navigateActivityPanel below needs the activity.
    val activity = context as MainActivity
    HapticOnValueChange(isOpen, FcHapticFeedback.RigidImpact)
    // Collecting the location manager's state makes this composable recompose whenever permission
    // or service status changes, which switches between the prompt and the event card.
    val locationState by rememberAppLocationManager().state.collectAsState()
    // Both parts must hold: with permission missing the prompt is not shown, and the event branch
    // can appear instead if events exist.
    val showLocationPromptState =
        locationState.hasUsableLocationPermission && !locationState.isLocationServiceEnabled
    if (showLocationPromptState) {
        // The card is pushed below the status bar plus the scaled tab height, with 5 dp more added
        // in the padding, so it clears the top chrome.
        val topInset = statusBarHeightDp() + scaledDimension(tabHeight)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topInset + 5.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .fcShadow(FcShadows.layer1, cardShape),
                colors = CardDefaults.cardColors(
                    containerColor = FcColors.surface,
                ),
            ) {
                // A fresh interaction source with a null indication gives the row no ripple; a tap
                // anywhere on it opens the app settings through LocationCoordinator.
                val interactionSource = remember { MutableInteractionSource() }
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .padding(FcSpacing.loose)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) { LocationCoordinator.openAppSettings(context) },
                ) {
                    val infoMessage =
                        stringResource(R.string.event_detail_settings_info_message)

                    // The inline slot id "icon" here must match the "icon" key in the
                    // inlineContent map below, otherwise Text draws the alternate text "[icon]"
                    // instead of the settings icon.
                    val textWithEmoji = buildAnnotatedString {
                        appendInlineContent("icon", "[icon]")
                        append(" ")
                        append(infoMessage)
                    }
                    // The placeholder is a square sized to the SMALL text style's font size so the
                    // icon lines up with the text; icon and text share the same tint, the shadow
                    // colour at 0.625 alpha.
                    val iconSize = FcTextStyle.SMALL.textStyle().fontSize
                    val iconTint = FcColors.shadow.copy(alpha = 0.625f)
                    Text(
                        text = textWithEmoji,
                        inlineContent = mapOf(
                            "icon" to InlineTextContent(
                                placeholder = Placeholder(
                                    width = iconSize,
                                    height = iconSize,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                                ),
                                children = {
                                    Icon(
                                        Icons.Filled.Settings,
                                        contentDescription = "Icon",
                                        tint = iconTint
                                    )
                                }
                            )
                        ),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = iconTint,
                            fontWeight = FcFontWeight.default
                        )
                    )
                }
            }
        }
    } else if (planetViewModel.upcomingEvents.isNotEmpty()) {
        // Only the first upcoming event is shown; the rest of the list is ignored here.
        val upcomingEvent: EventResponse = planetViewModel.upcomingEvents[0]
        // The loop scans every group and keeps the last one whose groupCode equals the event's. If
        // no group matches, curGroupItem stays null, the close action does nothing, and edit and
        // create pass null on.
        var curGroupItem: UserGroupResponse? = null
        for (groupItem in mainViewModel.groupItems) {
            if (upcomingEvent.groupCode == groupItem.groupCode) curGroupItem = groupItem
        }
        val topInset = statusBarHeightDp() + scaledDimension(tabHeight)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topInset + 5.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .fcShadow(FcShadows.layer1, cardShape)
                    .animateContentSize(
                        animationSpec = FcMotion.springSpecWithDefaults()
                    ),
                colors = CardDefaults.cardColors(
                    containerColor = FcColors.surface
                )
            ) {
                // The end time is the start plus eventDuration minutes. For example, 19:30 with a
                // duration of 90 gives 21:00, shown as "19:30 ~ 21:00"; only hours and minutes are
                // printed, so 23:30 plus 60 shows "23:30 ~ 00:30".
                val localDateTime = DateTimeUtils.parseDateTime(upcomingEvent.eventTime)
                val endTime = localDateTime.plusMinutes(upcomingEvent.eventDuration.toLong())
                Row(
                    modifier = Modifier
                        .padding(
                            horizontal = FcSpacing.tight,
                            vertical = FcSpacing.gridSeam
                        )
                        .animateContentSize(
                            animationSpec = FcMotion.springSpecWithDefaults()
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The time range uses the shadow colour at 0.6 alpha so it reads as secondary
                    // to the title.
                    val timeColor = FcColors.shadow.copy(alpha = 0.6f)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                            .padding(vertical = FcSpacing.tight)
                            .weight(1f)
                            .animateContentSize(
                                animationSpec = FcMotion.springSpecWithDefaults()
                            ),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The status bar replaces the title and time only when it belongs to
                            // this same event and its text is not empty; any other event's status
                            // leaves the title showing.
                            if (planetViewModel.eventStatusBar.eventCode == upcomingEvent.eventCode && planetViewModel.eventStatusBar.statusBar != "") {
                                val message: String = planetViewModel.eventStatusBar.statusBar
                                val statusTextStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FcFontWeight.semiBold)
                                // The full-width BoxWithConstraints gives the marquee inside a
                                // fixed width, so long status text scrolls within the card instead
                                // of widening it.
                                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                                    EventStatusBar(message, statusTextStyle)
                                }
                            } else {
                                Text(
                                    text = upcomingEvent.eventContent,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FcFontWeight.semiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(Modifier.width(10.dp))
                                // Each field is zero-padded with %02d through String.format, which
                                // uses the default locale; that is what the DefaultLocale
                                // suppression covers.
                                Text(
                                    text = String.format("%02d", localDateTime.hour) + ":" +
                                            String.format("%02d", localDateTime.minute) + " ~ " +
                                            String.format("%02d", endTime.hour) + ":" +
                                            String.format("%02d", endTime.minute),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = timeColor,
                                    fontWeight = FcFontWeight.default,
                                )
                            }
                        }
                        // The sharing line fades in while userLocationShareOpen is true;
                        // UserLocationShare then draws text only if the share state is also true.
                        AnimatedVisibility(
                            visible = planetViewModel.userLocationShareOpen,
                            enter = fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small)),
                            exit = fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small))
                        ) {
                            UserLocationShare(planetViewModel = planetViewModel)
                        }
                    }
                    // menuOpen lives in this Row's composition, so it resets to closed if the card
                    // leaves composition; the menu button dims to half alpha while the menu is
                    // open.
                    var menuOpen by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        NavigationRibbonIconButton(
                            icon = Icons.Rounded.Menu,
                            contentDescription = "\u83dc\u5355",
                            onClick = { menuOpen = !menuOpen },
                            size = 45.dp,
                            alpha = if (menuOpen) 0.5f else 1f
                        )
                        // Dismissing the dropdown, for example by tapping outside, closes it
                        // through the same flag the button toggles.
                        FcDropdownMenu(
                            expanded = menuOpen, onDismissRequest = { menuOpen = false },
                            modifier = Modifier,
                        ) {
                            DropdownMenuItem(
                                text = { Text(context.getString(R.string.planet_close_event)) },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.PinDrop,
                                        contentDescription = "Close Event"
                                    )
                                },
                                onClick = {
                                    menuOpen = false
                                    if (curGroupItem != null) {
                                        // Closing runs only when the event's group is known. It
                                        // flips the event map's open state, sends a clear message
                                        // for the group over the stomp manager, then replaces the
                                        // local group item with a copy whose event fields are
                                        // reset: likeCount 0, empty eventCode, a no-data hmsTime,
                                        // platform 0 and me set to 1.
                                        updateIsOpenEventMap(!isOpen)
                                        mainViewModel.stompManager.sendClearMsg(curGroupItem)

                                        mainViewModel.updateGroupItem(
                                            curGroupItem.copy(
                                                likeCount = 0,
                                                eventCode = "",
                                                hmsTime = getNoDataDateString(),
                                                eventPlatForm = 0,
                                                me = 1
                                            )
                                        )
                                    }
                                }
                            )
                            // Edit first loads the chat view model's edit settings for the current
                            // group, which may be null, and only then opens the EventEdit panel,
                            // so the panel finds the settings already in place when it opens.
                            DropdownMenuItem(
                                text = { Text(context.getString(R.string.planet_edit_event)) },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.EditCalendar,
                                        contentDescription = "Edit Event"
                                    )
                                },
                                onClick = {
                                    chatViewModel.applyOpenEditEventSetting(mainViewModel, curGroupItem)
                                    context.navigateActivityPanel(activity, PanelToOpen.EventEdit)
                                    menuOpen=false
                                }
                            )
                            // Create opens the same EventEdit panel; it differs from edit only in
                            // preparing the settings through applyOpenEditEventSettingUpperGroup.
                            DropdownMenuItem(
                                text = { Text(context.getString(R.string.planet_event_create)) },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.EditCalendar,
                                        contentDescription = "Create Event"
                                    )
                                },
                                onClick = {
                                    chatViewModel.applyOpenEditEventSettingUpperGroup(mainViewModel, curGroupItem)
                                    context.navigateActivityPanel(activity, PanelToOpen.EventEdit)
                                    menuOpen = false
                                }
                            )
                        }
                    }
                }
            }
        }
        // The inset depends on where the activity panel sits: as a column it uses the drawer's
        // visible height, otherwise the content height above the sheet; the button then sits
        // pageMargin above that.
        val bottomInset = if (LocalActivityPanelIsColumn.current) {
            drawerVisibleHeight()
        } else {
            planetContentAboveSheet()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = statusBarHeightDp() + scaledDimension(tabHeight),
                    bottom = FcSpacing.pageMargin + bottomInset
                ),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The set-item button appears only while the event map is open and the event has a
            // non-empty setItem. It slides up from one full height below while fading, and leaves
            // the same way.
            AnimatedVisibility(
                visible = isOpen && upcomingEvent.setItem != "",
                enter = slideInVertically(
                    FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
                ) { fullHeight -> fullHeight } + fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Medium)),
                exit = slideOutVertically(
                    FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
                ) { fullHeight -> fullHeight } + fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Medium)),
                label = "eventMapItemControlVisibility"
            ) {
                // buttonScale holds the target and animateFloatAsState springs the drawn scale
                // toward it, so a press shrinks the button to 0.9 and a release springs it back to
                // 1.
                val buttonScale = remember { mutableFloatStateOf(1f) }
                val animatedScale = animateFloatAsState(
                    buttonScale.floatValue,
                    FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle),
                    label = ""
                ).value
                // Touches are handled by the pointer filter; the button itself stays disabled.
                Button(
                    onClick = {},
                    modifier = Modifier
                        .size(FcSpacing.pageMargin * 2 + 28.dp)
                        .scale(animatedScale)
                        .pointerInteropFilter { motionEvent ->
                            when (motionEvent.action) {
                                // The raw down event only shrinks the button; nothing opens until
                                // the matching up.
                                MotionEvent.ACTION_DOWN -> buttonScale.floatValue = 0.9f
                                // An up restores the scale and opens the event's set item through
                                // the planet view model.
                                MotionEvent.ACTION_UP -> {
                                    buttonScale.floatValue = 1f
                                    planetViewModel.openEventSetItem(context, upcomingEvent)
                                }
                                // A cancel, for example when a parent takes the gesture, restores
                                // the scale without opening anything.
                                MotionEvent.ACTION_CANCEL -> buttonScale.floatValue = 1f
                            }
                            // Returning true consumes every pointer event, moves included, so the
                            // disabled Button never reacts itself and the filter above is the only
                            // tap handler.
                            true
                        },
                    enabled = false,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FcColors.surface,
                        contentColor = FcColors.vermilion,
                        disabledContainerColor = FcColors.surface,
                        disabledContentColor = FcColors.vermilion
                    ),
                    elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
                    contentPadding = PaddingValues(0.dp, 0.dp)
                ) {
                    Icon(Icons.Rounded.Place, contentDescription = null)
                }
            }
        }
    }
}

// The live status of the event, in one line that scrolls when it is longer than the card.
@Composable
internal fun EventStatusBar(message: String, style: TextStyle) {
    // The caller wraps this in a full-width box, so basicMarquee has a fixed width to scroll
    // within; maxLines = 1 keeps the message on one line.
    Text(
        text = message,
        style = style,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        modifier = Modifier.basicMarquee(),
    )
}

// Under the event title while this screen shares the user's location with the event.
@Composable
internal fun UserLocationShare(planetViewModel: PlanetViewModel) {
    // The label shows only when the state value is exactly true; both false and null hide it.
    if (planetViewModel.userLocationShareState.value == true) {
        Text(
            text = stringResource(R.string.locationSharing),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws a peer's last shared location as a round avatar marker ringed by text saying how long ago
 * it was sent. The H3 cell becomes a geographic point, and if that conversion yields null the
 * composable returns without drawing anything. The relative time is refreshed once a minute and
 * never reads less than one minute ago.
 */
@Composable
internal fun OnlineModePeerLocationAnnotation(
    peerId: String,
    locationSnapshot: OnlineModePeerLocationSnapshot,
) {
    // Keyed on the cell, so the conversion reruns only when the peer moves to another cell; the
    // elvis return exits the whole composable when no point comes back.
    val peerLocation = remember(locationSnapshot.payload.h3Cell) {
        H3Location.toGeoPoint(locationSnapshot.payload.h3Cell)
    } ?: return
    // Keyed on sentAtMillis, so each new snapshot resets the clock to the current time before the
    // ticking effect takes over.
    var nowMillis by remember(locationSnapshot.sentAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Refresh the relative time text once a minute.
    LaunchedEffect(locationSnapshot.sentAtMillis) {
        // The loop runs until its effect is cancelled, which happens when sentAtMillis changes or
        // the annotation leaves composition.
        while (true) {
            delay(60_000)
            nowMillis = System.currentTimeMillis()
        }
    }
    val relativeSentTimeText = remember(locationSnapshot.sentAtMillis, nowMillis) {
        // Elapsed time is floored at 60 000 ms before being turned back into a past instant, and
        // DateUtils formats it at minute resolution. A snapshot sent 20 s ago therefore reads as 1
        // minute ago, one sent 185 000 ms ago reads as 3 minutes ago, and a sender clock ahead of
        // ours, which makes elapsed negative, also reads as 1 minute ago.
        val elapsedMillis = nowMillis - locationSnapshot.sentAtMillis
        DateUtils.getRelativeTimeSpanString(
            nowMillis - elapsedMillis.coerceAtLeast(60_000L),
            nowMillis,
            DateUtils.MINUTE_IN_MILLIS,
        ).toString()
    }
    // The accessibility text fills the peer id and the relative time into a string resource and is
    // attached to the marker's outer box below.
    val peerLocationDescription = stringResource(
        R.string.online_mode_peer_location_description,
        peerId,
        relativeSentTimeText,
    )
    // The marker is centred on the point and may overlap other annotations and the location puck.
    ReactiveViewAnnotation(
        viewAnnotationOptions {
            geometry(Point.fromLngLat(peerLocation.longitude, peerLocation.latitude))
            annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
            allowOverlap(true)
            allowOverlapWithPuck(true)
            visible(true)
        },
    ) {
        // The avatar scales with the app's dimension scaling, and the outer box is 32 dp wider,
        // leaving a 16 dp band on each side where the circular time text is drawn.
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
                // OnlinePeerAvatarContent returns a composable lambda that is invoked at once
                // here; the marker size is passed as its dp value.
                OnlinePeerAvatarContent(locationSnapshot, markerSize.value)()
            }
        }
    }
}


/**
 * Draws one event marker, anchored at its bottom edge on the event's coordinates, with a label
 * that expands when the view model's expanded marker id equals "event:" followed by the event
 * code. Events whose longitude or latitude string is empty are skipped. The MainViewModel is
 * resolved from the activity-level store, so it is the shared instance.
 */
@SuppressLint("DefaultLocale")
@Composable
fun PlanetEventAnnotation(
    item: MapTransitionItem<EventResponse>,
    zoomVisible: Boolean,
    moveToFrontScore: Long,
    viewModel: PlanetViewModel,
) {
    // The context is cast to ViewModelStoreOwner, and its default creation extras are used when it
    // offers them, otherwise empty extras are passed; either way the resolved MainViewModel
    // belongs to that owner.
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

    // An empty coordinate string returns before any state is remembered, so such events add no
    // annotation at all.
    if (event.longitude == "" || event.latitude == "") {
        return
    }

    // key(eventCode) ties the remembered presentation to this event, so a reordered list does not
    // hand one event's animation state to another.
    key(event.eventCode) {
        // The presentation hides the marker when it is being removed or is out of zoom range, and
        // scales it about the bottom centre (0.5, 1) so it grows out of its anchor point.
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
                // moveToFrontScore sets this annotation's priority, which orders it against other
                // annotations it overlaps.
                priority(moveToFrontScore)
            },
            presentation = markerPresentation,
        ) {
            val localEvent = event

            val time = localEvent.eventTime

            val parsedTime = DateTimeUtils.parseDateTime(time)
            // The pattern is the locale's best layout for hours and minutes, using the "Hm"
            // skeleton under the 24-hour setting and "hm" otherwise, so 19:30 shows as 19:30 or as
            // 7:30 PM depending on the device.
            val pattern = DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(
                    Locale.getDefault(),
                    if (DateFormat.is24HourFormat(LocalContext.current)) "Hm" else "hm",
                )
            )
            val formattedTime = parsedTime.format(pattern)

            // The fallback description puts the formatted start time into a string resource and is
            // handed to the label first.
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
            // The expanded test uses the same "event:" prefix as eventId, which is also the format
            // visibleLabelIds uses in PlanetMapView.
            val isEventMarkerExpanded =
                viewModel.expandedMapMarkerId == "event:" + localEvent.eventCode
            // The label is visible only when it is in zoom range, not being removed, and the
            // presentation's own visible state is true. A click goes through onMapMarkerClicked
            // with the event id, and its callback opens the event only when participation is
            // available.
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
                        if (localEvent.isParticipationAvailable()) {
                            mainViewModel.clickOnShowEvent(localEvent, context)
                        }
                    }
                },
            )
        }
    }
}

// The map view of the planet screen. It wires the view models, location and heading
// sensing, and the map effects, then lays out the backdrops and overlays.
@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun PlanetMapView(isVisible: Boolean, showTopBackdrop: Boolean = true) {
    // Both view models come from the surrounding owner, so EventDetailView and the annotation
    // composables called below get the same instances.
    val viewModel: PlanetViewModel = viewModel()
    val mainViewModel: MainViewModel = viewModel()
    val activityPanelIsColumn = LocalActivityPanelIsColumn.current
    // panelOverlaysMap is true only when the activity panel is visible and drawn over the map
    // instead of beside it as a column; it disables map gestures and clears the selection further
    // down.
    val panelOverlaysMap = mainViewModel.isActivityPanelVisible() && !activityPanelIsColumn
    // One backdrop captures the map through progressiveBackdropSource; the top and bottom
    // backdrops each keep their own effect state.
    val backdrop = rememberProgressiveBackdrop()
    val backdropEffectState = remember { ProgressiveBackdropEffectState() }
    val bottomBackdropEffectState = remember { ProgressiveBackdropEffectState() }
    val onlineModeState by mainViewModel.onlineModeState.collectAsState()
    val squares by viewModel.currentDateSquares.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val appLocationManager = rememberAppLocationManager()
    val locationState by appLocationManager.state.collectAsState()
    // The permission entry gets visibility and privacy agreement, and the callback lets it refresh
    // the manager's state after the user answers.
    MapLocationEntryPermission(isVisible, locationState.isPrivacyPolicyAgreed, { appLocationManager.refreshState() })

    // One heading sensor exists per context, and the provider stops and starts it through the two
    // callbacks, so heading is read only while the provider asks for it.
    val headingSensor = remember(context) { MapHeadingSensor(context) }
    val mapLocationProvider = remember(headingSensor) {
        UnifiedMapLocationProvider(headingSensor::stop, headingSensor::start)
    }
    // Location on the map needs all three of privacy agreement, usable permission and an enabled
    // location service.
    val mapLocationAllowed =
        locationState.isPrivacyPolicyAgreed && locationState.hasUsableLocationPermission && locationState.isLocationServiceEnabled
    val hasFreshBestLocation = LocationCoordinator.isFresh(locationState.currentBestLocation)

    // Pushes the best fix into the provider whenever the fix or the permission changes. When
    // location is not allowed, or the fix is stale, the provider's lastLocation becomes null. If
    // the provider is started, every consumer gets the new value at once; the consumer list is
    // copied first so consumers added or removed during delivery do not disturb the loop.
    LaunchedEffect(mapLocationProvider, locationState.currentBestLocation, mapLocationAllowed) {
        val bestLocation = if (mapLocationAllowed) locationState.currentBestLocation else null
        if (!mapLocationProvider.isReleased) {
            mapLocationProvider.lastLocation =
                if (bestLocation != null && LocationCoordinator.isFresh(bestLocation)) bestLocation else null
            if (mapLocationProvider.isStarted) {
                for (consumer in mapLocationProvider.consumers.toList()) {
                    mapLocationProvider.deliverLocation(consumer)
                }
            }
        }
    }
    // The provider is released through LocationProviderDisposable when it leaves composition; the
    // release check in the effect above stops later updates from reaching it.
    DisposableEffect(mapLocationProvider) {
        LocationProviderDisposable(mapLocationProvider)
    }
    // On resume the provider is active only when the map is visible and location is allowed, and
    // every pause deactivates it. The observer is re-registered whenever a key changes, and
    // addObserver replays the events leading up to the owner's current state, so an already
    // resumed screen gets ON_RESUME straight away.
    DisposableEffect(mapLocationProvider, lifecycleOwner, isVisible, mapLocationAllowed) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapLocationProvider.setActive(isVisible && mapLocationAllowed)
                Lifecycle.Event.ON_PAUSE -> mapLocationProvider.setActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // returnCurrentPosition asks the next display fix to recentre the camera once.
    // hasMapContentActivated turns true on the first visible pass and stays true; it gates the
    // annotations and the hide-time cleanup below.
    var returnCurrentPosition by remember { mutableStateOf(false) }
    var hasMapContentActivated by remember { mutableStateOf(false) }

    // repeatOnLifecycle calls refreshMapContent each time the owner reaches RESUMED while the map
    // is visible, and cancels the block when the owner falls below RESUMED; a change of visibility
    // restarts the effect.
    LaunchedEffect(isVisible, lifecycleOwner) {
        if (isVisible) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.refreshMapContent()
            }
        }
    }
    // A refresh version of 0 means nothing has been published yet. For each later version, while
    // the map is visible, the last published square and unified content are handed to the view
    // model before the map content is refreshed.
    LaunchedEffect(mainViewModel.squareMapRefreshVersion, isVisible) {
        if (isVisible && mainViewModel.squareMapRefreshVersion != 0) {
            mainViewModel.lastPublishedSquareId?.let { viewModel.onSquarePublished(it) }
            mainViewModel.lastPublishedUnifiedContent?.let { viewModel.onUnifiedContentPublished(it) }
            viewModel.refreshMapContent()
        }
    }
    // A pending check-in detail opens only while visible. Without a content time it is simply
    // dropped. Otherwise the timeline moves to its second, the pending value is cleared, and the
    // camera focuses it at zoom 16 with the opening flag true. Clearing changes this effect's key,
    // so it restarts and returns early at null.
    LaunchedEffect(viewModel.pendingCheckinDetailToOpen, isVisible) {
        val pendingCheckinDetailToOpen = viewModel.pendingCheckinDetailToOpen ?: return@LaunchedEffect
        if (isVisible) {
            val contentTime = pendingCheckinDetailToOpen.contentTime
            if (contentTime == null) {
                viewModel.clearPendingCheckinDetailToOpen()
                return@LaunchedEffect
            }
            viewModel.selectTimelineSecond(contentTime.timelineSecond())
            viewModel.clearPendingCheckinDetailToOpen()
            viewModel.focusCheckin(pendingCheckinDetailToOpen, 16.0, true)
        }
    }

    // On API 30 and above an attribution context with a null tag is used for the location service;
    // older versions use the context itself.
    val locationContext = remember(context) {
        if (Build.VERSION.SDK_INT >= 30) context.createAttributionContext(null) else context
    }
    val locationManager = locationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    LaunchedEffect(isVisible) {
        if (isVisible && Build.VERSION.SDK_INT <= 34) {
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
    }

    // LocalData is created once, and the latest real location is read only at first composition,
    // so later saves do not move the initial centre.
    val localData = remember { LocalData() }
    val latestRealLocation = remember { localData.latestRealLocation }
    // Without a stored real location the longitude falls back to the view model's last value; when
    // the last pair equals the fixed pair in the condition, that same fixed longitude is used.
    val initialMapLongitude = remember {
        latestRealLocation?.longitude
            ?: if (viewModel.lastLongitude == 120.159938 && viewModel.lastLatitude == 30.2568907) {
                120.159938
            } else {
                viewModel.lastLongitude
            }
    }
    // Latitude follows the same rule: the stored real location first, then the view model's last
    // latitude, with the fixed latitude used when the last pair equals the fixed pair.
    val initialMapLatitude = remember {
        latestRealLocation?.latitude
            ?: if (viewModel.lastLongitude != 120.159938 || viewModel.lastLatitude != 30.2568907) {
                viewModel.lastLatitude
            } else {
                30.2568907
            }
    }
    // The viewport is created once at zoom 7 around the initial centre; all later camera moves go
    // through setCameraOptions, flyTo or easeTo on this same object.
    val mapViewportState = remember {
        MapViewportState().apply {
            setCameraOptions {
                center(Point.fromLngLat(initialMapLongitude, initialMapLatitude))
                zoom(7.0)
            }
        }
    }

    // mapCameraOptionsReset acts as a one-shot flag: it is cleared before the recentre on the last
    // known coordinates, which keeps the current zoom.
    LaunchedEffect(viewModel.mapCameraOptionsReset, isVisible) {
        if (isVisible && viewModel.mapCameraOptionsReset) {
            viewModel.mapCameraOptionsReset = false
            mapViewportState.setCameraOptions {
                center(Point.fromLngLat(viewModel.lastLongitude, viewModel.lastLatitude))
            }
        }
    }
    // Unlike the detail-to-open path this focuses without opening (flag false), and the pending
    // value is cleared before focusing so the restarted effect stops at null.
    LaunchedEffect(viewModel.pendingCheckinDetailToFocus, isVisible) {
        val pendingCheckinDetailToFocus = viewModel.pendingCheckinDetailToFocus ?: return@LaunchedEffect
        if (!isVisible) return@LaunchedEffect
        viewModel.clearPendingCheckinDetailToFocus()
        viewModel.focusCheckin(pendingCheckinDetailToFocus, 16.0, false)
    }
    // When the focus request comes from the content list while a panel covers the map, the
    // selection is cleared instead of moving the camera. Otherwise the camera flies for 700 ms to
    // the point, applying the zoom only when one is given, and the request is then consumed.
    LaunchedEffect(viewModel.checkinCameraFocus, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val checkinCameraFocus = viewModel.checkinCameraFocus ?: return@LaunchedEffect
        if (checkinCameraFocus.fromContentList && panelOverlaysMap) {
            viewModel.clearMapSelection()
            return@LaunchedEffect
        }
        val options = cameraOptions {
            center(Point.fromLngLat(checkinCameraFocus.longitude, checkinCameraFocus.latitude))
            checkinCameraFocus.zoom?.let { zoom(it) }
        }
        mapViewportState.flyTo(options, MapAnimationOptions.mapAnimationOptions { duration(700L) })
        viewModel.consumeCheckinCameraFocus()
    }
    // requestOpenComposer is consumed first, then the compose-post page opens in the activity
    // panel and the panel is expanded.
    LaunchedEffect(viewModel.requestOpenComposer, isVisible) {
        if (isVisible && viewModel.requestOpenComposer) {
            viewModel.requestOpenComposer = false
            mainViewModel.openActivityPanel(ActivityPanelPage.ComposePlanetPost)
            mainViewModel.setActivityPanelExpanded(true)
        }
    }
    // A pending planet action message is shown once through AppFeedback and then cleared, while
    // the map is visible.
    LaunchedEffect(viewModel.planetActionMessage, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val planetActionMessage = viewModel.planetActionMessage
        if (planetActionMessage != null) {
            AppFeedback.show(planetActionMessage)
            viewModel.planetActionMessage = null
        }
    }
    // Each new display fix is logged with the follow flag and its distance from the camera centre,
    // saved to the view model, and used for a pending recentre. Fixes are ignored while the map is
    // hidden.
    LaunchedEffect(locationState.displayLocation, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val displayLocation = locationState.displayLocation ?: return@LaunchedEffect
        val center = mapViewportState.cameraState?.center
        LocationDiagnostics.log(
            "planet",
            "display",
            LocationDiagnostics.describeFix(displayLocation) + " follow=" + returnCurrentPosition +
                " cameraOffsetM=" +
                center?.let { LocationDiagnostics.formatDistance(displayLocation, it.latitude(), it.longitude()) },
        )
        // The map's fallback location (default source) is shown, not kept as a fix.
        if (!displayLocation.isDefaultSource) {
            viewModel.lastLatitude = displayLocation.latitude
            viewModel.lastLongitude = displayLocation.longitude
            viewModel.lastLocationAccuracy = displayLocation.accuracy
        }
        // A set flag recentres the camera on this fix once and then clears itself, so later fixes
        // do not drag the camera.
        if (returnCurrentPosition) {
            mapViewportState.setCameraOptions {
                center(Point.fromLngLat(displayLocation.longitude, displayLocation.latitude))
            }
            returnCurrentPosition = false
        }
    }
    // Each resume while the map is visible refreshes the manager's state, which picks up changes
    // made in the system settings while the app was paused.
    DisposableEffect(lifecycleOwner, isVisible) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isVisible) {
                appLocationManager.refreshState()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Precise game tracking selects the PreciseGame mode; everything else uses Continuous
    // tracking.
    val trackingMode =
        if (viewModel.preciseGameTracking.value) LocationTrackingMode.PreciseGame else LocationTrackingMode.Continuous
    // Acquire and release are paired on the same captured isVisible, so a release happens only
    // after an acquire. A change of tracking mode disposes the old block, releasing, and runs a
    // new one that acquires with the new mode.
    DisposableEffect(lifecycleOwner, isVisible, trackingMode) {
        if (isVisible) {
            appLocationManager.acquire(LocationConsumer.PlanetMap, trackingMode)
        }
        onDispose {
            if (isVisible) {
                appLocationManager.release(LocationConsumer.PlanetMap)
            }
        }
    }

    val mapState = rememberMapState { }
    // Gestures require the map to be visible, the experience camera not locked, and no panel over
    // the map.
    val mapGesturesEnabled =
        planetMapGesturesEnabled(isVisible, viewModel.shouldLockExperienceCamera, panelOverlaysMap)
    // When a panel starts covering the map, any marker selection is cleared.
    LaunchedEffect(panelOverlaysMap) {
        if (panelOverlaysMap) {
            viewModel.clearMapSelection()
        }
    }
    // Scrolling, rotating and pinching follow mapGesturesEnabled, while pitch also needs the
    // experience tilt, so the map cannot be tilted outside a tilted experience.
    LaunchedEffect(mapGesturesEnabled, viewModel.isExperienceActive(), viewModel.shouldTiltExperienceCamera) {
        mapState.gesturesSettings = GesturesSettings {
            scrollEnabled = mapGesturesEnabled
            rotateEnabled = mapGesturesEnabled
            pinchToZoomEnabled = mapGesturesEnabled
            pitchEnabled = mapGesturesEnabled && viewModel.shouldTiltExperienceCamera
        }
    }
    val displayedCheckins by viewModel.displayedCheckins.collectAsState()
    // The style flag and the MapView reference are kept as state objects, not only as delegates,
    // so SpotlightEffect and the camera collector can read their current values later.
    val mapStyleLoadedState = remember { mutableStateOf(false) }
    var isMapStyleLoaded by mapStyleLoadedState
    var isMapReadyForReporting by remember { mutableStateOf(false) }
    val mapViewState = remember { mutableStateOf<MapView?>(null) }
    var mapViewRef by mapViewState
    // regularCamera holds the user's own camera while a borrowed view is shown; it is null
    // whenever no borrowed view is open.
    var regularCamera by remember { mutableStateOf<CameraOptions?>(null) }

    // Borrowed views come from the main view model; the channel for a destination is looked up
    // each composition and keys the effect below.
    val borrowedDestination = mainViewModel.borrowedPlanetDestination
    val borrowedChannel = mainViewModel.borrowedChannelFor(borrowedDestination)
    // Entering a borrowed view saves the camera once: from the live MapView, else from the
    // viewport state, else the initial centre at zoom 7 with no bearing or pitch. The view model
    // then enters the borrowed planet map for that mode, or the borrowed channel. When the
    // destination clears and a camera was saved, the view model leaves the borrowed view and the
    // saved camera is restored.
    LaunchedEffect(isVisible, borrowedDestination, borrowedChannel) {
        if (borrowedDestination != null) {
            if (regularCamera == null && !viewModel.isBorrowedView()) {
                val cameraState = mapViewRef?.mapboxMap?.cameraState ?: mapViewportState.cameraState
                regularCamera =
                    cameraState?.let {
                        CameraOptions.Builder()
                            .center(it.center)
                            .zoom(it.zoom)
                            .bearing(it.bearing)
                            .pitch(it.pitch)
                            .padding(it.padding)
                            .build()
                    } ?: CameraOptions.Builder()
                        .center(Point.fromLngLat(initialMapLongitude, initialMapLatitude))
                        .zoom(7.0)
                        .bearing(0.0)
                        .pitch(0.0)
                        .build()
            }
            if (borrowedDestination is NavigationDestination.PlanetMap) {
                viewModel.enterBorrowedPlanetMap(borrowedDestination.mode, mainViewModel.observableUser.userCode)
            } else if (borrowedChannel != null) {
                viewModel.enterBorrowedChannel(borrowedChannel)
            }
        } else if (regularCamera != null) {
            val camera = regularCamera
            viewModel.leaveBorrowedView()
            if (camera != null) {
                mapViewportState.setCameraOptions(camera)
            }
            regularCamera = null
        }
        // While visible, content is marked activated, check-ins and squares load for the selected
        // date, the user's own content loads only outside a borrowed view, and request dispatch is
        // turned on. Once hidden, content pauses and dispatch stops.
        if (isVisible) {
            hasMapContentActivated = true
            viewModel.loadCheckinsForDate(viewModel.selectedMapDate)
            viewModel.loadSquaresForDate(viewModel.selectedMapDate)
            if (borrowedDestination == null) {
                viewModel.loadOwnMapContent()
            }
            viewModel.mapRequestDispatchEnabled = true
        } else {
            viewModel.pauseMapContent()
            viewModel.mapRequestDispatchEnabled = false
            // A borrowed view that is still open without a destination is left once the map hides,
            // but only after content has been activated at least once.
            if (borrowedDestination == null && hasMapContentActivated && viewModel.isBorrowedView()) {
                viewModel.leaveBorrowedView()
            }
        }
    }
    // Once the map is hidden, let it release memory after the fade-out.
    LaunchedEffect(isVisible, mapViewRef, hasMapContentActivated) {
        // The wait matches the small fade-out duration. If the map becomes visible again first,
        // the effect is cancelled and memory is not reduced.
        val view = mapViewRef
        if (isVisible || !hasMapContentActivated || view == null) return@LaunchedEffect
        delay(FcMotion.smallMovementDurationMillis.toLong())
        view.mapboxMap.reduceMemoryUse()
    }

    // measuredMapSize changes on every layout, while settledMapSize follows it 120 ms after the
    // last change. Each new size restarts the delay, so a run of resizes commits only the final
    // size, and the effects keyed on the settled size do not rerun every frame.
    var measuredMapSize by remember { mutableStateOf(IntSize.Zero) }
    var settledMapSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(measuredMapSize) {
        delay(120L)
        settledMapSize = measuredMapSize
    }

    // loadedRiveObjects maps an object id to whether its Rive animation has loaded; the experience
    // layers and emoji annotations read it.
    val loadedRiveObjects = remember { mutableStateMapOf<String, Boolean>() }
    val adventurePresentation = remember { ExperienceMapPresentation() }
    var adventureFrames by remember { mutableStateOf(emptyList<ExperienceMapPresentation.Frame>()) }
    // Drives the experience object animation. When no experience is active, all entries and frames
    // are cleared. Otherwise the new ring objects are matched by id against the current entries:
    // entries whose objects change get update or appear animations, ids that vanish get a
    // disappear animation, and a frame loop then runs until nothing is moving.
    LaunchedEffect(
        isVisible,
        viewModel.isExperienceActive(),
        viewModel.experienceRuntimeState,
        SolarThemeController.activePhase,
    ) {
        if (!isVisible) return@LaunchedEffect
        if (!viewModel.isExperienceActive()) {
            adventurePresentation.entries.clear()
            adventurePresentation.updateFrames(SystemClock.uptimeMillis())
            adventureFrames = emptyList()
            return@LaunchedEffect
        }
        val objects = ExperienceMapPresentation.buildRingObjects(viewModel.experienceRuntimeState)
        val now = SystemClock.uptimeMillis()
        val entries = adventurePresentation.entries
        // Frames are advanced to now before they are read, so previousFrames holds each object's
        // drawn state at this instant and new animations start from where it is drawn.
        adventurePresentation.updateFrames(now)
        val previousFrames = adventurePresentation.frames.associateBy { it.obj.id }
        val nextObjects = objects.associateBy { it.id }
        for ((key, obj) in nextObjects) {
            val entry = entries[key]
            val frame = previousFrames[key]
            val animation = obj.animation ?: GeoGameAnimation()
            if (entry != null && frame != null) {
                // When stripShape gives the same value for the old target and the new object, and
                // the entry is not leaving, only the target is swapped, without restarting any
                // animation.
                if (ExperienceMapPresentation.stripShape(entry.target) == ExperienceMapPresentation.stripShape(obj) &&
                    !entry.removing
                ) {
                    entry.target = obj
                } else {
                    val fromCenter = entry.target.shape?.center
                    val toCenter = obj.shape?.center
                    // A looping object that jumps back along its path restarts without an update animation.
                    var wrapsAround = false
                    // Both centres are [lat, lng] pairs projected onto the loop's from-to segment
                    // as t = ((p - from) · d) / |d|². For a segment from lng 0 to lng 10 at equal
                    // latitude, an old centre at lng 9 gives 0.9 and a new one at lng 1 gives 0.1;
                    // since 0.1 is less than 0.9 - 1e-6 the move counts as a wrap. A zero-length
                    // segment is skipped.
                    if (fromCenter != null && fromCenter.size == 2 && toCenter != null && toCenter.size == 2) {
                        val fromLat = fromCenter[0]
                        val fromLng = fromCenter[1]
                        val toLat = toCenter[0]
                        val toLng = toCenter[1]
                        val motion = ExperienceMapSupport.parseLoopMotion(obj.motion)
                        val from = motion?.from
                        val to = motion?.to
                        if (from != null && to != null) {
                            val deltaLat = to.lat - from.lat
                            val deltaLng = to.lng - from.lng
                            val lengthSquared = deltaLng * deltaLng + deltaLat * deltaLat
                            if (!(lengthSquared <= 0.0)) {
                                val previousProgress =
                                    ((fromLng - from.lng) * deltaLng + (fromLat - from.lat) * deltaLat) / lengthSquared
                                val nextProgress =
                                    ((toLng - from.lng) * deltaLng + (toLat - from.lat) * deltaLat) / lengthSquared
                                wrapsAround = nextProgress < previousProgress - 1e-06
                            }
                        }
                    }
                    // A wrap gets an empty phase, so the object jumps to its restart point instead
                    // of animating back across its path; any other change uses the object's update
                    // phase.
                    val phase = if (wrapsAround) GeoGameAnimationPhase() else animation.phase("update")
                    entries[key] = ExperienceMapPresentation.Entry(frame, obj, now, phase)
                }
            } else {
                // A new object starts from opacity 0 and fades in with its appear phase, except
                // when the phase effect is "none", where it starts fully opaque.
                val phase = animation.phase("appear")
                val opacity = if (phase.effect == "none") 1.0 else 0.0
                val style = ExperienceMapPresentation.resolveStyle(obj)
                val appearing = ExperienceMapPresentation.Frame(obj, opacity, false, style)
                entries[key] = ExperienceMapPresentation.Entry(appearing, obj, now, phase)
            }
        }
        // filterKeys returns a new map, so the loop can safely mutate entries. Each missing id is
        // switched to its disappear phase once, starting from its last frame; an entry with no
        // previous frame is left as it is.
        for ((key, entry) in entries.filterKeys { it !in nextObjects }) {
            if (!entry.removing) {
                val frame = previousFrames[key] ?: continue
                entry.from = frame
                entry.target = frame.obj
                entry.start = now
                val animation = frame.obj.animation ?: GeoGameAnimation()
                entry.phase = animation.phase("disappear")
                entry.removing = true
            }
        }
        adventurePresentation.updateFrames(now)
        // When system animators are off, frames are computed 10 001 ms ahead, which finishes any
        // animation shorter than that at once, so the loop ends after one pass.
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        // The loop publishes frames about every 33 ms until updateFrames reports that nothing is
        // animating; any key change cancels it part way.
        while (true) {
            val animating =
                adventurePresentation.updateFrames(SystemClock.uptimeMillis() + if (animatorsEnabled) 0 else 10001)
            adventureFrames = adventurePresentation.frames
            if (!animating) break
            delay(33L)
        }
    }

    // ownedEventSharingGroup records the group this screen started sharing with, so the screen
    // only stops sharing it started itself.
    var ownedEventSharingGroup by remember { mutableStateOf<String?>(null) }
    val shapeLayerController = remember { ExperienceShapeLayerController() }
    val decorativeMotionEnabled = rememberDecorativeMotionEnabled()
    // The shape layer animates only while resumed, visible and with decorative motion enabled; it
    // is paused on pause and on dispose.
    DisposableEffect(shapeLayerController, lifecycleOwner, isVisible, decorativeMotionEnabled) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> shapeLayerController.setPaused(!(isVisible && decorativeMotionEnabled))
                Lifecycle.Event.ON_PAUSE -> shapeLayerController.setPaused(true)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            shapeLayerController.setPaused(true)
        }
    }
    val modelLayerController = remember { ExperienceModelLayerController() }
    val coroutineScope = rememberCoroutineScope()
    val userCode = mainViewModel.observableUser.userCode
    val sessionGeneration = mainViewModel.unifiedContentService.sessionGeneration
    // The scene is rebuilt when the user or session generation changes. Its refresh callback
    // checks that both still match the captured values, so a scene from an old session cannot
    // refresh content for a new one.
    val characterScene = remember(userCode, sessionGeneration) {
        CharacterScene(context, coroutineScope, userCode) {
            if (mainViewModel.observableUser.userCode == userCode &&
                mainViewModel.unifiedContentService.sessionGeneration == sessionGeneration
            ) {
                viewModel.refreshMapContent()
            }
        }
    }
    // The scene is released when it is replaced or leaves composition.
    DisposableEffect(characterScene) {
        onDispose { characterScene.release() }
    }
    // The scene is told the visibility together with whether the owner is resumed, on every resume
    // and pause.
    DisposableEffect(characterScene, lifecycleOwner, isVisible) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> characterScene.updateVisibility(isVisible, true)
                Lifecycle.Event.ON_PAUSE -> characterScene.updateVisibility(isVisible, false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The scene is hidden when the map is hidden, or when runtime state remains but the experience
    // is inactive; it gets objects only while the experience is active and the map visible, and
    // the "planet" tag whenever runtime state exists. The failed URLs are copied so the key
    // compares their contents.
    LaunchedEffect(
        characterScene,
        isVisible,
        viewModel.isExperienceActive(),
        viewModel.experienceRuntimeState,
        viewModel.experienceFailedModelUrls.toList(),
    ) {
        val experienceRuntimeState = viewModel.experienceRuntimeState
        val sceneTag = if (experienceRuntimeState != null) "planet" else null
        val hidden = !isVisible || !viewModel.isExperienceActive() && experienceRuntimeState != null
        val objects =
            if (viewModel.isExperienceActive() && isVisible) {
                ExperienceMapPresentation.buildRingObjects(experienceRuntimeState)
            } else {
                emptyList()
            }
        characterScene.update(objects, viewModel.experienceFailedModelUrls.toSet(), sceneTag, hidden)
    }
    // On leaving composition, all three layer controllers are cleared, and if this screen still
    // owns an event sharing group, the share is marked closed.
    val seriesConnectorLayerController = remember { SeriesConnectorLayerController() }
    DisposableEffect(Unit) {
        onDispose {
            shapeLayerController.clear()
            modelLayerController.clear()
            seriesConnectorLayerController.clear()
            if (ownedEventSharingGroup != null) {
                viewModel.userLocationShareOpen = false
            }
        }
    }
    // Starting an experience, or each overview request, eases the camera for 550 ms to the last
    // coordinates at zoom 16, with pitch 50 when tilt is on and 0 otherwise.
    LaunchedEffect(viewModel.isExperienceActive(), viewModel.experienceOverviewRequest, isVisible) {
        if (isVisible && viewModel.isExperienceActive()) {
            val options = cameraOptions {
                center(Point.fromLngLat(viewModel.lastLongitude, viewModel.lastLatitude))
                zoom(16.0)
                pitch(if (viewModel.shouldTiltExperienceCamera) 50.0 else 0.0)
            }
            mapViewportState.easeTo(options, MapAnimationOptions.mapAnimationOptions { duration(550L) })
        }
    }

    val areaFrame = viewModel.planetAreaFrame
    val screen = LocalConfiguration.current
    var framedAreaId by remember { mutableStateOf<Long?>(null) }
    // Each area frame id is framed at most once, and only while the map is visible with an
    // experience active. The id is recorded before the camera is computed, so a frame that yields
    // no camera is not retried.
    LaunchedEffect(areaFrame?.id, isVisible) {
        val frame = areaFrame ?: return@LaunchedEffect
        if (isVisible && viewModel.isExperienceActive()) {
            val framed = framedAreaId
            if (framed == null || framed != frame.id) {
                framedAreaId = frame.id
                val widthDp = screen.screenWidthDp.toDouble()
                val heightDp = screen.screenHeightDp.toDouble()
                var camera: ActivityAreaCamera? = null
                // The screen size in dp must be positive, otherwise no camera is computed.
                if (!(widthDp <= 0.0) && !(heightDp <= 0.0)) {
                    val lats = ArrayList<Double>()
                    val lngs = ArrayList<Double>()
                    for (range in frame.ranges) {
                        val shape = ExperienceMapSupport.buildShape(range, ExperienceMapSupport.buildShapeStyle(range))
                        when (val geometry = shape?.geometry) {
                            is CaGeometry.Circle -> {
                                // A circle adds its bounding box. latDelta is the radius over 111
                                // 320 m per degree; lngDelta divides it by cos(latitude), floored
                                // at 0.01. A 500 m radius at latitude 60 gives about 0.00449
                                // degrees of latitude and 0.00898 of longitude.
                                val latDelta = geometry.radiusMeters / 111320.0
                                var latCos = cos(geometry.lat * 3.141592653589793 / 180)
                                if (latCos < 0.01) latCos = 0.01
                                val lngDelta = latDelta / latCos
                                lats.addAll(listOf(geometry.lat - latDelta, geometry.lat + latDelta))
                                lngs.addAll(listOf(geometry.lng - lngDelta, geometry.lng + lngDelta))
                            }
                            is CaGeometry.Poly -> {
                                // Polygon points are read as [lat, lng]; points with fewer than
                                // two values are skipped.
                                for (point in geometry.points.filter { it.size >= 2 }) {
                                    lats.add(point[0])
                                    lngs.add(point[1])
                                }
                            }
                            null -> Unit
                        }
                    }
                    if (lats.isNotEmpty()) {
                        val playerLat = frame.playerLat
                        val playerLng = frame.playerLng
                        // The player's position joins the box only when both values are finite and
                        // not both zero.
                        if (playerLat != null && playerLng != null &&
                            !playerLat.isInfinite() && !playerLat.isNaN() &&
                            !playerLng.isInfinite() && !playerLng.isNaN() &&
                            (playerLat != 0.0 || playerLng != 0.0)
                        ) {
                            lats.add(playerLat)
                            lngs.add(playerLng)
                        }
                        // The centre is the middle of the box. Each span is 1.8 times the box size
                        // in degrees, clamped between about 0.0018 and 0.06 degrees, then
                        // converted at 111 320 m per degree, which gives roughly 200 m to 6 679 m.
                        val centerLat = (lats.max() + lats.min()) / 2
                        val centerLng = (lngs.max() + lngs.min()) / 2
                        val latSpanMeters =
                            minOf(0.06, maxOf(0.0017966223499820337, (lats.max() - lats.min()) * 1.8)) * 111320.0
                        val lngSpanMeters =
                            minOf(0.06, maxOf(0.0017966223499820337, (lngs.max() - lngs.min()) * 1.8)) * 111320.0
                        val centerCos = cos(3.141592653589793 * centerLat / 180)
                        val metersPerDpAtZoomZero = (if (centerCos < 0.01) 0.01 else centerCos) * 78271.517
                        // Each axis gives log2(screen dp × metres per dp at zoom 0 ÷ span), and
                        // the tighter axis wins, clamped to 2–20. At the equator, 800 dp of height
                        // over a 1 000 m span gives log2(62 617), about 15.9.
                        val zoom = minOf(
                            ln(heightDp * metersPerDpAtZoomZero / latSpanMeters) / ln(2.0),
                            ln(metersPerDpAtZoomZero * widthDp / lngSpanMeters) / ln(2.0),
                        ).coerceIn(2.0, 20.0)
                        camera = ActivityAreaCamera(centerLat, centerLng, zoom)
                    }
                }
                // With no usable geometry the camera stays where it is.
                if (camera == null) return@LaunchedEffect
                val options = cameraOptions {
                    center(Point.fromLngLat(camera.lng, camera.lat))
                    zoom(camera.zoom)
                    pitch(if (viewModel.shouldTiltExperienceCamera) 50.0 else 0.0)
                }
                mapViewportState.easeTo(options, MapAnimationOptions.mapAnimationOptions { duration(550L) })
            }
        }
    }

    // Pitch follows the experience: 50 or 0 while it is active depending on tilt, back to 0 on the
    // pass right after it ends, and unchanged otherwise. wasAdventureCamera remembers the previous
    // state between passes.
    var wasAdventureCamera by remember { mutableStateOf(false) }
    val isAdventureCamera = viewModel.isExperienceActive()
    val tiltAdventureCamera = viewModel.shouldTiltExperienceCamera
    LaunchedEffect(isAdventureCamera, tiltAdventureCamera, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val pitch: Double? =
            if (isAdventureCamera) {
                if (tiltAdventureCamera) 50.0 else 0.0
            } else if (wasAdventureCamera) {
                0.0
            } else {
                null
            }
        wasAdventureCamera = isAdventureCamera
        if (pitch == null) return@LaunchedEffect
        val options = cameraOptions { pitch(pitch) }
        mapViewportState.easeTo(options, MapAnimationOptions.mapAnimationOptions { duration(550L) })
    }

    // The event map is open only for the user's own view with an opened live event code.
    val isOpenEventMap = !viewModel.isBorrowedView() && viewModel.openedLiveEventCode != null
    // Post points exist only for user posts or a borrowed view, outside experiences and the event
    // map. Coordinates come back as (lat, lng) and are stored as (lng, lat) points. Squares are
    // put after check-ins, so a square sharing a check-in's code replaces it.
    val postPoints: Map<String, Point> =
        if (!viewModel.isExperienceActive() && !isOpenEventMap &&
            (viewModel.isBorrowedView() || viewModel.contentFilter == PlanetContentFilter.USER_POSTS)
        ) {
            buildMap {
                for (detail in displayedCheckins) {
                    val coordinates = checkinLatLng(detail)
                    if (coordinates != null) {
                        put(detail.checkinCode, Point.fromLngLat(coordinates.second, coordinates.first))
                    }
                }
                for (square in squares) {
                    val coordinates = squareLatLng(square)
                    if (coordinates != null) {
                        put(square.contentCode, Point.fromLngLat(coordinates.second, coordinates.first))
                    }
                }
            }
        } else {
            emptyMap()
        }
    // Each post's emoji is the first grapheme of its text, keyed by code, so the route
    // presentation and the layout can size stickers.
    val markerEmojis = remember(displayedCheckins, squares) {
        buildMap {
            for (detail in displayedCheckins) {
                put(detail.checkinCode, detail.textContent.firstGrapheme())
            }
            for (square in squares) {
                put(square.contentCode, square.textContent.firstGrapheme())
            }
        }
    }
    // Routes come from the post points, the emoji lookup and the view model's series for each
    // post; markers are then laid out against them.
    val routePresentation =
        buildPresentation(postPoints, markerEmojis::get, viewModel::mapSeriesForContent)
    // The camera collector writes the zoom here in 0.25 steps, which bounds how often postLayout
    // is rebuilt.
    val mapZoomState = remember { mutableStateOf<Double?>(null) }
    val currentMapZoom by mapZoomState
    // A selected check-in takes precedence; otherwise the selected square's content code is used,
    // or null when that square is not in the list.
    val selectedPostCode =
        viewModel.selectedCheckin?.checkinCode
            ?: viewModel.selectedSquarePostId?.let { id -> squares.firstOrNull { it.id == id }?.contentCode }
    val squareMarkerSize = scaledDimension(64.dp).value.toDouble()
    val markerBadgeExtent = scaledDimension(20.dp).value.toDouble()
    val emojiStickerExtent = 2 * (scaledDimension(25.dp).value * 0.68)
    val seriesRoutes = routePresentation.routes
    // The layout is built only once a zoom is known and there are points. A check-in with
    // non-blank text uses the decoration block size, others 64; squares use the scaled pin size.
    // The size callback gives the emoji sticker extent to posts with an emoji and the badge extent
    // to the rest.
    val postLayout = remember(postPoints, seriesRoutes, currentMapZoom, selectedPostCode, displayedCheckins, squares) {
        val zoom = currentMapZoom
        if (zoom != null && postPoints.isNotEmpty()) {
            val candidates = buildList {
                for (detail in displayedCheckins) {
                    val point = postPoints[detail.checkinCode]
                    if (point != null) {
                        val textContent = detail.textContent
                        val markerSize =
                            if (textContent != null && !textContent.isBlank()) checkinMarkerDecorationBlock.value.toDouble() else 64.0
                        add(PlanetPostCandidate(detail.checkinCode, point, markerSize, detail.contentTime?.anchor))
                    }
                }
                for (square in squares) {
                    val point = postPoints[square.contentCode]
                    if (point != null) {
                        add(PlanetPostCandidate(square.contentCode, point, squareMarkerSize, square.contentTime?.anchor))
                    }
                }
            }
            PlanetPostLayout.build(candidates, routePresentation.routes, zoom, selectedPostCode, squareMarkerSize) { code: String ->
                if (markerEmojis[code] != null) emojiStickerExtent else markerBadgeExtent
            }
        } else {
            PlanetPostLayout()
        }
    }
    // Routes are narrowed to what survives the layout, and the resulting pin numbers feed the
    // square and check-in annotations.
    val seriesPresentation = routePresentation.filterForLayout(postLayout)
    // A pack opening flies the camera to its centre and zoom.
    val onMarkerFocus = { opening: PlanetPostLayout.Opening ->
        mapViewportState.flyTo(cameraOptions { center(opening.center); zoom(opening.zoom) })
    }
    // The route gaps add 7 dp of margin to the label height and to the sticker radius (scaled 25
    // dp times 0.68, plus 2).
    val routeLabelGap = scaledDimension(10.dp).value + 7.0
    val routeStickerGap = scaledDimension(25.dp).value * 0.68 + 2.0 + 7.0
    val routeBadgeSize = scaledDimension(38.dp).value.toDouble()
    val gameMarkers by viewModel.planetGameDiscovery.markers.collectAsState()
    // Any change of date, filter, display mode, experience, event map or visibility collapses the
    // expanded marker; this also runs on first composition.
    LaunchedEffect(
        viewModel.selectedMapDate,
        viewModel.contentFilter,
        viewModel.planetDisplayMode,
        viewModel.isExperienceActive(),
        isOpenEventMap,
        isVisible,
    ) {
        viewModel.collapseExpandedMapMarker()
    }
    // Labels exist only in the visible, own, events-filtered view with no experience or event map.
    // Ids use the same "event:" and "game:" prefixes as expandedMapMarkerId.
    val visibleLabelIds: Set<String> =
        if (isVisible && !viewModel.isExperienceActive() && !isOpenEventMap && !viewModel.isBorrowedView() &&
            viewModel.contentFilter == PlanetContentFilter.EVENTS
        ) {
            viewModel.events.map { "event:" + it.eventCode }.toSet() + gameMarkers.map { "game:" + it.gameId }
        } else {
            emptySet()
        }
    // If the expanded marker is no longer among the visible labels, it is collapsed; a null id
    // also triggers the call.
    LaunchedEffect(visibleLabelIds) {
        if (viewModel.expandedMapMarkerId !in visibleLabelIds) {
            viewModel.collapseExpandedMapMarker()
        }
    }
    // When the first upcoming event changes to one other than the opened event, the opened code is
    // cleared, which closes the event map.
    LaunchedEffect(viewModel.upcomingEvents.firstOrNull()?.eventCode) {
        val openedLiveEventCode = viewModel.openedLiveEventCode
        if (openedLiveEventCode != viewModel.upcomingEvents.firstOrNull()?.eventCode) {
            viewModel.openedLiveEventCode = null
        }
    }

    // eventLocationSharingGroupToResume remembers a group whose sharing was paused by hiding the
    // map, so it can be restarted on return.
    var eventLocationSharingGroupToResume by remember { mutableStateOf<String?>(null) }
    val currentEventGroupCode = viewModel.upcomingEvents.firstOrNull { it.eventCode == viewModel.openedLiveEventCode }?.groupCode
    LaunchedEffect(
        isVisible,
        isOpenEventMap,
        currentEventGroupCode,
        locationState.hasUsableLocationPermission,
        locationState.isLocationServiceEnabled,
    ) {
        // On hiding: if the event map is open and this screen owns the active sharing, the group
        // to resume is recorded, taken from the global code or, when that is blank, the current
        // event's group. Owned sharing is then marked closed; ownership itself is kept.
        if (!isVisible) {
            val ownsSharing = ownedEventSharingGroup != null &&
                EltaTecApplication.locationSharingToCode == ownedEventSharingGroup
            eventLocationSharingGroupToResume =
                if (isOpenEventMap && ownsSharing) {
                    EltaTecApplication.locationSharingToCode.takeUnless { it.isBlank() } ?: currentEventGroupCode
                } else {
                    null
                }
            if (ownsSharing) {
                viewModel.userLocationShareOpen = false
                viewModel.userLocationShareState.value = false
            }
            return@LaunchedEffect
        }
        // Outside the event map, the resume is dropped, owned sharing is closed with its peer
        // locations cleared, and ownership is forgotten.
        if (!isOpenEventMap) {
            eventLocationSharingGroupToResume = null
            if (ownedEventSharingGroup != null &&
                EltaTecApplication.locationSharingToCode == ownedEventSharingGroup
            ) {
                viewModel.userLocationShareOpen = false
                viewModel.userLocationShareState.value = false
                viewModel.peerLocations.clear()
            }
            ownedEventSharingGroup = null
            return@LaunchedEffect
        }
        // Sharing needs the opened event's group; resumeGroup defaults to it when nothing is
        // waiting to resume.
        val groupCode = currentEventGroupCode ?: return@LaunchedEffect
        val resumeGroup = eventLocationSharingGroupToResume ?: groupCode
        if (locationState.hasUsableLocationPermission && locationState.isLocationServiceEnabled) {
            // Already sharing to this group: nothing to do.
            if (viewModel.userLocationShareOpen && EltaTecApplication.locationSharingToCode == groupCode) {
                return@LaunchedEffect
            }
            // A paused group that differs from the current one is dropped without starting
            // anything, so returning to another event does not resume the old share.
            if (groupCode != resumeGroup) {
                eventLocationSharingGroupToResume = null
                return@LaunchedEffect
            }
            // Sharing started elsewhere to a different group is left alone.
            if (!EltaTecApplication.locationSharingToCode.isBlank() &&
                EltaTecApplication.locationSharingToCode != ownedEventSharingGroup
            ) {
                return@LaunchedEffect
            }
            // Starts sharing for the opened event and then records the group as both owned and the
            // global sharing target, marking the share open.
            viewModel.liveEventService.startLocationSharing(viewModel.openedLiveEventCode ?: "")
            ownedEventSharingGroup = resumeGroup
            EltaTecApplication.locationSharingToCode = resumeGroup
            viewModel.userLocationShareOpen = true
            viewModel.userLocationShareState.value = true
            eventLocationSharingGroupToResume = null
        }
    }

    val density = LocalDensity.current
    // The top chrome is two scaled tab heights; the bottom chrome is the same except beside a
    // column panel, where it is zero.
    val topChromePx = with(density) { (scaledDimension(TabHeight) * 2f).toPx() }.toDouble()
    val bottomChromeHeight = if (activityPanelIsColumn) 0.dp else scaledDimension(TabHeight) * 2f
    val bottomChromePx = with(density) { bottomChromeHeight.toPx() }.toDouble()
    val activityColumnReach = LocalActivityColumnReach.current
    val activityColumnReachPx = with(density) { activityColumnReach.roundToPx() }
    // rememberUpdatedState lets camera callbacks read the latest column reach without
    // resubscribing.
    val activityColumnReachState = rememberUpdatedState(activityColumnReachPx)
    val currentActivityColumnReachPx by activityColumnReachState
    // The puck replaces Mapbox's location component during experiences and on the event map.
    val showAvatarPuck = isVisible && (viewModel.isExperienceActive() || isOpenEventMap)
    var avatarPuckPlacement by remember { mutableStateOf<AvatarPuckPlacement?>(null) }
    var mapRotationOffset by remember { mutableFloatStateOf(0f) }
    val avatarPuckSizePx = with(density) { scaledDimension(45.dp).toPx() }
    val avatarPuckEdgePx = with(density) { 18.dp.toPx() }
    // The placement is computed now and again on every camera change; the bearing is stored so the
    // puck's heading can subtract the map rotation. A change of any key cancels the subscription
    // and starts over.
    DisposableEffect(
        showAvatarPuck,
        mapViewRef,
        locationState.displayLocation,
        topChromePx,
        bottomChromePx,
        measuredMapSize,
        avatarPuckSizePx,
        activityColumnReachPx,
    ) {
        val mapView = mapViewRef
        val location = locationState.displayLocation
        // Without a puck, a MapView or a location, the placement is cleared and nothing is
        // subscribed.
        if (!showAvatarPuck || mapView == null || location == null) {
            avatarPuckPlacement = null
            onDispose { }
        } else {
            val update = {
                val map = mapView.mapboxMap
                mapRotationOffset = map.cameraState.bearing.toFloat()
                avatarPuckPlacement = avatarPuckPlacementFor(
                    mapView,
                    location,
                    topChromePx,
                    bottomChromePx,
                    avatarPuckSizePx,
                    avatarPuckEdgePx,
                    currentActivityColumnReachPx,
                )
            }
            update()
            val cameraSubscription = mapView.mapboxMap.subscribeCameraChanged { update() }
            onDispose { cameraSubscription.cancel() }
        }
    }
    val activeEventCode =
        if (isVisible && isOpenEventMap) viewModel.openedLiveEventCode else null
    // While the event map is visible, the opened live event is watched; a null code watches
    // nothing.
    LaunchedEffect(activeEventCode) {
        if (activeEventCode != null) {
            viewModel.liveEventService.watchLiveEvent(activeEventCode)
        }
    }

    // Mapbox is initialised once; when that fails, no map is composed and only the background
    // shows.
    val canShowMap = remember { MapboxInitHelper.initialize(context) }
    // A texture view is used, with the pixel ratio taken from the screen density.
    val mapInitOptions = remember {
        ComposeMapInitOptions(
            pixelRatio = context.resources.displayMetrics.density,
            textureView = true,
            mapName = "PlanetMap",
        )
    }
    val solarPhase = SolarThemeController.activePhase
    // Visibility and readiness are written to the main view model and reported; hiding the map
    // also drops any pending ready report.
    LaunchedEffect(isVisible, canShowMap, isMapReadyForReporting) {
        val mapVisible = isVisible && canShowMap
        val mapReady = canShowMap && isMapReadyForReporting
        mainViewModel.planetMapVisible = mapVisible
        mainViewModel.planetMapReady = mapReady
        if (!mapVisible) {
            mainViewModel.pendingMapReadyReport = null
        }
        mainViewModel.reportPlanetMapState()
    }
    // Leaving composition reports the map as neither visible nor ready.
    DisposableEffect(mainViewModel) {
        onDispose {
            mainViewModel.planetMapVisible = false
            mainViewModel.planetMapReady = false
            mainViewModel.reportPlanetMapState()
        }
    }
    // The style starts with the theme and light preset for the current solar phase, and with place
    // labels and admin boundaries off; the effect below keeps theme and light in step with later
    // phases.
    val socialMapStyleState = rememberStandardStyleState {
        configurationsState.theme = solarPhase.toThemeValue()
        configurationsState.showPlaceLabels = BooleanValue(false)
        configurationsState.showAdminBoundaries = BooleanValue(false)
        configurationsState.lightPreset = solarPhase.toLightPreset()
    }
    LaunchedEffect(solarPhase) {
        socialMapStyleState.configurationsState.theme = solarPhase.toThemeValue()
        socialMapStyleState.configurationsState.lightPreset = solarPhase.toLightPreset()
    }

    // Children draw in order: background, map, backdrops, loading cover, puck, then overlays, so
    // each layer sits above the one before.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier =
                Modifier
                    .extendsUnderActivityColumn()
                    .fillMaxSize()
                    .background(FcColors.background),
        )
        if (canShowMap) {
            // A map tap collapses the expanded marker and returns false, leaving the click
            // unconsumed; a long press returns true and is consumed with no action.
            MapboxMap(
                modifier =
                    Modifier
                        .extendsUnderActivityColumn()
                        .fillMaxSize()
                        .onSizeChanged { measuredMapSize = it }
                        .progressiveBackdropSource(backdrop, isVisible),
                composeMapInitOptions = mapInitOptions,
                compass = { },
                scaleBar = { },
                mapViewportState = mapViewportState,
                mapState = mapState,
                onMapClickListener = { _ ->
                    viewModel.collapseExpandedMapMarker()
                    false
                },
                onMapLongClickListener = { true },
                style = {
                    MapboxStandardStyle(standardStyleState = socialMapStyleState)
                },
            ) {
                // The MapView reference is captured for the other effects and the provider
                // installed; the reference is cleared when the effect leaves.
                DisposableMapEffect(mapLocationProvider) { mapView ->
                    mapViewRef = mapView
                    mapView.location.setLocationProvider(mapLocationProvider)
                    onDispose { mapViewRef = null }
                }
                // The logo is moved right by the column reach so the activity column does not
                // cover it.
                MapEffect(activityColumnReachPx) { mapView ->
                    mapView.logo.marginLeft = activityColumnReachPx.toFloat()
                }
                // Mapbox's own location indicator shows only while visible, allowed, with a fresh
                // fix and no avatar puck.
                MapEffect(mapLocationProvider, isVisible, showAvatarPuck, mapLocationAllowed, hasFreshBestLocation) { mapView ->
                    mapView.location.updateSettings {
                        enabled = isVisible && mapLocationAllowed && hasFreshBestLocation && !showAvatarPuck
                    }
                }
                // Style-loaded and idle callbacks set their flags when they fire, and the
                // subscriptions are cancelled when the reference changes; nothing here sets the
                // flags back to false.
                DisposableEffect(mapViewRef) {
                    val mapView = mapViewRef
                    if (mapView == null) {
                        onDispose { }
                    } else {
                        val styleSubscription = mapView.mapboxMap.subscribeStyleLoaded { isMapStyleLoaded = true }
                        val idleSubscription = mapView.mapboxMap.subscribeMapIdle { isMapReadyForReporting = true }
                        onDispose {
                            styleSubscription.cancel()
                            idleSubscription.cancel()
                        }
                    }
                }
                // A marker that is collapsing no longer counts as selected, so the view model
                // hears of the deselection as soon as the collapse starts.
                val selectedMarkerCode =
                    viewModel.selectedCheckin?.checkinCode?.takeUnless { it == viewModel.collapsingCheckinCode }
                        ?: viewModel.selectedSquarePostId
                            ?.takeUnless { it == viewModel.collapsingSquarePostId }
                            ?.let { id -> squares.firstOrNull { it.id == id }?.contentCode }
                LaunchedEffect(selectedMarkerCode) {
                    viewModel.onSelectedMarkerChanged(selectedMarkerCode)
                }
                // isResumed follows every lifecycle event, so mapActive turns false on pause even
                // while the map stays visible.
                var isResumed by remember {
                    mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                }
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, _ ->
                        isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                val mapActive = isVisible && isMapStyleLoaded && isResumed
                LaunchedEffect(mapActive) {
                    viewModel.onMapActiveChanged(mapActive)
                }
                val squarePinSizePx = with(density) { scaledDimension(64.dp).toPx() }.toDouble()
                // The camera padding keeps content clear of the chrome: top bar on top, column
                // reach on the left, bottom bar plus one square pin height at the bottom, so pins
                // near the edge are not covered.
                LaunchedEffect(
                    mapState,
                    mapViewRef,
                    isVisible,
                    isMapStyleLoaded,
                    topChromePx,
                    bottomChromePx,
                    settledMapSize,
                    squarePinSizePx,
                    activityColumnReachPx,
                ) {
                    val mapView = mapViewRef
                    if (!isVisible || !isMapStyleLoaded || mapView == null) return@LaunchedEffect
                    mapView.mapboxMap.setCamera(
                        CameraOptions.Builder()
                            .padding(
                                EdgeInsets(
                                    topChromePx,
                                    currentActivityColumnReachPx.toDouble(),
                                    bottomChromePx + squarePinSizePx,
                                    0.0,
                                ),
                            )
                            .build(),
                    )
                }
                // Follows the camera from where it stands: the zoom for post layout (in 0.25 steps),
                // the series connectors and the viewport whose content the planet asks for. Each
                // emission is a change; a gesture's stream is spaced by the collector's 500 ms
                // window. The collection lives until a key changes.
                LaunchedEffect(
                    mapState,
                    mapViewRef,
                    viewModel.planetDisplayMode,
                    isVisible,
                    isOpenEventMap,
                    viewModel.isExperienceActive(),
                    isMapStyleLoaded,
                    onlineModeState.isConnected,
                    topChromePx,
                    bottomChromePx,
                    settledMapSize,
                ) {
                    val mapView = mapViewRef
                    if (!isVisible || !isMapStyleLoaded || mapView == null) return@LaunchedEffect
                    // onStart emits the current camera first, so the collector has an initial
                    // state before any movement.
                    mapState.cameraChangedEvents.map { it.cameraState }.onStart { emit(mapView.mapboxMap.cameraState) }.collect(
                        CameraChangeCollector.Viewport(
                            seriesConnectorLayerController, Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), this, mapZoomState,
                            shouldPublishViewport = viewModel.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.REGULAR && !isOpenEventMap,
                            planetViewModel = viewModel, cameraChanged = true, isMoving = false,
                            context, mainViewModel, topChromePx, bottomChromePx, activityColumnReachState, mapViewState,
                        ),
                    )
                }
                // The spotlight, as wide as the map, over the map once it is shown and styled: it
                // projects the candidates and follows the camera and idle events; hidden, it lets go.
                LaunchedEffect(mapState, mapViewRef, isVisible, isMapStyleLoaded, topChromePx, bottomChromePx, settledMapSize) {
                    SpotlightEffect(
                        isVisible, viewModel, mapState, mapViewState, mapStyleLoadedState, topChromePx, bottomChromePx,
                        settledMapSize.width.toDouble(), activityColumnReachState, context,
                    ).run(this)
                }
                // Annotations wait until content has been activated once. The event map shows
                // sharing, event items, the scope and the circle for the first upcoming event, but
                // only while visible.
                if (hasMapContentActivated) {
                    if (isOpenEventMap) {
                        if (isVisible && viewModel.upcomingEvents.isNotEmpty()) {
                            UserLocationSharingViewAnnotations(viewModel.upcomingEvents[0])
                            EventItemsViewAnnotations()
                            EventScopeView()
                            MapCircleView()
                        }
                    } else {
                        // Labels show outside experiences and user-post views; squares and
                        // check-ins show their posts only in user-post views without an
                        // experience.
                        val showsUserPosts =
                            viewModel.isBorrowedView() || viewModel.contentFilter == PlanetContentFilter.USER_POSTS
                        val showLabels = !viewModel.isExperienceActive() && !showsUserPosts
                        PlanetLabelAnnotations(isVisible, showLabels)
                        SquareViewAnnotations(
                            seriesPresentation.pinNumbers,
                            isVisible,
                            !viewModel.isExperienceActive() && showsUserPosts,
                            postLayout,
                            onMarkerFocus,
                        )
                        SignInViewAnnotations(
                            seriesPresentation.pinNumbers,
                            isVisible,
                            !viewModel.isExperienceActive() && showsUserPosts,
                            postLayout,
                            onMarkerFocus,
                        )
                        // The peer marker appears only in the user's own user-post view, when a
                        // peer is bound and has sent a location.
                        if (!viewModel.isBorrowedView() && !viewModel.isExperienceActive() && showsUserPosts) {
                            val binding = onlineModeState.binding
                            val latestPeerLocation = onlineModeState.latestPeerLocation
                            if (binding != null && latestPeerLocation != null) {
                                OnlinePeerLocationAnnotation(binding.peerNickname, latestPeerLocation)
                            }
                        }
                    }
                }
                // The series connectors resync whenever the presentation, gaps, filters, modes,
                // phase or visibility change.
                MapEffect(
                    isMapStyleLoaded,
                    seriesPresentation,
                    routeLabelGap,
                    routeBadgeSize,
                    routeStickerGap,
                    viewModel.contentFilter,
                    viewModel.isBorrowedView(),
                    viewModel.isExperienceActive(),
                    isOpenEventMap,
                    solarPhase,
                    isVisible,
                ) { mapView ->
                    SeriesConnectorSync(
                        isVisible,
                        seriesConnectorLayerController,
                        seriesPresentation,
                        viewModel,
                        isOpenEventMap,
                        solarPhase,
                        routeLabelGap,
                        routeBadgeSize,
                        routeStickerGap,
                    )(this, mapView)
                }
                MapEffect(characterScene, isMapStyleLoaded, solarPhase, isVisible) { mapView ->
                    CharacterSceneSolarPhaseUpdate(mapView, characterScene, solarPhase)
                }
                // Experience layers resync on frame, load, failure, phase, visibility or
                // measurement changes; when hidden or inactive an empty frame list is passed,
                // which clears them.
                MapEffect(
                    isMapStyleLoaded,
                    viewModel.isExperienceActive(),
                    adventureFrames,
                    loadedRiveObjects.toMap(),
                    viewModel.experienceFailedModelUrls.toList(),
                    solarPhase,
                    isVisible,
                    PlanetModelMeasurements.revision,
                ) { mapView ->
                    val frames = if (isVisible && viewModel.isExperienceActive()) adventureFrames else emptyList()
                    ExperienceLayersSyncAction(mapView, isVisible, shapeLayerController, modelLayerController, viewModel, mutableStateOf(frames), loadedRiveObjects)
                }
                // Rive annotations report load results back into loadedRiveObjects, and the emoji
                // annotations receive its keys.
                if (isVisible && viewModel.isExperienceActive()) {
                    ExperienceRiveAnnotations(adventureFrames, mapViewRef, { id: String, loaded: Boolean ->
                        loadedRiveObjects[id] = loaded
                    })
                    ExperienceEmojiAnnotations(adventureFrames, loadedRiveObjects.keys)
                    ActivityAvatarAnnotations(viewModel, mainViewModel::userByCode)
                }
            }
        }
        if (isVisible) {
            val mainRibbonInset = mainRibbonContentInset()
            val statusBarTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
            val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
            // The heights come from the ribbon inset and the system bar insets; the bottom
            // backdrop uses a separate height beside a column panel.
            val heights = computePlanetHeights(mainRibbonInset.value, statusBarTop.value, navigationBarBottom.value)
            AnimatedVisibility(
                visible = showTopBackdrop,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small)),
                exit = fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small)),
            ) {
                ProgressiveBackdrop(
                    backdrop,
                    Modifier
                        .extendsUnderActivityColumn()
                        .fillMaxWidth()
                        .height(heights.top.dp),
                    header = true,
                    effect = backdropEffectState,
                )
            }
            ProgressiveBackdrop(
                backdrop,
                Modifier
                    .align(Alignment.BottomCenter)
                    .extendsUnderActivityColumn()
                    .fillMaxWidth()
                    .height((if (activityPanelIsColumn) heights.bottomBesideColumn else heights.bottom).dp),
                direction = BackdropDirection.Bottom,
                header = false,
                effect = bottomBackdropEffectState,
            )
        }
        // A background cover fades out once the style loads, hiding the blank map while it loads.
        if (canShowMap) {
            AnimatedVisibility(
                visible = !isMapStyleLoaded,
                enter = fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small)),
                exit = fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small)),
            ) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(FcColors.background),
                )
            }
        }
        if (showAvatarPuck) {
            val placement = avatarPuckPlacement
            // The puck is centred on its placement by subtracting half its size. Its rotation is
            // the device heading minus the map bearing, and a tap flies back to the current
            // display location.
            if (placement != null) {
                val avatarImageUrl = mainViewModel.observableUser.avatarImageUrl
                val statusEmoji = viewModel.experienceRuntimeState?.viewer?.statusEmoji ?: ""
                val pulse = viewModel.experienceRuntimeState?.viewer?.pulse
                PlanetUserPuck(
                    avatarImageUrl,
                    placement.directionDegrees,
                    viewModel.currentRotate.toFloat() - mapRotationOffset,
                    mainViewModel.isOnlineModeActive(),
                    {
                        locationState.displayLocation?.let { location ->
                            mapViewportState.flyTo(
                                cameraOptions { center(Point.fromLngLat(location.longitude, location.latitude)) },
                            )
                        }
                    },
                    Modifier
                        .offset {
                            IntOffset(
                                (placement.x - avatarPuckSizePx / 2).roundToInt(),
                                (placement.y - avatarPuckSizePx / 2).roundToInt(),
                            )
                        }
                        .semantics { role = Role.Button },
                    statusEmoji,
                    pulse,
                )
            }
        }
        if (isVisible) {
            if (!viewModel.isBorrowedView()) {
                // The live-event card is shown only in the user's own view; its close callback
                // clears the opened event code.
                EventDetailView(isOpenEventMap, { viewModel.openedLiveEventCode = null })
            }
            // Opening the event map refreshes that event.
            LaunchedEffect(isOpenEventMap) {
                if (isOpenEventMap) {
                    viewModel.refreshOpenedEvent()
                }
            }
            // The bottom bar hides on the event map when the event has a set item, since the
            // set-item button uses that space, and hides during experiences otherwise.
            val showBottomBar =
                if (isOpenEventMap &&
                    (viewModel.upcomingEvents.firstOrNull()?.setItem ?: "").isNotEmpty()
                ) {
                    false
                } else {
                    !viewModel.isExperienceActive()
                }
            AnimatedVisibility(
                visible = showBottomBar,
                enter = fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small)),
                exit = fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small)),
            ) {
                val bottomPadding =
                    if (activityPanelIsColumn) {
                        FcSpacing.pageMargin + drawerVisibleHeight()
                    } else {
                        planetBottomBarPadding()
                    }
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(bottom = bottomPadding),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    val selectedCheckin = viewModel.selectedCheckin
                    val selectedSquare = squares.firstOrNull { square ->
                        val selectedSquarePostId = viewModel.selectedSquarePostId
                        selectedSquarePostId != null && square.id == selectedSquarePostId
                    }
                    // The last non-null check-in and square are kept so the outgoing content can
                    // still render during the fade after deselection.
                    val lastCheckin = remember { mutableStateOf<CheckinDetail?>(null) }
                    val lastSquare = remember { mutableStateOf<Square?>(null) }
                    if (selectedCheckin != null) {
                        lastCheckin.value = selectedCheckin
                    }
                    if (selectedSquare != null) {
                        lastSquare.value = selectedSquare
                    }
                    // A selected check-in (mode 1) wins over a selected square (mode 2); mode 0
                    // shows the default bar.
                    val bottomBarMode =
                        when {
                            selectedCheckin != null -> 1
                            selectedSquare != null -> 2
                            else -> 0
                        }
                    AnimatedContent(
                        targetState = bottomBarMode,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        contentAlignment = Alignment.BottomCenter,
                        label = "planetBottomBarSwitch",
                    ) { mode ->
                        PlanetMapViewContent(selectedCheckin, selectedSquare, viewModel, mainViewModel, lastCheckin, lastSquare)(this, mode)
                    }
                }
            }
            val contentBottomPadding =
                if (activityPanelIsColumn) {
                    FcSpacing.pageMargin + drawerVisibleHeight()
                } else {
                    planetContentAboveSheet()
                }
            // The bottom content view shows everywhere except on the event map.
            if (!isOpenEventMap) {
                PlanetBottomContentView(
                    viewModel,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = contentBottomPadding)
                        .readableWidth(),
                )
            }
        }
    }
}

// MapPreviewWidth and MapPreviewHeight (220 × 100 / 141 ≈ 156 dp) stand in PlanetMapScreen.3.kt.
private val MapPreviewCardHeight = MapPreviewHeight

// The map takes gestures only while it is shown, the experience does not hold the camera and no
// panel lies over it.
internal fun planetMapGesturesEnabled(isVisible: Boolean, cameraLocked: Boolean, panelOverlaysMap: Boolean): Boolean =
    isVisible && !cameraLocked && !panelOverlaysMap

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
    // These are the coordinates the planet view currently presents; a selected or collapsing
    // marker at one of them is hidden while it is presented.
    val presentedPlanetCoordinates = presentedPlanetCoordinates(planetViewModel)
    // With photo input off the list is empty. Otherwise the layout's visible codes filter it (null
    // keeps all), duplicates by code are dropped, and check-ins without coordinates are removed.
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
    // Removed check-ins remain in the transition list, marked removing, for the medium movement
    // duration so they can animate out.
    val checkinAnnotationTransitions = rememberMapTransitionItems(
        source = visibleDisplayedCheckins,
        exitDurationMillis = FcMotion.mediumMovementDurationMillis,
        keyOf = { detail -> detail.checkinCode }
    )
    val reportsSpotlightViews = planetViewModel.planetDisplayMode.reportsSpotlightViews
    // Pinned and packed check-ins are left out of the spotlight; the rest become candidates,
    // reportable only in display modes that report spotlight views.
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

    // Candidates are republished under "checkins" whenever the list changes, and emptied on
    // dispose.
    LaunchedEffect(spotlightCandidates) {
        planetViewModel.spotlight.putCandidates("checkins", spotlightCandidates)
    }
    DisposableEffect(Unit) { onDispose { SignInViewAnnotationsOnDispose(planetViewModel) } }

    // Sorting by a Boolean puts false first, so the selected and collapsing annotations are
    // composed last.
    checkinAnnotationTransitions
        .sortedBy { item -> item.key == selectedCheckinCode || item.key == collapsingCheckinCode }
        .forEach { item ->
        val detail = item.element
        val isSelectedCheckin = detail.checkinCode == selectedCheckinCode
        val isCurrentlyCollapsing = detail.checkinCode == collapsingCheckinCode
        val coordinates = checkinLatLng(detail) ?: return@forEach
        // The marker hides while its coordinate is presented by the planet view and it is selected
        // or collapsing.
        val isAwaitingPlanetRelease = isCoordinatePresented(
            isSelectedCheckin || isCurrentlyCollapsing,
            coordinates,
            presentedPlanetCoordinates
        )
        key(detail.checkinCode) {
            // Keeps the last pin number so a removing marker still renders as a pin.
            var retainedPinNumber by remember { mutableStateOf<Int?>(null) }
            SideEffect {
                if (!item.isRemoving) {
                    retainedPinNumber = pinNumbers[detail.checkinCode]
                }
            }
            // A removing marker keeps its last pin number, so it animates out in the same form it
            // had.
            val pinNumber = if (item.isRemoving) retainedPinNumber else pinNumbers[detail.checkinCode]
            val stickerText = remember(detail.textContent) {
                detail.textContent.firstGrapheme()
            }
            // The bubble sits above the sticker: 15 dp for a plain avatar, otherwise the sticker's
            // top extent, or 10 dp before the art exists. A pin is lifted by half the sticker's
            // side.
            val stickerImage = rememberPlanetStickerArt(stickerText, pinNumber, scaledDimension(25.dp).value)
            val bubbleTopExtent = if (pinNumber == null) {
                scaledDimension(15.dp)
            } else {
                stickerImage?.topExtent?.dp ?: scaledDimension(10.dp)
            }
            val markerHalfSide = stickerImage?.side?.div(2)?.dp ?: scaledDimension(10.dp)
            val markerOffsetPx = with(density) { markerHalfSide.toPx() }.toDouble()
            val point = Point.fromLngLat(coordinates.second, coordinates.first)
            // A new layout gate is made when the marker enters or leaves the selected or
            // collapsing state.
            val avatarLayoutGate = remember(isSelectedCheckin || isCurrentlyCollapsing) { PlanetAvatarLayoutGate() }
            val bubblePresentation = remember { PlanetBubblePresentation() }
            val bubbleShouldBeVisible =
                isSelectedCheckin && !isCurrentlyCollapsing && !item.isRemoving && showPhotoInput
            // The updater is rebuilt when bubble visibility, pin number or gate changes, and
            // SideEffect runs it after each composition so the bubble presentation follows.
            val bubblePopVisibilityKey = remember(
                bubbleShouldBeVisible,
                pinNumber,
                avatarLayoutGate
            ) {
                PlanetBubbleUpdater(bubblePresentation, bubbleShouldBeVisible, pinNumber, avatarLayoutGate, 0)
            }
            SideEffect { bubblePopVisibilityKey() }
            val bubblePopRevision = bubblePresentation.revision

            // For an avatar marker, the collapse finishes through finishCollapse once the gate
            // reports no compact avatar laid out; pinned markers never call it here.
            LaunchedEffect(isCurrentlyCollapsing, avatarLayoutGate.compactAvatarLaidOut) {
                if (isCurrentlyCollapsing && pinNumber == null && !avatarLayoutGate.compactAvatarLaidOut) {
                    planetViewModel.finishCollapse(detail.checkinCode)
                }
            }
            // Pins grow from their bottom edge with a 2 dp blur, avatars from their centre with 3
            // dp.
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
            // The spotlight scale is read inside graphicsLayer, so scale changes redraw without
            // recomposing the marker.
            val photoScale = rememberPlanetSpotlightScale(
                controller = planetViewModel.spotlight,
                id = detail.checkinCode,
                animationsEnabled = showInputActions
            )
            // Pins anchor at the bottom, lifted by half their marker, while avatars anchor at
            // their centre. Selected or collapsing markers get priority 1 so they draw above
            // ordinary ones.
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
                // Selection is read again inside the content, so the marker reflects the current
                // state even between recompositions of the outer loop.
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
                        // A check-in that heads a series pack draws the pack marker, and tapping
                        // it opens the pack unless the marker is leaving.
                        val pack = postLayout.packs[detail.checkinCode]
                        if (pack != null) {
                            PlanetSeriesPackMarker(avatar, pack) {
                                if (!item.isRemoving) {
                                    pack.opening?.let(onOpenPack)
                                }
                            }
                        } else {
                            val textContent = detail.textContent?.takeUnless { it.isBlank() }
                            val isCheckinTypeOne = detail.checkinType == 1
                            val hasVoice = detail.voice != null
                            // The avatar is treated as collapsing while its bubble is still
                            // mounted but should no longer show, so marker and bubble retract
                            // together.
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
                                    if (!item.isRemoving) {
                                        planetViewModel.onCheckinMarkerClick(detail, selected, mainViewModel, context)
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // The bubble is a separate annotation anchored at the bottom, raised by the bubble top
            // extent plus 12 dp, with priority 2 so it draws above every marker.
            if (bubblePresentation.mounted) {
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
                        // The privacy level whose H3 resolution matches the check-in's cell is
                        // passed as a precision index; with no match the index is null.
                        val resolution = H3Location.getResolution(detail.h3Cell)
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

/**
 * Draws the current date's square posts as map annotations: a pin label when a pin number exists,
 * a series pack marker, or an avatar marker, plus a bubble for the expanded square. It also
 * publishes spotlight candidates under "squares" and clears a selection whose square is no longer
 * listed.
 */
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

    // With allowEmpty off the list is empty; otherwise the layout's visible codes filter it, and
    // duplicates by content code are dropped. Coordinates are checked later, per item.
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
    // Transitions are keyed by square id, while pins and packs look squares up by content code.
    val transitionItems = rememberMapTransitionItems(
        source = visibleSquares,
        exitDurationMillis = FcMotion.mediumMovementDurationMillis,
        keyOf = { it.id.toString() }
    )
    val reserveSpotlightBubbleHeight = viewModel.planetDisplayMode.reportsSpotlightViews
    // Squares with a blank code, a pin or a pack are left out of the spotlight, as are squares
    // without coordinates.
    val spotlightCandidates = remember(
        visibleSquares,
        squareModes,
        reserveSpotlightBubbleHeight,
        postLayout.packs
    ) {
        visibleSquares.mapNotNull { square ->
            val overlayKey = square.contentCode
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
    LaunchedEffect(spotlightCandidates) {
        viewModel.spotlight.putCandidates("squares", spotlightCandidates)
    }
    DisposableEffect(Unit) {
        onDispose {
            SquareViewAnnotationsOnDispose(viewModel)
        }
    }

    // If the selected square disappears from the list, the selection is cleared.
    LaunchedEffect(squares.map { it.id }, selectedSquarePostId, collapsingSquarePostId) {
        if (selectedSquarePostId != null && squares.none { it.id == selectedSquarePostId }) {
            viewModel.clearSelectedSquarePost()
        }
    }

    transitionItems.forEach { transitionItem ->
        val square = transitionItem.element
        val isRemoving = transitionItem.isRemoving
        // Squares without coordinates draw nothing.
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
            val effectiveAnnounceBase = if (isRemoving) {
                squareAnnounceDelayBase
            } else {
                squareModes[square.contentCode]
            }
            val contentEmoji = square.textContent
            val visibleEmoji = remember(contentEmoji) { contentEmoji.firstGrapheme() }
            val stickerArt = rememberPlanetStickerArt(
                text = visibleEmoji,
                index = effectiveAnnounceBase,
                size = scaledDimension(25.dp).value
            )
            // The bubble clears the sticker's top extent for pinned squares, or 10 dp before the
            // art exists, and 15 dp for plain avatars.
            val bubbleClearance = if (effectiveAnnounceBase != null) {
                stickerArt?.topExtent?.dp ?: scaledDimension(10.dp)
            } else {
                scaledDimension(15.dp)
            }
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
            // A new gate is made when the square enters or leaves the expanded or collapsing
            // state.
            val squareSpeechGate = remember(squareModalHidesMarker) {
                PlanetAvatarLayoutGate()
            }
            val squareAvatarBubble = remember { PlanetBubblePresentation() }
            // The loading bubble shows only for the expanded square, while it is not collapsing or
            // leaving and the list is allowed.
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
            SideEffect { toggleSquareLoadingBubble() }
            val bubbleRevision = squareAvatarBubble.revision
            // For an avatar square, the collapse completes once the gate reports no compact avatar
            // laid out.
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
            // Plain avatars anchor at their centre, pins at the bottom lifted by half the sticker.
            // Expanded or collapsing squares get priority 1 and hide while their coordinate is
            // presented.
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
                val isMarkerSelected = square.id == viewModel.selectedSquarePostId
                val isMarkerCollapsing = square.id == viewModel.collapsingSquarePostId
                val markerState = PlanetPostMarkerState(
                    isSelected = isMarkerSelected,
                    isCollapsing = isMarkerCollapsing
                )
                // The label uses the square's text; when that is blank it uses a string with the
                // author's nickname, or a generic string when the nickname is blank too.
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
                        onClick = { PlanetMarkerClickAction(transitionItem, markerState, activityViewModel, square, context, viewModel, 0)() }
                    )
                } else {
                    // A square heading a series pack opens that pack through the view model, which
                    // receives the click callback.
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
                        // The avatar is treated as collapsing while its bubble is still mounted
                        // but should no longer show.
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
                                val scale = spotlightScale()
                                scaleX = scale
                                scaleY = scale
                            }
                        ) {
                            // The avatar's tap also plays the Open sound (kind 1).
                            PlanetMarkerClickAction(transitionItem, markerState, activityViewModel, square, context, viewModel, 1)()
                        }
                    }
                }
            }
            // The bubble sits above the marker at the clearance plus 12 dp, with priority 2 so it
            // stays on top.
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
                        // The open callback handles taps on the bubble, and the trailing lambda
                        // runs the tap action with the bubble revision captured at composition.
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
