/*
 * Builds the back layer of the main screen: a planet map kept composed under everything, a fading
 * cover over it, the shared tab and destination content, and a top navigation ribbon whose leading
 * and trailing controls follow the current view state. MainBackLayerNavigation works out whether
 * the soft keyboard belongs to the main content and animates the ribbon inset it provides through
 * LocalMainRibbonContentInset. MainRibbon and NavigationRibbonControls read that view state
 * together with MainViewModel and PlanetViewModel, which are mostly taken from the context cast to
 * a ViewModelStoreOwner. Several LaunchedEffect blocks apply pending planet layouts, planet
 * details, login events and payment steps, each only under its own condition. SquarePostDropZone
 * turns a square post dropped on one of three zones into a freeze request sent over the web
 * socket.
 */
package com.dalbenex.eltatec.ui.component.main

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.ContentSeenFreezeRequest
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.LocalMainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropEffectState
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropHeight
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.main.layout.LocalNavigationRibbonEdges
import com.dalbenex.eltatec.ui.component.main.layout.MainPageMenu
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonAdaptiveRow
import com.dalbenex.eltatec.ui.component.main.layout.OnlineModeLocationPermissionEffect
import com.dalbenex.eltatec.ui.component.main.layout.tabHeight as TabHeight
import com.dalbenex.eltatec.ui.component.main.layout.rememberMainTabSelection
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.main.navigation.toRouteString
import com.eltatec.ui.component.main.screen.ActivityChaptersRibbonActions
import com.eltatec.ui.component.main.screen.ChannelSquareRibbonActions
import com.eltatec.ui.component.main.screen.CityExplorerBanner
import com.eltatec.ui.component.main.screen.CityExplorerBannerContent
import com.eltatec.ui.component.main.screen.ContentThreadRibbonActions
import com.eltatec.ui.component.main.screen.DraftPostsIndexMenu
import com.eltatec.ui.component.main.screen.EventDetailRibbonActions
import com.eltatec.ui.component.main.screen.ExperienceDetailPrimaryAction
import com.eltatec.ui.component.main.screen.ExperiencePayLaunchEffect
import com.eltatec.ui.component.main.screen.ExperienceSummaryRibbonActions
import com.eltatec.ui.component.main.screen.GameSessionDetailRibbonActions
import com.eltatec.ui.component.main.screen.MainMenuToggle
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.OneselfChannelSquareRibbonActions
import com.eltatec.ui.component.main.screen.PersonalPageRibbon
import com.eltatec.ui.component.main.screen.PlanetMapView
import com.eltatec.ui.component.main.screen.SquareDetailRibbonActions
import com.eltatec.ui.component.main.screen.SquarePackingPreparation
import com.eltatec.ui.component.main.screen.StoryLineRibbonActions
import com.eltatec.ui.component.main.screen.cityExplorerBannerContentColor
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.ArrowIconButton
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import com.dalbenex.eltatec.utils.performHaptic
import com.dalbenex.eltatec.utils.statusBarHeightDp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Dropdown of three profile-related destinations in which the entry equal to destination is shown
 * in bold, marking where the user already is. Picking an entry dismisses the menu first and then
 * navigates. The view model comes from the context cast to ViewModelStoreOwner, so hosting this in
 * a context that isn't one throws ClassCastException, as in every other composable here that uses
 * the same cast.
 */
@Composable
fun AvatarDestinationMenu(
    destination: NavigationDestination,
    expanded: Boolean,
    onDismiss: () -> Unit,
) {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // Built from observableUser's code, so the bold check compares the current destination against
    // the user's own page rather than any personal page.
    val personalPage = NavigationDestination.PersonalPage(viewModel.observableUser.userCode)
    FcDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        listOf(
            R.string.profile_menu_title to personalPage,
            R.string.creator_stats_title to NavigationDestination.CreatorStats,
            R.string.experience_menu_purchased to NavigationDestination.ExperiencePurchases,
        ).forEach { (labelRes, item) ->
            FcDropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(labelRes),
                        fontWeight = if (item == destination) FcFontWeight.bold else null,
                    )
                },
                onClick = {
                    onDismiss()
                    viewModel.navigate(item)
                },
            )
        }
    }
}

@Composable
fun BackLayerMainScreen() {
    // Converting to Int drops the fractional part of the status bar height, so 24.7 dp becomes 24
    // dp; the toggle sits below the ribbon inset plus that whole-dp height.
    val statusBarHeight = statusBarHeightDp().value.toInt().dp
    val topPadding = mainRibbonContentInset() + statusBarHeight
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        MainMenuToggle(topPadding)
    }
}

