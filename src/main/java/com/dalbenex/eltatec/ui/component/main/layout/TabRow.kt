/*
 * Builds the main screen's top tab row in Compose. MainTabRow offsets it below the status bar.
 * MainTabNew puts the navigation arrows and the screen menu at the leading edge and the current
 * page's controls at the trailing edge, and reports both edge widths to
 * LocalNavigationRibbonEdges. Tab changes from the menu and the back arrow both go through
 * rememberMainTabSelection, which calls MainViewModel.onTabSelected with the PlanetViewModel. The
 * trailing controls read the online-mode state flow to choose avatar and menu content.
 * OnlineModeLocationPermissionEffect runs the location permission prompts only while an
 * online-mode binding exists.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetContentFilter
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel.PlanetDisplayMode
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.CirclesMenuSelector
import com.eltatec.ui.component.main.screen.DraftPostsIndexMenu
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.SettingMenuSelector
import com.eltatec.ui.component.main.screen.SquareCupSizeSelector
import com.eltatec.ui.component.main.screen.rememberActiveLocationRequest
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.ArrowIconButton
import com.dalbenex.eltatec.utils.FcAvatarImageButton
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.HapticOnValueChange
import com.dalbenex.eltatec.utils.ListItemDivider

var menuFontSize = 32
/**
 * Base height of the tab row. Both MainTabNew and MainTabRow pass it through scaledDimension, so
 * the laid-out height can differ from 64dp.
 */
val tabHeight : Dp = 64.dp

/**
 * Drop-down for switching screens. It shows Circles, Square and Planet, then a divider, then
 * Setting; Home is not offered here. Every item uses the same colour, so only the bold weight
 * marks the screen that matches vm.currentScreen. A click reports the screen through onTabSelected
 * first and then calls onDismiss, so the caller closes the menu itself.
 */
