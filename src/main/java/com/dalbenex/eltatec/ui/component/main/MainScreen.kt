/*
 * Builds the main Compose screen around MainActivity and its view models. initMainActivity starts
 * data loading, push and video setup, then sets content that collects view-model state and renders
 * the themed layout. setupMainApp shows the unlock dialog while the app is locked and otherwise
 * delegates to mainApp. mainApp turns view-model fields (session detail, pending conversation or
 * location, expand and collapse request ids) into effects that drive one modal and one standard
 * bottom sheet. It then measures the layout from constraints and insets and passes everything to
 * mainContent, and it writes isColumn back into mainViewModel.activityPanel.column on every
 * composition.
 */
package com.dalbenex.eltatec.ui.component.main

import android.annotation.SuppressLint
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.chat.ChatSheetViewConfiguration
import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers
import com.dalbenex.eltatec.ui.component.common.expansionScope
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.eltatec.ui.component.main.screen.AppUnlockDialog
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

/**
 * Public entry point that forwards unchanged to the private mainApp. The channel list is a
 * plain List, so mainApp reads it but cannot add or remove items through this parameter.
 */
@Composable
fun setupMainApp(
    mainActivity: MainActivity,
    user: User,
    channelList: List<Channel>,
    dynamicLayout: DynamicLayout,
    homeViewMode: Int,
    listState: LazyListState
) {
    // While the app is locked, only the unlock dialog shows.
    if (mainActivity.mainViewModel.appLocked) return AppUnlockDialog(mainActivity.mainViewModel)
    // Reached only when appLocked is false, because the locked branch returns early with the
    // dialog.
    mainApp(
        mainActivity = mainActivity,
        user = user,
        channelList = channelList,
        dynamicLayout = dynamicLayout,
        homeViewMode = homeViewMode,
        listState = listState
    )
}

/**
 * Initializes the main activity setup including data loading, push notifications, and UI content
 */
fun MainActivity.initMainActivity() {
    // Load main data on initialization
    mainViewModel.loadMainData()
    mainViewModel.getChannelListAll()
    
    // Initialize push notification system
    com.dalbenex.eltatec.utils.GetuiPushHelper.initializePushIfConsented(applicationContext)
    
    // getString reads from the activity's resources, so the name follows the activity's current
    // configuration.
    chatViewModel.updateFriendName(getString(R.string.cura))

    // Initialize Agora video engine
    if (initializeAgoraEngine()) {
        // The video profile is configured only when initializeAgoraEngine returns true; otherwise
        // this step is skipped.
        setupVideoProfile()
    }

    setAppContent {
        // Collect state from ViewModels
        val user = mainViewModel.userState.collectAsState()
        // user and dynamicLayout stay as State objects and are passed on undelegated, while
        // homeNoti below is delegated with by, so reading it subscribes this content to
        // notification changes.
        val dynamicLayout = mainViewModel.dynamicLayout.collectAsState()
        val homeNoti by mainViewModel.homeNotifications.items.collectAsState()
        val pendingGameSessionId = mainViewModel.pendingGameActivitySessionId
        // Re-runs handlePendingGameActivity whenever the pending session id, the notification list
        // or planetViewModel.experienceActivities changes, so it runs again when data arrives
        // after the id was set.
        LaunchedEffect(pendingGameSessionId, homeNoti, planetViewModel.experienceActivities) {
            handlePendingGameActivity(this@initMainActivity, pendingGameSessionId)
        }
        // Hoisted above BoxWithConstraints and handed to MainScreenThemedContent, so the list's
        // scroll state is owned at this level rather than inside the layout.
        val listState = rememberLazyListState()

        // Render main layout
        BoxWithConstraints(modifier = Modifier.fillMaxSize().expansionScope()) {
            // MainScreenThemedContent returns a function, which is invoked here with the
            // BoxWithConstraintsScope as its receiver argument.
            MainScreenThemedContent(this@initMainActivity, listState, user, dynamicLayout)(this)
        }
    }

    // Handle any notification intent that launched the app
    handleNotificationIntent(intent)
}

