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

/**
 * PlanetSheetHeight follows PlanetBaseHeight, so changing the base moves both.
 */
val PlanetBaseHeight: Dp = 220.dp
val PlanetSheetHeight: Dp = PlanetBaseHeight
val PlanetContentHeight: Dp = PlanetBaseHeight
val PlanetMapContentHeight: Dp = PlanetContentHeight


/**
 * Shows one of two layouts. If location permission is usable but location services are off, it
 * shows a settings prompt. Otherwise, if there is an upcoming event, it shows that event's card
 * and the map-item button. If neither holds, it shows nothing. The DefaultLocale suppression
 * covers the String.format calls for the time range.
 */
@OptIn(ExperimentalComposeUiApi::class)
@SuppressLint("DefaultLocale")
@Composable
fun EventDetailView(
    isOpen: Boolean,
    updateIsOpenEventMap: (isOpen: Boolean) -> Unit,
) {
    val planetViewModel: PlanetViewModel = viewModel()
    val mainViewModel: MainViewModel = viewModel()
    val chatViewModel: ChatViewModel = viewModel()
    val context = LocalContext.current
    // The cast throws ClassCastException unless the composition's context is a MainActivity
    // itself.
    val activity = context as MainActivity
    HapticOnValueChange(isOpen, FcHapticFeedback.RigidImpact)
    val locationState by rememberAppLocationManager().state.collectAsState()
    // Without a usable permission, the prompt is skipped and the event card is shown instead.
    val showLocationPromptState =
        locationState.hasUsableLocationPermission && !locationState.isLocationServiceEnabled
    if (showLocationPromptState) {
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
                // A remembered interaction source with no indication. A tap anywhere on the row
                // opens app settings with no ripple.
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

                    // The "icon" key must match the key in inlineContent below. "[icon]" is the
                    // alternate text used in place of the icon.
                    val textWithEmoji = buildAnnotatedString {
                        appendInlineContent("icon", "[icon]")
                        append(" ")
                        append(infoMessage)
                    }
                    // The placeholder takes the SMALL text size, so the icon scales with the
                    // message text.
                    val iconSize = FcTextStyle.SMALL.textStyle().fontSize
                    // The icon and the message share one tint, so they read as one line.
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
        // Only the first upcoming event is shown. The isNotEmpty check above guards the index.
        val upcomingEvent: EventResponse = planetViewModel.upcomingEvents[0]
        // Stays null when no group matches the event's groupCode. Then Close does nothing, and
        // Edit and Create receive null.
        var curGroupItem: UserGroupResponse? = null
        // No break, so if several groups share the groupCode, the last match wins.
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
            // animateContentSize lets the card resize smoothly when the status message, the
            // location share row or the title changes its height.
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
                val localDateTime = DateTimeUtils.parseDateTime(upcomingEvent.eventTime)
                // The end time is the start plus eventDuration minutes. The date is dropped when
                // shown. For example, 23:30 plus 90 minutes displays as "23:30 ~ 01:00".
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
                            // The status message replaces the title and time only when it belongs
                            // to this event and is non-empty. A message for another event is
                            // ignored here.
                            if (planetViewModel.eventStatusBar.eventCode == upcomingEvent.eventCode && planetViewModel.eventStatusBar.statusBar != "") {
                                val message: String = planetViewModel.eventStatusBar.statusBar
                                val statusTextStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FcFontWeight.semiBold)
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
                                // Each field is zero-padded to two digits, so 9:05 to 10:30 reads
                                // "09:05 ~ 10:30".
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
                        // The location share row fades in and out, rather than popping, when
                        // sharing is toggled.
                        AnimatedVisibility(
                            visible = planetViewModel.userLocationShareOpen,
                            enter = fadeIn(FcMotion.tweenSpec(FcMotion.Movement.Small)),
                            exit = fadeOut(FcMotion.tweenSpec(FcMotion.Movement.Small))
                        ) {
                            UserLocationShare(planetViewModel = planetViewModel)
                        }
                    }
                    // Remembered in this branch. The menu closes whenever the branch leaves
                    // composition, such as when the location prompt replaces it.
                    var menuOpen by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        NavigationRibbonIconButton(
                            icon = Icons.Rounded.Menu,
                            contentDescription = "\u83dc\u5355",
                            onClick = { menuOpen = !menuOpen },
                            size = 45.dp,
                            alpha = if (menuOpen) 0.5f else 1f
                        )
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
                                        // Flips isOpen, sends the clear message, then resets the
                                        // local group copy without waiting for a reply. The reset
                                        // gives likeCount 0, an empty eventCode, eventPlatForm 0
                                        // and me 1.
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
        // A column panel layout reserves the drawer's visible height. Otherwise it reserves the
        // planet content above the sheet, so the button sits above whichever covers the bottom.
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
            // Shown only while the map is open and the event has a non-empty setItem. The slide
            // offset of fullHeight moves the button in from, and out to, just below its own
            // bounds.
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
                // This is the target scale. animatedScale springs toward it, so press and release
                // animate rather than jump.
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
                                // The button shrinks to 90% while pressed.
                                MotionEvent.ACTION_DOWN -> buttonScale.floatValue = 0.9f
                                // The event opens on release, not on press. ACTION_CANCEL only
                                // restores the scale, so a cancelled gesture never opens the item.
                                MotionEvent.ACTION_UP -> {
                                    buttonScale.floatValue = 1f
                                    planetViewModel.openEventSetItem(context, upcomingEvent)
                                }
                                MotionEvent.ACTION_CANCEL -> buttonScale.floatValue = 1f
                            }
                            // Returning true consumes the ACTION_DOWN, so the rest of the gesture
                            // is delivered to this filter. The disabled colours match the enabled
                            // ones, so the disabled button looks active.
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
                    // The description is null, so the icon adds no spoken label of its own.
                    Icon(Icons.Rounded.Place, contentDescription = null)
                }
            }
        }
    }
}

// The live status of the event, in one line that scrolls when it is longer than the card.
@Composable
internal fun EventStatusBar(message: String, style: TextStyle) {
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
    if (planetViewModel.userLocationShareState.value) {
        Text(
            text = stringResource(R.string.locationSharing),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