@Composable
fun MainPageMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onTabSelected : (MainScreen) -> Unit
) {
    val vm : MainViewModel = viewModel()

    FcDropdownMenu(
        expanded = expanded,
        onDismissRequest = { onDismiss() },
        modifier = Modifier
    ) {
        val selectedMenuColor = FcColors.onSurface.copy(alpha = 0.8f)
        val currentScreen = vm.currentScreen

        // Each inner list is one visual group, and withIndex gives the group position used to
        // place dividers.
        for ((groupIdx, group) in listOf(
            listOf(MainScreen.Circles, MainScreen.Square, MainScreen.Planet),
            listOf(MainScreen.Setting)
        ).withIndex()) {
            // The divider goes before every group except the first, so it only ever separates
            // groups and never leads the menu.
            if (groupIdx > 0) ListItemDivider(0.dp)
            for (screen in group) {
                val isSelected = currentScreen == screen
                FcDropdownMenuItem(
                    text = {
                        Text(
                            screen.name,
                            color = selectedMenuColor,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        onTabSelected(screen)
                        onDismiss()
                    },
                )
            }
        }
    }
}

/**
 * Trailing controls for the given page. Each page has its own AnimatedVisibility in one Box
 * aligned to the end. A page change fades one out and the next in over the same Medium tween, so
 * for that moment both are drawn on top of each other. The Home slot holds the avatar button and
 * its account and online-mode menu. The Circles, Square, Setting and Planet slots hand off to
 * their own selectors.
 */
@Composable
fun MainPageTrailingControls(
    page: MainScreen
) {
    val mainVm: MainViewModel = viewModel()
    val planetVm: PlanetViewModel = viewModel()
    val onlineModeState by mainVm.onlineModeState.collectAsState()
    val context = LocalContext.current

    Box(
        modifier = Modifier,
        contentAlignment = Alignment.CenterEnd
    ) {
            AnimatedVisibility(
                visible = page == MainScreen.Home,
                enter = fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                ),
                exit = fadeOut(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                )
            ) {
                val avatarTargetAlpha by remember { derivedStateOf { 1f } }
                val avatarUiAlpha by animateFloatAsState(
                    targetValue = avatarTargetAlpha,
                    animationSpec = FcMotion.tweenSpecWithDefaults(),
                    label = "AvatarAlpha"
                )
                HapticOnValueChange(mainVm.viewState, FcHapticFeedback.RigidImpact)
                // A single flag shared by every avatar button and the menu below: any avatar opens
                // the same menu, and each menu action closes it.
                var expanded by remember { mutableStateOf(false) }

                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    val openMenu = { expanded = true }
                    val binding = onlineModeState.binding
                    // With no online-mode binding, only the user's own avatar is shown at full
                    // 45dp size.
                    if (binding == null) {
                        FcAvatarImageButton(
                            mainVm.observableUser.avatarImageUrl,
                            Modifier.alpha(avatarUiAlpha),
                            45.dp,
                            true,
                            mainVm.avatarUploading,
                            null,
                            onClick = openMenu,
                        )
                    } else {
                        // With a binding, both avatars fit into the same 45dp square. Each is 45 ×
                        // 0.72 = 32.4dp, so the two overlap by 32.4 × 2 − 45 = 19.8dp on each
                        // axis.
                        val avatarSize = 45.dp
                        val overlappedAvatarSize = avatarSize * 0.72f
                        Box(
                            modifier = Modifier
                                .size(avatarSize)
                                .alpha(avatarUiAlpha)
                        ) {
                            // The peer's avatar sits at the top-end corner, behind the user's
                            // avatar, which is drawn after it.
                            FcAvatarImageButton(
                                binding.peerAvatarImageUrl,
                                Modifier.align(Alignment.TopEnd),
                                overlappedAvatarSize,
                                true,
                                mainVm.avatarUploading,
                                null,
                                onClick = openMenu,
                            )
                            // The user's own avatar sits at the bottom-start corner. It shares the
                            // peer avatar's upload flag and menu action.
                            FcAvatarImageButton(
                                mainVm.observableUser.avatarImageUrl,
                                Modifier.align(Alignment.BottomStart),
                                overlappedAvatarSize,
                                true,
                                mainVm.avatarUploading,
                                null,
                                onClick = openMenu,
                            )
                        }
                    }

                    // Account and session menu. It shows online-mode items only while a session is
                    // active, then always the profile item, then either leave-session or
                    // open-session depending on the same flag.
                    FcDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier
                    ) {
                        val selectedMenuColor =
                            FcColors.onSurface.copy(alpha = 0.8f)

                        // The label strings are read here, outside the item lambdas, so the when
                        // expression below only chooses among values that have already been
                        // resolved.
                        if (onlineModeState.sessionActive) {
                            val isBound = onlineModeState.binding != null
                            val isRequesting = onlineModeState.isRequesting
                            val startLabel = stringResource(R.string.main_menu_request_online)
                            val cancelLabel =
                                stringResource(R.string.main_menu_cancel_request_online)
                            val stopLabel = stringResource(R.string.main_menu_stop_online)
                            val requestedLabel =
                                stringResource(R.string.main_menu_requesting_online)
                            val waitingLabel =
                                stringResource(R.string.main_menu_waiting_for_location)
                            // One action item with three states. Bound shows the stop label and
                            // calls exitOnlineMode. Requesting and idle show the cancel and start
                            // labels, and both call toggleOnlineModeQueue, so that one call serves
                            // to start and to cancel a request.
                            FcDropdownMenuItem(
                                text = {
                                    Text(
                                        when {
                                            isBound -> stopLabel
                                            isRequesting -> cancelLabel
                                            else -> startLabel
                                        },
                                        color = selectedMenuColor
                                    )
                                },
                                onClick = {
                                    if (isBound) {
                                        mainVm.exitOnlineMode()
                                    } else {
                                        mainVm.toggleOnlineModeQueue()
                                    }
                                    expanded = false
                                }
                            )
                            // A status line shown only while bound or requesting. It has an empty
                            // onClick, so it only reports status: waiting-for-location when bound,
                            // request-sent otherwise. Its text is drawn at 0.88 of the menu alpha
                            // to set it apart from the action above.
                            if (isBound || isRequesting) FcDropdownMenuItem(
                                text = {
                                    Text(
                                        if (isBound) {
                                            waitingLabel
                                        } else if (isRequesting) {
                                            requestedLabel
                                        } else {
                                            requestedLabel
                                        },
                                        color = selectedMenuColor.copy(alpha = 0.88f)
                                    )
                                },
                                onClick = {}
                            )
                            // The divider closes the online-mode block, so it appears only when
                            // that block does.
                            ListItemDivider(0.dp)
                        }

                        // The profile item is disabled unless the avatar scope is guest or higher.
                        // The click closes the menu and then calls openGuestHomeScreen only when
                        // that callback is set; if it is null, the click only closes the menu.
                        val guestProfileEnabled = mainVm.avatarScope().guestOrHigher()
                        FcDropdownMenuItem(
                            enabled = guestProfileEnabled,
                            text = {
                                if (onlineModeState.sessionActive) {
                                    // During a session the label is a formatted resource that
                                    // includes the user's id as text.
                                    Text(
                                        stringResource(
                                            R.string.main_menu_session_profile_label,
                                            mainVm.observableUser.id.toString()
                                        ),
                                        color = selectedMenuColor
                                    )
                                } else {
                                    Text("个人信息", color = selectedMenuColor)
                                }
                            },
                            onClick = {
                                expanded = false
                                mainVm.openGuestHomeScreen?.invoke()
                            }
                        )

                        // A session can be left from here, but it can only be entered through the
                        // Session screen branch below.
                        if (onlineModeState.sessionActive) {
                            FcDropdownMenuItem(
                                text = { Text("离开会话", color = selectedMenuColor) },
                                onClick = {
                                    expanded = false
                                    mainVm.leaveOnlineSession()
                                }
                            )
                        } else {
                            // The order matters: currentScreen is set first, so
                            // appendScreenToStack pushes the new Session screen and not the screen
                            // the user was on. This path sets the screen directly and does not go
                            // through onTabSelected.
                            FcDropdownMenuItem(
                                text = { Text("会话", color = selectedMenuColor) },
                                onClick = {
                                    expanded = false
                                    mainVm.currentScreen = MainScreen.Session
                                    mainVm.appendScreenToStack(mainVm.currentScreen)
                                }
                            )
                        }
                    }
                }
            }
            // The Circles, Square and Setting slots each hand mainVm to their own selector and
            // share the same fade timing as the Home slot.
            AnimatedVisibility(
                visible = page == MainScreen.Circles,
                enter = fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                ),
                exit = fadeOut(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                )
            ) {
                CirclesMenuSelector(mainVm)
            }
            AnimatedVisibility(
                visible = page == MainScreen.Square,
                enter = fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                ),
                exit = fadeOut(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                )
            ) {
                SquareCupSizeSelector(mainVm)
            }
            AnimatedVisibility(
                visible = page == MainScreen.Setting,
                enter = fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                ),
                exit = fadeOut(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                )
            ) {
                SettingMenuSelector(mainVm)
            }
            // The Planet slot uses the PlanetViewModel obtained at the top of this function.
            AnimatedVisibility(
                visible = page == MainScreen.Planet,
                enter = fadeIn(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                ),
                exit = fadeOut(
                    FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                )
            ) {
                PlanetRibbonCenterSlot(planetVm)
            }

    }
}