// Thread screens inject type-specific actions directly into the global ribbon.
@Composable
internal fun DestinationTrailingControls(destination: NavigationDestination) {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // Branches are tested in order and the first match wins: object destinations are matched with
    // == and parameterized ones with is. Comments and every destination not listed render nothing,
    // which leaves the trailing slot empty.
    when {
        destination is NavigationDestination.Comments -> {}
        destination is NavigationDestination.ContentThread ->
            ContentThreadRibbonActions(destination)
        destination is NavigationDestination.PersonalPage ->
            PersonalPageRibbon(destination.userCode)
        // Profile carries no user code of its own, so the ribbon is built from the current user's
        // code in observableUser.
        destination == NavigationDestination.Profile ->
            PersonalPageRibbon(viewModel.observableUser.userCode)
        destination is NavigationDestination.PersonalWiki ->
            PersonalPageRibbon(destination.userCode)
        destination == NavigationDestination.Storyline ->
            StoryLineRibbonActions()
        destination == NavigationDestination.EventDetail ->
            EventDetailRibbonActions()
        // Contact reads the user code from the addUser flow; collectAsState makes this branch
        // recompose whenever that flow emits a new value.
        destination == NavigationDestination.Contact ->
            PersonalPageRibbon(viewModel.addUser.collectAsState().value.userCode)
        destination is NavigationDestination.ChannelSquare ->
            ChannelSquareRibbonActions()
        destination is NavigationDestination.OneselfChannelSquare ->
            OneselfChannelSquareRibbonActions()
        destination == NavigationDestination.SquareDetail ->
            SquareDetailRibbonActions()
        destination is NavigationDestination.ContentDetail ->
            SquareDetailRibbonActions(destination.contentCode)
        // ExperienceDetail and PurchasedAdventureDetail render the same primary action, each
        // passing the destination's gameId explicitly and routing login and payment continuations
        // to the PlanetViewModel. This PlanetViewModel comes from the default viewModel() owner,
        // which can differ from the context owner used elsewhere in this file.
        destination is NavigationDestination.ExperienceDetail -> {
            val planetViewModel: PlanetViewModel = viewModel()
            ExperienceDetailPrimaryAction(
                planetViewModel,
                viewModel.experienceLoggedIn.value,
                { planetViewModel.requireExperienceLoginContinuation(it) },
                { planetViewModel.requireExperiencePaymentContinuation(it) },
                explicitGameId = destination.gameId,
            )
        }
        destination is NavigationDestination.PurchasedAdventureDetail -> {
            val planetViewModel: PlanetViewModel = viewModel()
            ExperienceDetailPrimaryAction(
                planetViewModel,
                viewModel.experienceLoggedIn.value,
                { planetViewModel.requireExperienceLoginContinuation(it) },
                { planetViewModel.requireExperiencePaymentContinuation(it) },
                explicitGameId = destination.gameId,
            )
        }
        destination is NavigationDestination.ActivityChapters ->
            ActivityChaptersRibbonActions(destination.eventCode)
        destination is NavigationDestination.RoutePlayback ->
            ExperienceSummaryRibbonActions()
        destination is NavigationDestination.ActivitySummary ->
            ExperienceSummaryRibbonActions()
        destination is NavigationDestination.GameSessionDetail ->
            GameSessionDetailRibbonActions()
        destination == NavigationDestination.ExperienceSummary ->
            ExperienceSummaryRibbonActions()
        // The draft menu appears for every PlanetMap mode except POSTS. It starts in the scheduled
        // state only in SCHEDULED mode, and any choice made in it is written into
        // draftPostsScheduled, the same flag the Drafts branch reads.
        destination is NavigationDestination.PlanetMap -> {
            if (destination.mode != PlanetMapMode.POSTS) {
                DraftPostsIndexMenu(
                    destination.mode == PlanetMapMode.SCHEDULED,
                    { scheduled -> viewModel.draftPostsScheduled = scheduled },
                )
            }
        }
        destination == NavigationDestination.Creations ->
            OwnPostsRibbonDateDisplay()
        // Drafts both reads and writes draftPostsScheduled, so the menu reflects the last choice
        // made here or on the planet map.
        destination == NavigationDestination.Drafts ->
            DraftPostsIndexMenu(
                viewModel.draftPostsScheduled,
                { viewModel.draftPostsScheduled = it },
            )
        else -> {}
    }
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MainBackLayerNavigation() {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val onBack: () -> Unit = { viewModel.popDestination() }
    val viewState = viewModel.viewState
    // True on the Planet tab, on any PlanetMap destination, and on any destination that
    // mainScreenForDestination maps to a main screen. It decides whether the map is shown bare or
    // behind a cover, and whether the auto-move control may appear.
    val isPlanetMain = when (val state = viewModel.viewState) {
        is ViewState.MainPage -> state.page == MainScreen.Planet
        is ViewState.Destination -> state.destination is NavigationDestination.PlanetMap ||
            viewModel.mainScreenForDestination(state.destination) != null
    }
    // Kept as a MutableState so MainBackLayerSharedContent can write focus changes into it while
    // this composable reads them through the delegate below.
    val backLayerContentFocus = remember { mutableStateOf(false) }
    val backLayerContentHasFocus by backLayerContentFocus
    // System back pops the destination stack only while the stack has entries; with an empty stack
    // the back press falls through to the next enabled handler.
    BackHandler(enabled = viewModel.destinationStack.isNotEmpty()) { viewModel.popDestination() }
    val backdropState = rememberProgressiveBackdrop()
    val density = LocalDensity.current
    // Any nonzero IME bottom inset counts as the keyboard being shown.
    val softwareKeyboardVisible = WindowInsets.ime.getBottom(density) > 0
    var keyboardPresentation by remember {
        mutableStateOf(MainContentKeyboardPresentation(false, false))
    }
    // Recomputed whenever keyboard visibility or back-layer focus changes. Example: the keyboard
    // appears while the content has no focus and was hidden before, so the else branch gives
    // ownership false. Focus then arrives, giving (true, true). If focus leaves with the keyboard
    // still up, ownership stays true. Once the keyboard hides, the result is (false, false)
    // whatever the focus is.
    LaunchedEffect(softwareKeyboardVisible, backLayerContentHasFocus) {
        val previous = keyboardPresentation
        // While the keyboard stays up, a focus loss keeps the previous ownership.
        val ownsKeyboard = when {
            !softwareKeyboardVisible -> false
            !backLayerContentHasFocus && previous.softwareKeyboardVisible -> previous.belongsToMainContent
            else -> backLayerContentHasFocus
        }
        keyboardPresentation = MainContentKeyboardPresentation(softwareKeyboardVisible, ownsKeyboard)
    }
    val presentation = keyboardPresentation
    val tabHeight = scaledDimension(TabHeight)
    // When the keyboard presentation hides the ribbon, the inset target is 0 dp; otherwise it is
    // the scaled tab height.
    val ribbonInsetTarget = if (presentation.hidesNavigationRibbon) 0.dp else tabHeight
    // Remembered once with the first target; later targets are reached only through animateTo in
    // the effect below, so the value provided to descendants moves smoothly instead of jumping.
    val ribbonInsetAnimatable = remember { Animatable(ribbonInsetTarget, Dp.VectorConverter) }
    // A new target cancels the running effect and restarts it. The comparison is made against
    // targetValue, not the current value, so the direction of an interrupted animation is judged
    // by where it was heading: going from tab height to 0 dp waits stageSpacingMillis first, while
    // growing back starts at once.
    LaunchedEffect(ribbonInsetTarget) {
        // Shrinking waits one motion stage before animating.
        if (ribbonInsetTarget < ribbonInsetAnimatable.targetValue) {
            delay(FcMotion.stageSpacingMillis.toLong())
        }
        ribbonInsetAnimatable.animateTo(
            ribbonInsetTarget,
            animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small),
        )
    }
    // Descendants read the animated inset value, so content padding follows the ribbon as it
    // appears or disappears.
    CompositionLocalProvider(LocalMainRibbonContentInset provides ribbonInsetAnimatable.value) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Here the owner is the context cast to MainActivity, so this composable must run
            // inside MainActivity or the cast throws.
            val planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = LocalContext.current as MainActivity)
            ExperiencePayLaunchEffect(planetViewModel)
            // Picks the topmost ExperienceDetail anywhere in the stack, not only the top entry, so
            // a detail still buried under other destinations keeps its game id.
            val experienceDetail = viewModel.destinationStack
                .lastOrNull { it is NavigationDestination.ExperienceDetail } as? NavigationDestination.ExperienceDetail
            // Runs again whenever that entry changes; with no ExperienceDetail in the stack, an
            // empty game id is passed to releaseExperienceDetails.
            LaunchedEffect(experienceDetail) {
                planetViewModel.releaseExperienceDetails(experienceDetail?.gameId.orEmpty())
            }

            // PlanetMap stays alive beneath every main tab and detail route.
            val showPlanetBackground = !isPlanetMain
            // The map, its cover and the shared content sit in one box registered as the
            // progressive backdrop source for backdropState, the same state later handed to the
            // ribbon and the auto-move control.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .progressiveBackdropSource(backdropState, showPlanetBackground)
            ) {
                // The map stays composed in every state; the two flags tell it whether it is the
                // main tab and whether the navigation ribbon is showing.
                PlanetMapView(
                    isPlanetMain,
                    !presentation.hidesNavigationRibbon
                )
                // Away from the planet main view, an opaque surface-coloured box fades in over the
                // map so the content drawn above it gets a plain background.
                AnimatedVisibility(
                    visible = showPlanetBackground,
                    enter = fadeIn(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
                    exit = fadeOut(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
                    label = "PlanetMapBackgroundCover",
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(FcColors.surface)
                    )
                }
                // One saveable state holder is shared by the content inside the shared transition
                // layout, remembered here so its saved state outlives swaps of that content.
                val stateSaver = rememberSaveableStateHolder()
                SharedTransitionLayout {
                    // The tab kept under the destinations above it, and the stage the cards fly on.
                    MainBackLayerSharedContent(viewModel, stateSaver, backLayerContentFocus, planetViewModel)
                }
            }

            // Shown only away from the planet main view, while the planet overlay is visible and
            // the activity panel is not laid out as a column.
            AnimatedVisibility(
                visible = !isPlanetMain &&
                    viewModel.planetOverlayState.visible &&
                    !LocalActivityPanelIsColumn.current,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
                exit = fadeOut(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
            ) {
                ExperienceAutoMoveControl(backdropState)
            }

            // Composed after the map box, so it draws above the content, and given the same
            // backdrop state to render its header from.
            MainRibbon(
                backdropState,
                viewState,
                onBack,
                presentation.hidesNavigationRibbon,
            )

            // Fills the outer box and is composed after the ribbon, so it draws above it.
            SquarePackingPreparation(
                viewModel,
                Modifier.matchParentSize(),
            )

            // A pending bottom layout is committed and then cleared only while the Planet tab is
            // the view state. The effect is keyed on the pending value alone, so a value set while
            // another screen shows stays pending until pendingPlanetBottomLayout changes again.
            LaunchedEffect(planetViewModel.pendingPlanetBottomLayout) {
                val pendingLayout = planetViewModel.pendingPlanetBottomLayout
                if (pendingLayout != null &&
                    viewModel.viewState == ViewState.MainPage(MainScreen.Planet)
                ) {
                    planetViewModel.commitLayout(pendingLayout)
                    planetViewModel.pendingPlanetBottomLayout = null
                }
            }

            // Keyed on a sequence number, so each increment requests one resync, which happens
            // only while the Planet tab is showing.
            LaunchedEffect(planetViewModel.pendingPlanetMapResyncSeq) {
                if (viewModel.viewState == ViewState.MainPage(MainScreen.Planet)) {
                    planetViewModel.syncSquareReadPlanetContentFromRegionState()
                }
            }

            // Keyed on the view model instance, so it runs once per PlanetViewModel when this
            // composable enters, and plays only if the Planet tab is the view state at that
            // moment.
            LaunchedEffect(planetViewModel) {
                if (viewModel.viewState == ViewState.MainPage(MainScreen.Planet)) {
                    planetViewModel.playCharacterInteractionVideoFromCaptures()
                }
            }

            // handlePendingPlanetDetail clears the pending detail before navigating, so each value
            // is handled at most once; the rerun caused by that null write returns at once.
            LaunchedEffect(planetViewModel.pendingPlanetBottomDetail) {
                handlePendingPlanetDetail(planetViewModel, viewModel)
            }

            // On each login event, a purchase item id stored while waiting for login is cleared
            // before being passed to consumeFinalizePurchaseError, so a later event cannot handle
            // the same id twice; any pending experience payment is then opened.
            LaunchedEffect(Unit) {
                EltaTecApplication.appLoginManager.loginEvent.collect {
                    viewModel.pendingPurchaseItemId?.let { itemId ->
                        viewModel.pendingPurchaseItemId = null
                        planetViewModel.consumeFinalizePurchaseError(itemId)
                    }
                    planetViewModel.openPendingExperiencePayment()
                }
            }

            // Mirrors the payment step into MainViewModel: any step other than Idle marks payment
            // active and records this PlanetViewModel as its owner, and returning to Idle clears
            // both.
            LaunchedEffect(Unit) {
                planetViewModel.experiencePaymentStep.collect { step ->
                    val shouldOwnPayment = step != ExperiencePaymentStep.Idle
                    viewModel.experiencePaymentActive = shouldOwnPayment
                    viewModel.experiencePaymentOwner = if (shouldOwnPayment) planetViewModel else null
                }
            }
        }
    }
}

