/*
 * Builds a per-user dropdown menu around any avatar content. The caller's content receives an
 * `open` callback; the menu appears only for a non-empty code other than the signed-in user's.
 * Four boolean states control the menu: one for the whole menu and one each for the communicate,
 * interact and notification sections. Opening the menu sets those states from the optional
 * `section`, and closing it collapses all three sections. Menu items hand their action to
 * MainViewModel or ChatViewModel and close the menu. Which items appear depends on whether the
 * code is a known contact, whether that contact is a robot, `enabled` and `section`.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.NotificationType
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.common.barista.BaristaHelpButton
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.utils.AppFeedback

/**
 * With `section` null the full menu shows, with a header for each section. With a section given,
 * only that section's items show, already expanded and without headers. `enabled` gates the
 * communication items only.
 */
@Composable
fun AvatarActionMenu(
    userCode: String?,
    enabled: Boolean = true,
    section: AvatarActionSection? = null,
    extraContent: (@Composable (dismiss: () -> Unit) -> Unit)? = null,
    content: @Composable (open: () -> Unit) -> Unit
) {
    // The `as` cast throws if no ViewModelStoreOwner is provided in the composition. Both view
    // models come from this owner, so menus under the same owner share their state.
    val owner = LocalViewModelStoreOwner.current as ViewModelStoreOwner
    val context = LocalContext.current
    val mainViewModel = viewModel<MainViewModel>(viewModelStoreOwner = owner)
    val chatViewModel = viewModel<ChatViewModel>(viewModelStoreOwner = owner)
    // Strips a leading "user:" and then surrounding spaces, so "user:ab12 " becomes "ab12"; a null
    // code becomes "" and is inert.
    val normalizedCode = (userCode ?: "").removePrefix("user:").trim()
    // An empty code or the current user's own code gets no menu.
    val isInert = normalizedCode.isEmpty() || normalizedCode == mainViewModel.observableUser.userCode

    // These four helpers each write one value into the given state. The open, dismiss and header
    // handlers below change menu state through them.
    fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
    fun setCommunicateExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
    fun setInteractExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
    fun setNotificationExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
    // Closes the whole menu before anything else, so the menu shuts even when the change is
    // refused. If the system reports notifications disabled for the app, the mode is left
    // unchanged and a denial message is shown instead.
    fun applyNotificationMode(
        model: ChatViewModel,
        code: String,
        expanded: MutableState<Boolean>,
        mode: Int
    ) {
        expanded.value = false
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            model.setNotificationMode(mode, code)
        } else {
            AppFeedback.showMessage(R.string.notification_denied)
        }
    }

    // Keyed on the normalized code, so all four states are recreated as false when the composable
    // is reused for a different user.
    val expanded = remember(normalizedCode) { mutableStateOf(false) }
    val communicateExpanded = remember(normalizedCode) { mutableStateOf(false) }
    val interactExpanded = remember(normalizedCode) { mutableStateOf(false) }
    val notificationExpanded = remember(normalizedCode) { mutableStateOf(false) }

    // Restarts whenever the menu's open flag changes. When it turns false, including the first
    // composition, every section collapses so the next open starts only from what `open` sets.
    LaunchedEffect(expanded.value) {
        if (!expanded.value) {
            setCommunicateExpanded(communicateExpanded, false)
            setInteractExpanded(interactExpanded, false)
            setNotificationExpanded(notificationExpanded, false)
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // Opens the menu and expands only the section named by `section`; with `section` null all
        // three start collapsed. It does nothing for an inert code, so the content can call it
        // unconditionally.
        val open = {
            if (!isInert) {
                setExpanded(expanded, true)
                setCommunicateExpanded(communicateExpanded, section == AvatarActionSection.Communication)
                setInteractExpanded(interactExpanded, section == AvatarActionSection.Interaction)
                setNotificationExpanded(notificationExpanded, section == AvatarActionSection.Notification)
                val items = mainViewModel.contactItems
                // The notification mode is requested only for codes found among the contacts, the
                // same set that later gets the notification section.
                if (items.isNotEmpty() && items.any { it.userCode == normalizedCode }) {
                    chatViewModel.requestNotificationMode(normalizedCode)
                }
            }
        }
        content(open)

        // For an inert code only the content is composed, and no menu exists to open.
        if (!isInert) {
            FcDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { setExpanded(expanded, false) },
                modifier = Modifier.widthIn(min = 232.dp)
            ) {
                // Looked up on every recomposition of the menu body, so a contact list that
                // changes while the menu is open changes the items shown.
                val contact = mainViewModel.contactItems.firstOrNull { it.userCode == normalizedCode }
                // A code missing from the contacts counts as not a robot.
                val isAgent = contact?.isRobot == true
                // Connecting needs the contact object itself, so it appears only in the full menu
                // for a known contact that is not a robot.
                if (contact != null && section == null && !isAgent) {
                    FcDropdownMenuItem(
                        text = { AvatarMenuText(text = stringResource(R.string.menu_connect)) },
                        onClick = {
                            setExpanded(expanded, false)
                            mainViewModel.connectWithContact(contact)
                        }
                    )
                }
                // Unlike connect, this bind item needs no contact entry, only a non-robot code in
                // the full menu.
                if (section == null && !isAgent) {
                    FcDropdownMenuItem(
                        text = { AvatarMenuText(text = stringResource(R.string.menu_bind)) },
                        onClick = {
                            setExpanded(expanded, false)
                            mainViewModel.bindOnlineDevice(0, normalizedCode)
                        }
                    )
                }
                // Robots get a single flat bind item in place of the communicate section. It shows
                // in the full menu or when `section` is Communication, and only when `enabled`.
                if (isAgent) {
                    if (enabled && (section == null || section == AvatarActionSection.Communication)) {
                        FcDropdownMenuItem(
                            text = { AvatarMenuText(text = stringResource(R.string.menu_bind_agent)) },
                            onClick = {
                                setExpanded(expanded, false)
                                mainViewModel.bindOnlineDevice(1, normalizedCode)
                            }
                        )
                    }
                } else if (enabled && (section == null || section == AvatarActionSection.Communication)) {
                    // The header appears only in the full menu. When `section` is Communication,
                    // `open` has already set the section's state to true, so its items show
                    // without a header.
                    if (section == null) {
                        ExpandableAvatarMenuHeader(
                            text = stringResource(R.string.menu_communicate),
                            expanded = communicateExpanded.value,
                            onClick = {
                                setCommunicateExpanded(communicateExpanded, !communicateExpanded.value)
                                setInteractExpanded(interactExpanded, false)
                                setNotificationExpanded(notificationExpanded, false)
                            }
                        )
                    }
                    // The items are only visible while the communicate state is true, whether set
                    // by the header or by `open`.
                    FcAnimatedMenuSection(expanded = communicateExpanded.value) {
                        Column {
                            // Entering a chat needs a known contact, while the voice bind below
                            // works for any non-robot code.
                            if (contact != null) {
                                AvatarSubmenuItem(
                                    text = stringResource(R.string.menu_chat),
                                    onClick = {
                                        setExpanded(expanded, false)
                                        mainViewModel.pickContactToEnterChat(normalizedCode, context)
                                    }
                                )
                            }
                            AvatarSubmenuItem(
                                text = stringResource(R.string.online_mode_bind_voice),
                                onClick = {
                                    setExpanded(expanded, false)
                                    mainViewModel.bindOnlineDevice(2, normalizedCode)
                                }
                            )
                            BaristaHelpButton(
                                topic = BaristaTopic.COMMUNICATE,
                                close = { setExpanded(expanded, false) }
                            )
                        }
                    }
                }
                // The interact and notification sections both require a known contact.
                if (contact != null) {
                    if (section == null && !isAgent) {
                        ExpandableAvatarMenuHeader(
                            text = stringResource(R.string.menu_interact),
                            expanded = interactExpanded.value,
                            onClick = {
                                setInteractExpanded(interactExpanded, !interactExpanded.value)
                                setCommunicateExpanded(communicateExpanded, false)
                                setNotificationExpanded(notificationExpanded, false)
                            }
                        )
                    }
                    // `!isAgent` keeps this hidden for robots even when `section` is Interaction,
                    // because `open` still sets the interact state to true in that case.
                    FcAnimatedMenuSection(expanded = interactExpanded.value && !isAgent) {
                        val onlineState by mainViewModel.onlineModeState.collectAsState()
                        // Disabled when the online mode is not connected or is already bound to
                        // this peer. For example, connected and bound to "ab12" disables the item
                        // for "ab12" but not for "cd34".
                        val bindDisabled = !onlineState.isConnected || onlineState.binding?.peerUserCode == normalizedCode
                        AvatarSubmenuItem(
                            text = stringResource(R.string.online_mode_bind_long),
                            enabled = !bindDisabled,
                            onClick = {
                                setExpanded(expanded, false)
                                mainViewModel.bindOnlineDevice(3, normalizedCode)
                            }
                        )
                    }
                    // The header icon mirrors the current mode. Any value other than the mandatory
                    // or reject mode shows the plain bell, including an unknown one.
                    val notificationMode = chatViewModel.getIncomingNotificationModeFor(normalizedCode)
                    val headerIcon = when (notificationMode) {
                        NotificationType.MANDATORY.mode -> Icons.Rounded.NotificationsActive
                        NotificationType.REJECT.mode -> Icons.Rounded.NotificationsOff
                        else -> Icons.Rounded.Notifications
                    }
                    // Unlike interact, the notification header is not hidden for robots, so a
                    // robot contact still gets it in the full menu.
                    if (section == null) {
                        ExpandableAvatarMenuHeader(
                            text = stringResource(R.string.menu_notification_mode),
                            expanded = notificationExpanded.value,
                            icon = headerIcon,
                            onClick = {
                                setNotificationExpanded(notificationExpanded, !notificationExpanded.value)
                                setCommunicateExpanded(communicateExpanded, false)
                                setInteractExpanded(interactExpanded, false)
                            }
                        )
                    }
                    // Each item compares the current mode with its own, so at most one shows a
                    // check mark. Every item goes through applyNotificationMode, which closes the
                    // menu first.
                    FcAnimatedMenuSection(expanded = notificationExpanded.value) {
                        Column {
                            NotificationModeItem(
                                text = stringResource(R.string.notification_mandatory),
                                icon = Icons.Rounded.NotificationsActive,
                                selected = chatViewModel.getIncomingNotificationModeFor(normalizedCode) ==
                                    NotificationType.MANDATORY.mode,
                                onClick = {
                                    applyNotificationMode(
                                        chatViewModel,
                                        normalizedCode,
                                        expanded,
                                        NotificationType.MANDATORY.mode
                                    )
                                }
                            )
                            NotificationModeItem(
                                text = stringResource(R.string.notification_reject),
                                icon = Icons.Rounded.NotificationsOff,
                                selected = chatViewModel.getIncomingNotificationModeFor(normalizedCode) ==
                                    NotificationType.REJECT.mode,
                                onClick = {
                                    applyNotificationMode(
                                        chatViewModel,
                                        normalizedCode,
                                        expanded,
                                        NotificationType.REJECT.mode
                                    )
                                }
                            )
                            NotificationModeItem(
                                text = stringResource(R.string.notification_default),
                                icon = Icons.Rounded.Notifications,
                                selected = chatViewModel.getIncomingNotificationModeFor(normalizedCode) ==
                                    NotificationType.DEFAULT.mode,
                                onClick = {
                                    applyNotificationMode(
                                        chatViewModel,
                                        normalizedCode,
                                        expanded,
                                        NotificationType.DEFAULT.mode
                                    )
                                }
                            )
                        }
                    }
                }
                // Extra caller items appear only in the full menu. They receive a dismiss callback
                // that closes the whole menu, so a caller's item can dismiss it like the built-in
                // ones.
                if (section == null) {
                    extraContent?.invoke({ setExpanded(expanded, false) })
                }
            }
        }
    }
}