/**
 * Lays out the tab row content. A leading box holds the back arrow, the menu arrow and the screen
 * menu. A weighted spacer pushes the trailing box to the end. Both boxes report their widths in
 * pixels to LocalNavigationRibbonEdges whenever their size changes.
 */
@Composable
fun MainTabNew() {

    val mainVm: MainViewModel = viewModel()
    val planetVm: PlanetViewModel = viewModel()
    val onlineModeState by mainVm.onlineModeState.collectAsState()
    // The effect is keyed by the binding id. It does nothing while there is no binding, and it
    // resets its prompt flags whenever the id changes.
    OnlineModeLocationPermissionEffect(onlineModeState.binding?.bindingId)
    val activity = LocalContext.current as ComponentActivity
    val context = LocalContext.current
    val planetFilterIcons = remember(context.resources, LocalConfiguration.current, context.theme) {
        PlanetContentFilterIcons(context.resources)
    }
    val itemHeight = scaledDimension(tabHeight)
    // isHome drives both whether the back arrow is shown and the angle of the menu arrow.
    val isHome = mainVm.currentScreen == MainScreen.Home
    // The same selection lambda serves the back arrow and the screen menu, so both paths reach
    // onTabSelected with the PlanetViewModel.
    val selectScreen = rememberMainTabSelection()

    Row(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = itemHeight) // 使用 heightIn(min =) 而不是 height，允许内容更高
        .wrapContentHeight(), // 确保在内容更高时能够包含它
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {

        // Reports the leading box size to the navigation ribbon
        val leadingRibbonEdges = LocalNavigationRibbonEdges.current
        // The leading width is written into the shared edges object on each size change, so it
        // follows the back arrow as it expands and shrinks.
        Box(
            Modifier
                .wrapContentSize()
                .onSizeChanged { newSize ->
                    leadingRibbonEdges.leading = newSize.width
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Whether the screen menu is open. It is owned by this leading box, where the menu is
            // also anchored.
            var expanded by remember { mutableStateOf(false) }
            // The menu arrow springs to 0° on Home and to −90° on every other screen.
            val forwardArrowAngle by animateFloatAsState(
                targetValue = if (isHome) 0f else -90f,
                animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                label = "forwardArrowAngle"
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The back arrow shows only off Home. It grows horizontally while fading in and
                // shrinks while fading out, so the menu arrow beside it slides along instead of
                // jumping.
                AnimatedVisibility(
                    visible = !isHome,
                    enter = fadeIn(
                        FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                    ) + expandHorizontally(
                        FcMotion.springSpecWithDefaults()
                    ),
                    exit = fadeOut(
                        FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                    ) + shrinkHorizontally(
                        FcMotion.springSpecWithDefaults()
                    )
                ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                        // Back goes to mainVm.previousScreen through the shared selection lambda
                        // and does not pop a stack directly.
                        ArrowIconButton(
                            "left",
                            { selectScreen(mainVm.previousScreen) },
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                }
                // visible is always true, so this AnimatedVisibility never runs its enter or exit
                // transition.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(
                        FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                    ),
                    exit = fadeOut(
                        FcMotion.tweenSpec(FcMotion.Movement.Medium, 0)
                    )
                ) {
                    // The rotation is applied in the graphics layer, so turning the arrow does not
                    // change its layout size or the leading width reported above.
                    Box(
                        Modifier.graphicsLayer {
                            rotationZ = forwardArrowAngle
                        }
                    ) {
                        // The arrow dims to half alpha while the menu it opens is showing.
                        ArrowIconButton(
                            "right",
                            { expanded = true },
                            alpha = if (expanded) 0.5f else 1f
                        )
                    }
                }
            }

            // The menu closes itself by clearing expanded, and it switches tabs through
            // selectScreen.
            MainPageMenu(expanded, { expanded = false }, selectScreen)
        }

        val trailingWeight    = 1f

        // A weight of 1 makes the spacer take all leftover width, which pins the trailing box to
        // the end edge.
        Spacer(Modifier.weight(trailingWeight))

        // Reports the trailing box size to the navigation ribbon
        val trailingRibbonEdges = LocalNavigationRibbonEdges.current
        // The trailing width is reported the same way as the leading one and follows whichever
        // page's controls are showing.
        Box(
            Modifier
                .wrapContentSize()
                .onSizeChanged { newSize ->
                    trailingRibbonEdges.trailing = newSize.width
                },
            contentAlignment = Alignment.CenterEnd,
        ) {
            MainPageTrailingControls(
                page = mainVm.currentScreen
            )
        }

    }
}