@Composable
fun MainBackLayerScreen() {
    // Only delegates to MainBackLayerNavigation.
    MainBackLayerNavigation()
}

@Composable
fun MainRibbon(
    backdropLayer: ProgressiveBackdropState,
    viewState: ViewState,
    onBack: () -> Unit,
    hidesNavigationRibbon: Boolean,
) {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val backdropEffectState = remember { ProgressiveBackdropEffectState() }
    // Status bar height rounded down to whole dp, used as top padding for the ribbon row.
    val statusBarHeight = statusBarHeightDp().value.toInt()
    // Taken from the same context owner as in MainBackLayerNavigation, so both composables work
    // with one PlanetViewModel instance.
    val planet: PlanetViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val locationState = rememberAppLocationManager().state.collectAsState()
    // Holds the view state seen by the previous run of the effect below, so leaving the Planet tab
    // is detected as a transition rather than a state.
    var previousView by remember { mutableStateOf(viewState) }
    // Runs on each view state change. Experience mode is switched off only when moving away from
    // the Planet tab: Planet to Home turns it off, while Home to Planet or Home to Square leaves
    // it alone.
    LaunchedEffect(viewState) {
        if (previousView == ViewState.MainPage(MainScreen.Planet) &&
            viewState != previousView
        ) {
            planet.setExperienceMode(false)
        }
        previousView = viewState
    }

    // The banner needs the Planet tab, the planet's banner flag, and either usable location
    // permission or granted experience map access.
    val showCityExplorerBanner = viewState == ViewState.MainPage(MainScreen.Planet) &&
        planet.shouldShowCityExplorerBanner &&
        (locationState.value.hasUsableLocationPermission || planet.experienceMapAccessGranted.value)
    // Rebuilt on every recomposition from the planet's current hint fields.
    val latestCityBannerContent = CityExplorerBannerContent(
        planet.planetGameHintTitle,
        planet.planetGameHintSubTitle,
        planet.planetGameHintIcon,
        planet.planetGameHintBannerColor
    )
    // Keeps the last shown banner copy while the banner animates out.
    val retainedCityBannerContent = remember { mutableStateOf(latestCityBannerContent) }
    // The write happens after each successful composition and only while the banner is showing, so
    // the retained value never picks up hint content computed while the banner is hidden.
    SideEffect {
        if (showCityExplorerBanner) {
            retainedCityBannerContent.value = latestCityBannerContent
        }
    }
    // On the Square main tab, the edit ribbon replaces the normal controls only while a square
    // post is being dragged; isSquarePage alone is what enables the drop zones.
    val isSquarePage = viewState is ViewState.MainPage && viewModel.currentScreen == MainScreen.Square
    val showSquareEditRibbon = isSquarePage && viewModel.squarePostIsBeingDragged
    // The normal ribbon hides when the keyboard presentation hides it, and on the user's own
    // personal page while profileScreenshotMode is on; other users' pages keep it.
    val showNormalMainRibbon = !hidesNavigationRibbon &&
        ((viewState as? ViewState.Destination)?.destination !=
            NavigationDestination.PersonalPage(viewModel.observableUser.userCode) ||
            !viewModel.profileScreenshotMode)
    AnimatedVisibility(
        visible = showNormalMainRibbon,
        enter = fadeIn(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
        exit = fadeOut(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)),
    ) {
        Box {
            // The Planet main tab gets no backdrop header; every other state gets one sized from
            // the scaled tab height and the status bar height.
            if (viewState !is ViewState.MainPage || viewState.page != MainScreen.Planet) {
                ProgressiveBackdrop(
                    backdropLayer,
                    Modifier
                        .fillMaxWidth()
                        .height(progressiveBackdropHeight(scaledDimension(TabHeight), statusBarHeightDp()) + 0.dp),
                    header = true,
                    effect = backdropEffectState,
                )
            }
            Box(modifier = Modifier.padding(top = statusBarHeight.dp)) {
                // Receives the ribbon alert, the banner and edit-ribbon flags, the banner content
                // colour for the active solar phase, and composable slots for the navigation
                // controls, drop zones and banner. The banner slot shows the latest content while
                // visible and the retained copy otherwise.
                NavigationRibbonAdaptiveRow(
                    viewModel.ribbonAlert,
                    showCityExplorerBanner,
                    showSquareEditRibbon,
                    cityExplorerBannerContentColor(SolarThemeController.activePhase.isDark),
                    { NavigationRibbonControls(viewState, onBack) },
                    { SquarePostDropZones(isSquarePage) },
                    { faceEnabled ->
                        CityExplorerBanner(
                            if (showCityExplorerBanner) latestCityBannerContent else retainedCityBannerContent.value,
                            faceEnabled,
                            onClick = { planet.onCityExplorerBannerClick(viewModel) },
                            onClose = { planet.onCityExplorerBannerClose() },
                        )
                    },
                    ComposableSingletonsMainBackLayerScreen.lambda3,
                    ComposableSingletonsMainBackLayerScreen.lambda4,
                )
            }
        }
    }
}