/**
 * Main app composable - sets up the primary UI structure and event host
 *
 * @param mainActivity - Main activity reference
 * @param user - Current user data
 * @param dynamicLayout - Dynamic layout configuration
 */
@SuppressLint("CoroutineCreationDuringComposition", "ResourceType")
@Composable
private fun mainApp(
    mainActivity: MainActivity,
    user: User,
    channelList: List<Channel>,
    dynamicLayout: DynamicLayout,
    homeViewMode: Int,
    listState: LazyListState
) {
    // BoxWithConstraints supplies maxWidth and maxHeight, which decide isColumn and every height
    // computed below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
    ) {
        val context = LocalContext.current
        // Precondition: the composition must be hosted by a MainActivity lifecycle owner, or this
        // cast throws ClassCastException.
        val mainActivityTemp = LocalLifecycleOwner.current as MainActivity
        val scope = rememberCoroutineScope()

        FrontendClientStateReporter(
            main = mainActivity.mainViewModel
        )

        val locationManager = rememberAppLocationManager()
        // Keyed on both the activity and the manager, so a change to either disposes the old
        // pairing first and then attaches again.
        DisposableEffect(mainActivityTemp, locationManager, effect = LocationTrackingEffect(locationManager, mainActivityTemp, mainActivity))

        // Read during composition, but the effect below is keyed only on session id and game id,
        // so other changes to the detail do not restart it.
        val experienceSessionDetailForChat = mainActivity.planetViewModel.experienceSessionDetail
        LaunchedEffect(
            experienceSessionDetailForChat?.session?.sessionId,
            experienceSessionDetailForChat?.game?.gameId,
        ) {
            val sessionDetail = experienceSessionDetailForChat
            // With no session detail, the chat's experience context is cleared rather than left
            // pointing at a previous session.
            if (sessionDetail == null) {
                mainActivity.chatViewModel.clearExperienceSessionContext()
            } else {
                val gameId = sessionDetail.game?.gameId
                // Home notifications are refreshed only when the detail carries a game id.
                if (gameId != null) {
                    mainActivity.mainViewModel.refreshHomeNotifications(gameId)
                }
                // The notifier closure captures this sessionDetail and forwards each settlement
                // with its game id to markGameActivitySettledAfterFinalReview; a restart of the
                // effect replaces it.
                mainActivity.chatViewModel.experienceSettlementNotifier = { settlement ->
                    val settlementGameId = sessionDetail.game?.gameId ?: gameId
                    mainActivity.mainViewModel.markGameActivitySettledAfterFinalReview(
                        settlement,
                        settlementGameId,
                    )
                }
                // occurredAt falls back to visibleAt when startTime is blank, so a startTime of ""
                // or "  " uses visibleAt instead.
                mainActivity.chatViewModel.setExperienceSessionContext(
                    sessionId = sessionDetail.session.sessionId,
                    gameId = sessionDetail.game?.gameId,
                    name = sessionDetail.game?.name.orEmpty(),
                    hostProfileId = sessionDetail.session.hostProfileId,
                    settlementPhase = sessionDetail.session.settlementPhase,
                    filledSlots = sessionDetail.session.filledSlots,
                    totalSlots = sessionDetail.session.requiredParticipants,
                    teams = sessionDetail.teams,
                    occurredAt = sessionDetail.session.startTime.ifBlank { sessionDetail.session.visibleAt },
                    endedAt = sessionDetail.session.endTime,
                    endTerminalKind = sessionDetail.session.endTerminalKind,
                    endTerminalLabel = sessionDetail.session.endTerminalLabel,
                )
            }
        }

        // One holder is shared with mainContent so saveable state of its child screens can be kept
        // per key.
        val saveableStateHolder = rememberSaveableStateHolder()

        // With skipHalfExpanded the modal sheet only moves between Hidden and Expanded.
        val modalBottomSheetStateMain = rememberModalBottomSheetState(
            initialValue = ModalBottomSheetValue.Hidden,
            skipHalfExpanded = true
        )

        // Restarts whenever the view model's bottomSheetStateMain changes, so each new request
        // reaches showMainBottomSheet.
        LaunchedEffect(
            mainActivity.mainViewModel.bottomSheetStateMain
        ) {
            showMainBottomSheet(mainActivity, mainActivityTemp, modalBottomSheetStateMain)
        }

        // Monitor bottom sheet state changes
        LaunchedEffect(modalBottomSheetStateMain) {
            // Keyed on the sheet state object, so the visibility observer lives as long as this
            // state instance.
            observeSheetVisibility(stateMain = modalBottomSheetStateMain, context = context)
        }

        val focusManager = LocalFocusManager.current
        val profileScreenshotMode =
            mainActivity.mainViewModel.profileScreenshotMode

        // Wide mode needs maxWidth at or above WideLayout.splitMinimumWidth and screenshot mode
        // off; a width exactly equal to the threshold counts as wide.
        val isColumn =
            maxWidth >= WideLayout.splitMinimumWidth && !profileScreenshotMode

        // Recreated whenever the view model instance changes
        val standardSheetState = key(mainActivity.mainViewModel) {
            // skipHiddenState keeps the standard sheet from ever reaching Hidden, so it rests
            // between partial and full expansion.
            rememberStandardBottomSheetState(
                initialValue = SheetValue.PartiallyExpanded,  // 拖到中间停住
                skipHiddenState = true
            )
        }

        // The scaffold wraps the same standardSheetState, so the effects below that move that
        // state also move the scaffold's sheet.
        val bottomSheetScaffoldState = rememberBottomSheetScaffoldState(
            bottomSheetState = standardSheetState
        )


        // HideSheetAction receives isColumn, scope and the standard sheet state, so opening a
        // share can act on the sheet in the current layout mode.
        EventShareHost(
            main = mainActivity.mainViewModel,
            planet = mainActivity.planetViewModel,
            onOpen = HideSheetAction(mainActivity,
                isColumn,
                scope,
                standardSheetState,
            )
        )

        val baseViewConfiguration = LocalViewConfiguration.current
        // Mutable flag shared with the touch-slop override and with mainContent.
        val chatSheetTouchSlop = remember { mutableStateOf(false) }
        val customTouchSlop =
            remember(baseViewConfiguration) {
                // Rebuilt only when the base view configuration changes; touchSlopOverride
                // evaluates MainDeferredAction on every call, and its result must be a Boolean or
                // the cast throws.
                ChatSheetViewConfiguration(
                    base = baseViewConfiguration,
                    touchSlopOverride = { MainDeferredAction(
                            chatSheetTouchSlop,
                            mainActivity, 3
                    )() as Boolean }
                )
            }

        // Remembers the narrow-mode sheet value across configuration changes; keying on the view
        // model starts it over for a new instance.
        val expanded = key(mainActivity.mainViewModel) {
            rememberSaveable { mutableStateOf(SheetValue.PartiallyExpanded) }
        }

        // 保存横竖屏状态
        mainActivity.mainViewModel.activityPanel.column = isColumn

        // True only for a MainPage whose page equals MainScreen.Home, compared by equality against
        // a newly built value.
        val isOnMainPage = mainActivity.mainViewModel.viewState == ViewState.MainPage(
            page = MainScreen.Home
        )

        // Re-runs when either the page or the layout width mode changes.
        LaunchedEffect(isOnMainPage, isColumn) {
            switchActivityPanel(useWidePanel = isColumn, showsHome = isOnMainPage, activity = mainActivity)
        }


        // Initialized from isColumn once and not reset by remember, so syncPanelWidth can compare
        // the previous width mode with the new one.
        val expandView = remember { mutableStateOf(isColumn) }
        LaunchedEffect(isColumn) {
            // Runs on each switch between wide and narrow layout.
            syncPanelWidth(
                useWidePanel = isColumn,
                focusManager = focusManager,
                sheetState = standardSheetState,
                previousPanelWasWide = expandView,
                narrowSheetValue = expanded
            )
        }

        LaunchedEffect(
            mainActivity.mainViewModel.experienceSessionDetailOpen,
        ) {
            // Triggered only by experienceSessionDetailOpen; isColumn is read at launch time and
            // is not a key here.
            closeExperienceDetailIfNarrow(
                activity = mainActivity,
                useWidePanel = isColumn,
                sheetState = standardSheetState,
            )
        }

        val pendingTimelineConversation = mainActivity.mainViewModel.pendingTimelineConversationUser
        val pendingUnifiedPlanetLocation = mainActivity.mainViewModel.pendingUnifiedPlanetLocation
        // Each new pending planet location triggers applyPendingPlanetLocation once.
        LaunchedEffect(pendingUnifiedPlanetLocation) {
            applyPendingPlanetLocation(
                quote = pendingUnifiedPlanetLocation,
                activity = mainActivity,
                focusManager = focusManager,
            )
        }


        // Each new pending conversation user triggers openPendingTimelineConversation once.
        LaunchedEffect(pendingTimelineConversation) {
            openPendingTimelineConversation(
                user = pendingTimelineConversation,
                mainActivity = mainActivity,
                activity = mainActivityTemp,
                context = context,
            )
        }

        // Any of these five values changing restarts the sheet effect, including a new chat key or
        // chat presentation generation.
        LaunchedEffect(
            mainActivity.mainViewModel.frontLayerscaffoldState,
            mainActivity.mainViewModel.chatPresentationGeneration,
            homeViewMode,
            mainActivity.mainViewModel.currentChatKey(),
            mainActivity.mainViewModel.confirmCloseFrontLayerScaffold,
        ) {
            // The effect object is built with the current values and then invoked immediately.
            MainAppSheetEffect11(
                activity = mainActivity,
                frontLayerContentSign = homeViewMode,
                useWidePanel = isColumn,
                sheetState = standardSheetState,
                narrowSheetValue = expanded
            )()
        }
        val shouldExpand =
            mainActivity.mainViewModel.frontLayerExpandRequestId
        // Keyed on the request id, so each new expand request restarts the effect even when the
        // layout mode is unchanged.
        LaunchedEffect(shouldExpand, isColumn) {
            MainAppSheetEffect12(
                activity = mainActivity,
                useWidePanel = isColumn,
                sheetState = standardSheetState,
                narrowSheetValue = expanded
            )()
        }
        val needCollapseSheet =
            mainActivity.mainViewModel.frontLayerCollapseRequestId
        // Same pattern as the expand request: each new collapse id restarts MainAppSheetEffect13.
        LaunchedEffect(needCollapseSheet, isColumn) {
            MainAppSheetEffect13(
                activity = mainActivity,
                useWidePanel = isColumn,
                sheetState = standardSheetState
            )()
        }

        // Restarts when the sheet state instance or the layout mode changes.
        LaunchedEffect(standardSheetState, isColumn) {
            MainAppSheetEffect14(
                sheetState = standardSheetState,
                useWidePanel = isColumn,
                activity = mainActivity
            )()
        }

        val screenDensity = LocalDensity.current

        // Inset values come in pixels and are converted to Dp through the current density.
        val navigationBarMargin: Dp =
            with(screenDensity) {
                WindowInsets.navigationBars.getBottom(this).toDp()
            }

        val statusBarTopMargin: Dp =
            with(screenDensity) {
                WindowInsets.statusBars.getTop(this).toDp()
            }

        val (horizontalMargin, loadingAreaMargin) =
            activityColumnVerticalMargins()

        // In wide mode both margins are subtracted and the result clamped to at least 0: maxHeight
        // 800dp with margins 24dp and 40dp gives 736dp; in narrow mode 800dp minus a 24dp status
        // bar gives 776dp.
        val availableContentHeight =
            if (isColumn) {
                ChatUiHelpers.clampDpAtLeast(
                    0f,
                    maxHeight - horizontalMargin - loadingAreaMargin
                ) as Dp
            } else {
                maxHeight - statusBarTopMargin
            }
        // Wide mode uses no top margin for the bottom sheet; narrow mode uses the navigation bar
        // height.
        val bottomSheetTopMargin =
            if (isColumn) {
                0.dp
            } else navigationBarMargin

        val contentPaddingPx =
            with(screenDensity) { FcSpacing.loose.toPx() }


        val sheetTopRadiusPx =
            with(screenDensity) { FcRadii.card.toPx() }

        val collapsedBottomNavHeight = 64.dp
        // Both branches give the same scaled 64dp, so homeViewMode does not change this height.
        val dynamicScaledBottomNavHeight =
            if (homeViewMode == 1) {
                scaledDimension(collapsedBottomNavHeight)
            } else {
                scaledDimension(collapsedBottomNavHeight)
            }
        // Example: a scaled 64dp bar over a 48dp navigation bar gives 112dp.
        val collapsedBottomNavTotalHeight = dynamicScaledBottomNavHeight + navigationBarMargin
        // Screenshot mode targets 0dp, and the spring below animates the panel in and out.
        val targetActivityPanelHeight =
            if (profileScreenshotMode) 0.dp else collapsedBottomNavTotalHeight
        val animatedActivityPanelHeight = animateDpAsState(
            targetValue = targetActivityPanelHeight,
            animationSpec = FcMotion.springSpecWithDefaults(),
            label = "ActivityPanelVisibility"
        )
        val bottomNavHeightPx =
            with(screenDensity) { dynamicScaledBottomNavHeight.toPx() }
        val screenHeightPx =
            with(screenDensity) { maxHeight.toPx() }
        // Reads the animated value, so this pixel height changes frame by frame while the panel
        // animates.
        val collapsedBottomNavHeightPx =
            with(screenDensity) { animatedActivityPanelHeight.value.toPx() }

        // Half-expanded height is the same available content height, converted to pixels.
        val halfExpandedHeightPx =
            with(screenDensity) { availableContentHeight.toPx() }

        // The modal sheet has rounded top corners and square bottom corners and sits at zero
        // elevation.
        ModalBottomSheetLayout(
            sheetContent =
                {
                    with(MainAppSheetContent15(
                        sheetState = modalBottomSheetStateMain
                    )) { invoke() }
                },
            modifier
            = Modifier.animateContentSize(
                animationSpec = FcMotion.springSpecWithDefaults()
            ),
            sheetState = modalBottomSheetStateMain,
            sheetElevation = 0.dp,
            sheetShape =
                createSquircleShape(
                    topStart = FcRadii.sheet,
                    topEnd = FcRadii.sheet,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                )
        )
        {
            // Arguments are positional, so their order must match mainContent's parameter list
            // exactly.
            mainContent(
                screenHeightPx,
                collapsedBottomNavHeightPx,
                halfExpandedHeightPx,
                isColumn,
                this,
                mainActivity,
                standardSheetState,
                profileScreenshotMode,
                navigationBarMargin,
                collapsedBottomNavTotalHeight,
                screenDensity,
                customTouchSlop,
                availableContentHeight,
                homeViewMode,
                contentPaddingPx,
                bottomNavHeightPx,
                sheetTopRadiusPx,
                bottomSheetScaffoldState,
                animatedActivityPanelHeight,
                baseViewConfiguration,
                modalBottomSheetStateMain,
                focusManager,
                mainActivityTemp,
                context,
                bottomSheetTopMargin,
                scope,
                dynamicLayout,
                channelList,
                saveableStateHolder,
                user,
                listState,
                chatSheetTouchSlop
            )
        }

    }
}