/**
 * Wraps the tab row below a top offset in dp, by default 0, which means no offset.
 */
@Composable
fun MainTabRow(statusBarHeightDp: Int = 0) {
    val itemHeight    = scaledDimension(tabHeight)
    // Padding is applied before height, so the row's own height stays at the scaled tab height and
    // the status-bar offset is added above it.
    Box(
        modifier = Modifier.padding(top = statusBarHeightDp.dp).height(itemHeight),
        contentAlignment = Alignment.TopStart
    ) {
        MainTabNew()
    }
}

/**
 * Walks the location permission prompts for one online-mode binding. First it asks for foreground
 * location. Once that is granted, it asks for background location on API 29 (Q) or shows a guide
 * to the app settings on later versions. Below Q it asks nothing further. Each prompt is shown at
 * most once per binding id.
 */
@Composable
fun OnlineModeLocationPermissionEffect(bindingId: String?) {
    // This early return comes before any remember call. Without a binding, no state, launcher or
    // effect is created, and a later binding starts with fresh state.
    if (bindingId == null) return
    val context = LocalContext.current
    val locationManager = rememberAppLocationManager()
    // All four flags are keyed on bindingId, so a new binding may prompt again while a repeated
    // check for the same binding cannot.
    var foregroundRequested by remember(bindingId) { mutableStateOf(false) }
    var backgroundRequested by remember(bindingId) { mutableStateOf(false) }
    var backgroundSettingsGuidanceShown by remember(bindingId) { mutableStateOf(false) }
    var showBackgroundSettingsDialog by remember(bindingId) { mutableStateOf(false) }
    // A counter whose only purpose is to be a key of the LaunchedEffect. Incrementing it forces a
    // fresh permission check after any prompt or settings visit returns.
    var statusVersion by remember(bindingId) { mutableIntStateOf(0) }

    // Each callback below refreshes the location manager before bumping the counter, so the state
    // is already current when the re-run check reads permissions.
    val backgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        locationManager.refreshState()
        statusVersion += 1
    }

    val requestForegroundLocation = rememberActiveLocationRequest {
        locationManager.refreshState()
        statusVersion += 1
    }

    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        locationManager.refreshState()
        statusVersion += 1
    }

    // Runs on entry and after each bump. For example, on API 33 with fine location granted and
    // background not granted, it sets the guidance flag and opens the dialog. After the user
    // returns from settings the counter becomes 1 and the check runs again, but the flag stops a
    // second dialog even if background is still denied.
    LaunchedEffect(bindingId, statusVersion) {
        val fineGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location counts as foreground access. Only when both are missing
        // is the foreground request made, and only once per binding.
        if (!fineGranted && !coarseGranted) {
            if (!foregroundRequested) {
                foregroundRequested = true
                requestForegroundLocation()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location is checked only after foreground access is held. Foreground and
            // background are never both asked for in one pass.
            val bgGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // If either attempt has already been made for this binding, nothing happens, even if
            // the user declined.
            if (!bgGranted && !backgroundRequested && !backgroundSettingsGuidanceShown) {
                // Only API level 29 asks directly through the runtime permission launcher. Every
                // later level goes through the settings dialog instead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    backgroundRequested = true
                    backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    backgroundSettingsGuidanceShown = true
                    showBackgroundSettingsDialog = true
                }
            }
        }
    }

    // Both buttons and an outside dismiss clear the dialog flag. Only confirm opens the app's
    // details settings for this package, and its result re-runs the check through
    // settingsLauncher.
    if (showBackgroundSettingsDialog) {
        AlertDialog(
            onDismissRequest = { showBackgroundSettingsDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Android 11+ requires background location in App info > Location > Allow all the time.
                        showBackgroundSettingsDialog = false
                        settingsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    }
                ) { Text(stringResource(R.string.permission_background_location_open_settings)) }
            },
            dismissButton = {
                TextButton(onClick = { showBackgroundSettingsDialog = false }) {
                    Text(stringResource(R.string.permission_background_location_cancel))
                }
            },
            title = { Text(stringResource(R.string.permission_background_location_title)) },
            text = { Text(stringResource(R.string.permission_background_location_message)) }
        )
    }
}