/**
 * Key that decides when the trailing slot swaps content: two states with the same key keep the
 * current content. Main pages key by page name, so MainScreen.Home gives main-Home; destinations
 * key by their route string, so destinations with equal routes share a key.
 */
internal fun ribbonTrailingIdentity(viewState: ViewState): String = when (viewState) {
    is ViewState.MainPage -> "main-${viewState.page.name}"
    is ViewState.Destination -> "destination-${viewState.destination.toRouteString()}"
}

@Composable
internal fun NavigationRibbonControls(
    viewState: ViewState,
    onBack: () -> Unit,
) {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val edges = LocalNavigationRibbonEdges.current
    val onTabSelected = rememberMainTabSelection()
    val currentMainScreen = (viewState as? ViewState.MainPage)?.page
    val currentDestination = (viewState as? ViewState.Destination)?.destination

    // The permission effect is composed only on main pages, with the binding id from the online
    // mode state, which may be null.
    if (currentMainScreen != null) {
        OnlineModeLocationPermissionEffect(
            viewModel.onlineModeState
                .collectAsState()
                .value
                .binding
                ?.bindingId,
        )
    }
    // On the Planet tab, back and avatar controls hide while a planet panel is open, or while the
    // panel is not collapsed and a live event is open; && binds tighter than ||, so the live-event
    // check needs the uncollapsed panel.
    val planetHidesLeadingControls = currentMainScreen == MainScreen.Planet &&
        (planetViewModel.hasOpenPlanetPanel() ||
            !planetViewModel.isPlanetPanelCollapsed() && planetViewModel.openedLiveEventCode != null)
    // The profile menu applies on the user's own personal page, creator stats and experience
    // purchases, and never on a main page.
    val showsProfileMenu = currentDestination != null && run {
        val userCode = viewModel.observableUser.userCode
        currentDestination == NavigationDestination.PersonalPage(userCode) ||
            currentDestination == NavigationDestination.CreatorStats ||
            currentDestination == NavigationDestination.ExperiencePurchases
    }
    // The avatar menu keeps the last profile destination until a main tab is shown again.
    var personalPageMenuDestination by remember { mutableStateOf<NavigationDestination?>(null) }
    // Assigned during composition: a main page resets it to null, a profile destination stores
    // itself, and any other destination leaves it unchanged. Below, null selects MainPageMenu and
    // a stored value selects AvatarDestinationMenu.
    if (currentMainScreen != null) {
        personalPageMenuDestination = null
    } else if (showsProfileMenu) {
        personalPageMenuDestination = currentDestination
    }
    var drawerMenuOpen by remember { mutableStateOf(false) }
    // On Home the arrow is drawn unrotated; in every other state it is rotated by -90 degrees,
    // animated with a medium spring.
    val backIconRotation = animateFloatAsState(
        targetValue = if (currentMainScreen == MainScreen.Home) 0f else -90f,
        animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Medium),
        label = "ribbonForwardAngle",
    )
    // Back is hidden on Home; on other main pages its click selects Home instead of popping the
    // stack.
    val showBackButton = currentMainScreen != MainScreen.Home && !planetHidesLeadingControls
    // The avatar menu shows on any main page or profile destination, unless the planet hides the
    // leading controls.
    val showAvatarMenu = (currentMainScreen != null || showsProfileMenu) && !planetHidesLeadingControls
    // The channel switcher needs OneselfChannelSquare and more than one own channel; with one or
    // none there is nothing to switch to.
    val showChannelSwitcher = currentDestination is NavigationDestination.OneselfChannelSquare &&
        viewModel.selfChannelListAll.size > 1
    // A gridSeam gap appears only when back is visible and something follows it: back plus avatar
    // gets the gap, while back alone or avatar alone gets 0 dp.
    val leadingControlSpacing by animateDpAsState(
        targetValue = if (showBackButton && (showAvatarMenu || showChannelSwitcher)) {
            FcSpacing.gridSeam
        } else {
            0.dp
        },
        animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Medium),
        label = "ribbonBackGap",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(scaledDimension(TabHeight)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The measured width of the leading group is written to edges.leading, as the trailing
        // slot's width is written to edges.trailing.
        Row(
            modifier = Modifier.onSizeChanged { edges.leading = it.width },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RibbonLeadingControl(visible = showBackButton) {
                ArrowIconButton(
                    "left",
                    {
                        // On a main page other than Home, back selects the Home tab; on a
                        // destination it pops the stack.
                        if (currentMainScreen != null) {
                            onTabSelected(MainScreen.Home)
                        } else {
                            onBack()
                        }
                    },
                )
            }
            Spacer(Modifier.width(leadingControlSpacing))
            RibbonLeadingControl(visible = showAvatarMenu) {
                Box {
                    // Only the arrow sits in the rotated layer, so the dropdown anchored in the
                    // outer Box is not rotated with it.
                    Box(modifier = Modifier.graphicsLayer { rotationZ = backIconRotation.value }) {
                        ArrowIconButton(
                            "right",
                            { drawerMenuOpen = true },
                            alpha = if (drawerMenuOpen) 0.5f else 1f,
                        )
                    }
                    val menuDestination = personalPageMenuDestination
                    // null selects the tab menu; otherwise the profile menu opens with the stored
                    // destination shown in bold.
                    if (menuDestination == null) {
                        MainPageMenu(drawerMenuOpen, { drawerMenuOpen = false }, onTabSelected)
                    } else {
                        AvatarDestinationMenu(
                            destination = menuDestination,
                            expanded = drawerMenuOpen,
                            onDismiss = { drawerMenuOpen = false },
                        )
                    }
                }
            }
            RibbonLeadingControl(visible = showChannelSwitcher) {
                OwnChannelSwitcher()
            }
        }
        // The weighted spacer pushes the trailing slot to the end of the row.
        Spacer(Modifier.weight(1f))
        // ribbonTrailingIdentity decides which view state changes swap the trailing content.
        // Every swap blurs.
        BlurReplaceAnimatedContent(
            targetState = viewState,
            modifier = Modifier.onSizeChanged { edges.trailing = it.width },
            contentAlignment = Alignment.CenterEnd,
            label = "RibbonTrailingSlot",
            contentKey = ::ribbonTrailingIdentity,
            sizeSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small),
            initialScale = 1f,
            contentModifier = Modifier,
            blurEnabled = true,
            fadeSpec = FcMotion.tweenSpec(movement = FcMotion.Movement.Small),
            content = ComposableSingletonsMainBackLayerScreen.lambda6,
        )
    }
}