/**
 * Draws the icon at 22dp, or an empty 22dp spacer when none is given, so a row without an icon
 * keeps the same leading width.
 */
@Composable
internal fun AvatarMenuLeadingIcon(icon: ImageVector? = null) {
    if (icon == null) {
        Spacer(Modifier.size(22.dp))
    } else {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Shared text style for every row in these menus: body style at 17sp with 22sp line height in the
 * surface text color.
 */
@Composable
internal fun AvatarMenuText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge.copy(
            fontSize = 17.sp,
            fontWeight = FcFontWeight.default,
            lineHeight = 22.sp
        )
    )
}

/**
 * A plain row with the shared text style. When `enabled` is false the row is shown disabled
 * instead of hidden.
 */
@Composable
fun AvatarSubmenuItem(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    FcDropdownMenuItem(
        text = { AvatarMenuText(text = text) },
        onClick = onClick,
        modifier = Modifier,
        enabled = enabled
    )
}

/**
 * A section header row. Its trailing disclosure icon reflects `expanded`, and the leading slot is
 * filled only when an icon is given. Clicking it calls back to the caller, which changes the
 * states itself.
 */
@Composable
fun ExpandableAvatarMenuHeader(
    text: String,
    expanded: Boolean,
    icon: ImageVector? = null,
    onClick: () -> Unit
) {
    // A null leading icon leaves the slot empty instead of reserving the spacer width that
    // AvatarMenuLeadingIcon would add.
    val leadingIcon: (@Composable () -> Unit)? = if (icon != null) {
        { AvatarMenuLeadingIcon(icon) }
    } else {
        null
    }
    FcDropdownMenuItem(
        text = { AvatarMenuText(text = text) },
        onClick = onClick,
        leadingIcon = leadingIcon,
        trailingIcon = {
            FcMenuDisclosureIcon(expanded = expanded)
        }
    )
}

/**
 * A notification mode row with a fixed leading icon and a trailing check mark. The check is drawn
 * only when `selected` is true, otherwise the trailing slot stays empty.
 */
@Composable
fun NotificationModeItem(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    FcDropdownMenuItem(
        text = { AvatarMenuText(text = text) },
        onClick = onClick,
        modifier = Modifier,
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        },
        trailingIcon = {
            if (selected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    )
}