/** The planet page's control in the tab row: the drafts/scheduled selector or the content filter. */
@Composable
fun PlanetRibbonCenterSlot(planetVm: PlanetViewModel) {
    val context = LocalContext.current
    // The icon set is rebuilt when the resources, configuration or theme change, so the painters
    // follow theme and configuration changes.
    val planetFilterIcons = remember(context.resources, LocalConfiguration.current, context.theme) {
        PlanetContentFilterIcons(context.resources)
    }
    // When own or user content is shown, the slot holds the selector only in the own drafts or own
    // scheduled modes. Any other mode leaves the slot empty.
    if (planetVm.isShowingOwnContent() || planetVm.isShowingUserContent()) {
        if (planetVm.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.OWN_DRAFTS
            || planetVm.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.OWN_SCHEDULED
        ) {
            PlanetUnpublishedStatusSelector(planetVm)
        }
    } else {
        PlanetContentFilterButton(planetVm, planetFilterIcons)
    }
}

/**
 * A 45dp tap target that switches between two icons with a blur-replace animation. The click hands
 * the context to onContentFilterClick; how the filter changes is decided there.
 */
@Composable
internal fun PlanetContentFilterButton(
    viewModel: PlanetViewModel,
    icons: PlanetContentFilterIcons
) {
    val context = LocalContext.current

    // The Impact haptic is tied to the filter value, so it follows filter changes from any source,
    // not only taps on this button.
    HapticOnValueChange(viewModel.contentFilter, FcHapticFeedback.Impact)
    // Only USER_POSTS counts as the posts state. Every other filter value shows the events icon.
    val isPostsFilter = viewModel.contentFilter == PlanetContentFilter.USER_POSTS
    // The accessibility text is the show-activities string while the posts filter is active and
    // the show-posts string otherwise.
    val contentDescription = stringResource(
        if (isPostsFilter) {
            R.string.planet_filter_show_activities
        } else {
            R.string.planet_filter_show_posts
        }
    )
    // The interaction source is remembered so it stays the same across recompositions. With
    // indication set to null, a tap shows no ripple, while Role.Button still marks the box as a
    // button for accessibility.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(45.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = { viewModel.onContentFilterClick(context) }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The animation is keyed on the boolean alone, so it replays only when the filter crosses
        // between posts and non-posts.
        BlurReplaceAnimatedContent(
            targetState = isPostsFilter,
            label = "planetContentFilter",
            modifier = Modifier
        ) { showingPosts ->
            Image(
                painter = if (showingPosts) icons.posts else icons.events,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Hands the selector a flag that is true in the scheduled mode and false otherwise, plus the view
 * model's showOwnUnpublishedContent as its callback.
 */
@Composable
private fun PlanetUnpublishedStatusSelector(viewModel: PlanetViewModel) {
    DraftPostsIndexMenu(
        viewModel.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.OWN_SCHEDULED,
        viewModel::showOwnUnpublishedContent
    )
}

/**
 * Returns one selection lambda that routes any screen through mainVm.onTabSelected together with
 * planetVm.
 */
@Composable
fun rememberMainTabSelection(): (MainScreen) -> Unit {
    val mainVm: MainViewModel = viewModel()
    val planetVm: PlanetViewModel = viewModel()
    // Keyed on both view models, so callers get the same lambda instance across recompositions
    // until either view model changes.
    return remember(mainVm, planetVm) {
        { screen ->
            mainVm.onTabSelected(screen, planetVm)
        }
    }
}