@Composable
internal fun OwnChannelSwitcher() {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    var expanded by remember { mutableStateOf(false) }
    Box {
        ArrowIconButton(
            "up",
            { expanded = true },
            alpha = if (expanded) 0.5f else 1f,
        )
        FcDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier,
        ) {
            // Lists every own channel; the one whose code matches secondChannel is passed as
            // selected.
            viewModel.selfChannelListAll.forEach { channel ->
                val selected = channel.channelCode == viewModel.secondChannel.channelCode
                // Picking even the channel already selected still closes the menu, pops the
                // current destination and opens the channel again.
                FcDropdownMenuItem(
                    text = { OwnChannelSwitcherItemContent(channel, selected)() },
                    onClick = {
                        expanded = false
                        // The chosen channel's page takes the place of the one on screen.
                        viewModel.popDestination()
                        viewModel.openChannel(channel, true)
                    },
                )
            }
        }
    }
}

@Composable
fun OwnPostsRibbonDateDisplay() {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // Shows nothing while ownPostsRibbonDate is null.
    val date = viewModel.ownPostsRibbonDate ?: return
    // The pattern is built once per composition from the default locale's best pattern for
    // abbreviated month, day and weekday, so field order and punctuation follow the locale; a
    // locale change while composed keeps the old pattern.
    val formatter = remember {
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdEEE"),
            Locale.getDefault(),
        )
    }
    Text(
        text = date.format(formatter),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun PrivacyPolicyScreen() {
    // The title string is shown with spaces in place of its line breaks.
    ScreenWithGradientHeader(
        12.dp,
        header = { Text(stringResource(R.string.experience_privacy_policy_title).replace("\n", " ")) },
        content = ComposableSingletonsMainBackLayerScreen.lambda8,
    )
}

@Composable
fun RibbonLeadingControl(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Controls fade and expand from the start edge and shrink back toward it, so neighbours in the
    // leading row slide rather than jump when one appears or disappears.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)) +
            expandHorizontally(
                animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Medium),
                expandFrom = Alignment.Start,
            ),
        exit = fadeOut(FcMotion.tweenSpec(movement = FcMotion.Movement.Small)) +
            shrinkHorizontally(
                animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Medium),
                shrinkTowards = Alignment.Start,
            ),
    ) {
        content()
    }
}

@Composable
internal fun SquarePostDropZones(
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Three fixed options with 2, 8 and 32 freeze units, the only values SquarePostDropZone
    // accepts and maps back to labels.
    val dropOptions = remember {
        listOf(
            SquarePostDropOption(R.string.square_drop_live_minutes, 2),
            SquarePostDropOption(R.string.square_drop_live_hours, 8),
            SquarePostDropOption(R.string.square_drop_live_days, 32)
        )
    }
    // Zones share the row equally through weight(1f), and each fills the row's height.
    Row(
        modifier = modifier
            .height(scaledDimension(TabHeight))
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = FcSpacing.loose),
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
        verticalAlignment = Alignment.Top
    ) {
        dropOptions.forEach { option ->
            SquarePostDropZone(
                option = option,
                enabled = enabled,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
            )
        }
    }
}

@Composable
internal fun SquarePostDropZone(
    option: SquarePostDropOption,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // The drop target is remembered without enabled as a key, so it reads enabled through this
    // updated state to see the current value on every drag.
    val currentEnabled = rememberUpdatedState(enabled)
    val context = LocalContext.current
    val dropLabel = stringResource(option.labelRes)
    // Hover flag that drives both the 1.0625 scale-up and the single haptic on entry.
    var isDragHovering by remember { mutableStateOf(false) }
    val dropTargetScale by animateFloatAsState(
        targetValue = if (isDragHovering) 1.0625f else 1f,
        animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small),
        label = "squarePostDropTargetScale",
    )
    val freezeTimeUnits = option.freezeTimeUnits
    // Rebuilt only when the view model, context, label or units change.
    val dropTarget = remember(viewModel, context, dropLabel, freezeTimeUnits) {
        object : DragAndDropTarget {
            /**
             * Each zone reports drag start to the view model, so a drag beginning over the row
             * marks a square post as dragging whichever zone it later reaches.
             */
            override fun onStarted(event: DragAndDropEvent) {
                viewModel.updateSquarePostDragging(true)
            }

            /**
             * The haptic fires only on the first entry after an exit, not on repeated entered
             * events.
             */
            override fun onEntered(event: DragAndDropEvent) {
                if (!isDragHovering) {
                    performHaptic(context, FcHapticFeedback.Impact)
                }
                isDragHovering = true
            }

            override fun onExited(event: DragAndDropEvent) {
                isDragHovering = false
            }

            /**
             * Drag end clears the hover and the dragging flag whether or not anything was dropped
             * here.
             */
            override fun onEnded(event: DragAndDropEvent) {
                isDragHovering = false
                viewModel.updateSquarePostDragging(false)
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // A disabled zone refuses the drop and returns false.
                if (!currentEnabled.value) return false
                val dragEvent = event.toAndroidDragEvent()
                // The square id comes from the local drag state, or from the clip text for external drags.
                val droppedSquareId = dragEvent.localState as? Int
                    ?: dragEvent.clipData?.getItemAt(0)?.text?.toString()?.toIntOrNull()
                    ?: return false
                val userInterest = UserInterest(
                    squareId = droppedSquareId,
                    freezeTime = option.freezeTimeUnits,
                )
                // Labels are keyed by content code. While any label is pending, a freeze for a
                // different content is refused with a message, and a drop for content already
                // pending is accepted without a new request.
                val pendingFreezeLabels = viewModel.pendingUnifiedFreezeLabels
                val contentCode = viewModel.contentService.store
                    .getItemById(userInterest.squareId)?.contentCode
                // Nothing is sent when the item has no content code, the units are not 2, 8 or 32,
                // or this content already has a pending freeze; the drop still returns true.
                if (contentCode != null &&
                    userInterest.freezeTime in setOf(2, 8, 32) &&
                    !pendingFreezeLabels.containsKey(contentCode)
                ) {
                    if (pendingFreezeLabels.isNotEmpty()) {
                        viewModel.showMessage(R.string.square_freeze_session_active)
                    } else {
                        val label: String? = dropLabel
                        // The label is recorded before sending, so the pending entry exists while
                        // the request is in flight.
                        pendingFreezeLabels[contentCode] = label ?: EltaTecApplication.context.getString(
                            when (userInterest.freezeTime) {
                                2 -> R.string.square_drop_live_minutes
                                8 -> R.string.square_drop_live_hours
                                else -> R.string.square_drop_live_days
                            },
                        )
                        val freezeTime = userInterest.freezeTime
                        // A blank content code sends nothing and leaves sent false, the same as
                        // when sendEvent returns false.
                        val requestCode = contentCode.takeUnless { it.isBlank() }
                        val sent = requestCode != null &&
                            EltaTecApplication.webSocketClient.sendEvent(
                                ContentSeenFreezeRequest(requestCode, freezeTime),
                                "content_seen_freeze",
                                false,
                            )
                        // Removing the label when nothing was sent keeps the map free of entries
                        // for requests that never went out, so a later drop is not refused with
                        // the session-active message.
                        if (!sent) {
                            pendingFreezeLabels.remove(contentCode)
                        }
                    }
                }
                // Any drop with a readable square id returns true, even when no request was sent.
                return true
            }
        }
    }
    Box(
        modifier = modifier
            .scale(dropTargetScale)
            .dragAndDropTarget(
                shouldStartDragAndDrop = { currentEnabled.value },
                target = dropTarget
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Rounded.Schedule,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = FcColors.onBackground
            )
            Text(
                text = dropLabel,
                color = FcColors.onBackground,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FcFontWeight.bold),
            )
        }
    }
}
