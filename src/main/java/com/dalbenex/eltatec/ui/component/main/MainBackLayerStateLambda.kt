/*
 * Draws the back-layer screen for the current navigation ViewState, using the main and planet view
 * models held by the class. The composable invoke wraps every screen in a CompositionLocalProvider
 * and then chooses one screen composable per destination. Screens that open other pages do so
 * through callbacks that call model.navigate or model.updateHome. Several detail branches share
 * the planet model's galaxy ribbon and join prompt state: they hide it while their kept page is
 * active and restore it when the page goes inactive or leaves composition.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.ui.component.common.LocalKeptPageActive
import com.dalbenex.eltatec.ui.component.common.LocalScreenBackdropHeader
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.eltatec.ui.component.main.screen.ChannelMannagementScreen
import com.eltatec.ui.component.main.screen.ChannelSquareScreen
import com.eltatec.ui.component.main.screen.CommentsScreen
import com.eltatec.ui.component.main.screen.CreationsScreen
import com.eltatec.ui.component.main.screen.DraftsScreen
import com.eltatec.ui.component.main.screen.EventDetailScreen
import com.eltatec.ui.component.main.screen.ExperienceNavigationDetail
import com.eltatec.ui.component.main.screen.ExperiencePurchasesScreen
import com.eltatec.ui.component.main.screen.ExperienceSummaryPage
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.GameSessionDetailPage
import com.eltatec.ui.component.main.screen.OneselfChannelSquareScreen
import com.eltatec.ui.component.main.screen.PersonalPageScreen
import com.eltatec.ui.component.main.screen.SquareDetailScreen
import com.eltatec.ui.component.main.screen.StoryLineScreen
import com.eltatec.ui.component.main.screen.StudioBody
import com.eltatec.ui.component.main.screen.UnreadCommentsScreen
import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreen
import com.dalbenex.eltatec.utils.LocalVideoUseTextureView
import com.dalbenex.eltatec.utils.statusBarHeightDp

/**
 * Both view models are fixed for the life of the instance, and invoke reads them on each
 * composition, so one instance can render any sequence of states.
 */
internal class MainBackLayerStateLambda(
    private val model: MainViewModel,
    private val planetModel: PlanetViewModel
) {
    @Composable
    operator fun invoke(state: ViewState) {
        // Both locals are set to true around every branch, so any screen below that reads
        // LocalVideoUseTextureView or LocalScreenBackdropHeader sees true.
        CompositionLocalProvider(
            LocalVideoUseTextureView provides true, LocalScreenBackdropHeader provides true
        ) {
            // MainPage shows BackLayerMainScreen, and Destination branches again on its
            // destination. PlanetMap draws nothing in this layer.
            when (state) {
                is ViewState.MainPage -> BackLayerMainScreen()
                is ViewState.Destination -> when (val destination = state.destination) {
                    is NavigationDestination.PlanetMap -> {}
                    // SquareDetail opens the square screen with no content code, while
                    // ContentDetail passes its contentCode to the same screen.
                    NavigationDestination.SquareDetail -> {
                        SquareDetailScreen()
                    }

                    is NavigationDestination.ContentDetail -> {
                        SquareDetailScreen(destination.contentCode)
                    }

                    NavigationDestination.Contact -> {
                        // collectAsState subscribes to model.addUser, so a new emitted value
                        // recomposes this branch and passes the new userCode to
                        // PersonalPageScreen.
                        val contact by model.addUser.collectAsState()
                        PersonalPageScreen(contact.userCode)
                    }

                    is NavigationDestination.PersonalPage -> PersonalPageScreen(destination.userCode )

                    NavigationDestination.Storyline -> {
                        StoryLineScreen()
                    }

                    is NavigationDestination.ChannelSquare -> {
                        ChannelSquareScreen(destination.channelCode)
                    }

                    is NavigationDestination.OneselfChannelSquare -> {
                        OneselfChannelSquareScreen(destination.channelCode)
                    }

                    NavigationDestination.PrivacyPolicy -> {
                        PrivacyPolicyScreen()
                    }

                    NavigationDestination.EventDetail -> {
                        EventDetailScreen()
                    }

                    is NavigationDestination.Comments -> {
                        CommentsScreen(destination.contentCode)
                    }

                    // UnreadComments, ReviewAuthor and ContentThread all reuse
                    // UnreadCommentsScreen. ReviewAuthor passes its userCode as authorCode, and
                    // ContentThread passes the whole destination object.
                    NavigationDestination.UnreadComments -> {
                        UnreadCommentsScreen()
                    }

                    is NavigationDestination.ReviewAuthor ->
                        UnreadCommentsScreen(authorCode = destination.userCode)

                    is NavigationDestination.ContentThread ->
                        UnreadCommentsScreen(destination)

                    NavigationDestination.Creations -> {
                        CreationsScreen()
                    }

                    NavigationDestination.ChannelManagement -> {
                        ChannelMannagementScreen()
                    }

                    NavigationDestination.Drafts -> {
                        DraftsScreen()
                    }

                    NavigationDestination.Profile -> {
                        // Profile, Contact, PersonalPage and PersonalWiki all open
                        // PersonalPageScreen. Here the code comes from model.observableUser, read
                        // during composition rather than collected as state.
                        PersonalPageScreen(model.observableUser.userCode )
                    }


                    NavigationDestination.CreatorStats -> {
                        // StudioBody's argument is the status bar height plus the ribbon inset.
                        // For example, 24dp plus 56dp gives 80dp.
                        val headerHeight = mainRibbonContentInset()
                        StudioBody(statusBarHeightDp() + headerHeight)
                    }

                    is NavigationDestination.PersonalWiki -> {
                        PersonalPageScreen(destination.userCode)
                    }

                    is NavigationDestination.ActivityChapters -> {
                        // The effect below depends on this value, so a change in whether the kept
                        // page is active restarts it.
                        val isVisible = LocalKeptPageActive.current
                        // The keys are eventCode and isVisible. On each restart Compose first runs
                        // the previous onDispose, which restores the ribbon, and then runs the
                        // body again. So going from active to inactive restores the ribbon twice,
                        // and going back to active hides it again.
                        DisposableEffect(destination.eventCode, isVisible) {
                            if (isVisible) {
                                // While the page is active the galaxy ribbon and join prompt stay
                                // hidden.
                                planetModel.hideGalaxyRibbonAndJoinPrompt()
                            } else {
                                // An inactive kept page leaves the ribbon and prompt shown, even
                                // though the page stays in composition.
                                planetModel.restoreGalaxyRibbonAndJoinPrompt()
                            }
                            // onDispose runs both on key changes and when this branch leaves
                            // composition, so navigating to another destination always restores
                            // the ribbon and prompt.
                            onDispose { planetModel.restoreGalaxyRibbonAndJoinPrompt() }
                        }
                        // The page shows this event's chapter activity; its summary and the planet
                        // open from it.
                        GameSessionDetailPage(
                            viewModel = planetModel,
                            onOpenSummary = { model.navigate(NavigationDestination.ActivitySummary(destination.eventCode)) },
                            onEnterPlanetMap = { model.updateHome(MainScreen.Planet) },
                            activityCodeOverride = destination.eventCode
                        )
                    }

                    is NavigationDestination.RoutePlayback -> {
                        // RoutePlayback passes a sessionId and ActivitySummary passes an
                        // activityCode to the same summary screen. These are the targets that
                        // GameSessionDetail and ActivityChapters navigate to.
                        AdventureSummaryScreen(
                            planet = planetModel,
                            main = model,
                            sessionId = destination.sessionId
                        ) { _: GameDetail? -> }
                    }

                    is NavigationDestination.ActivitySummary -> {
                        // This branch is reached from ActivityChapters' onOpenSummary, with the
                        // same eventCode.
                        AdventureSummaryScreen(
                            planet = planetModel,
                            main = model,
                            activityCode = destination.eventCode
                        ) { _: GameDetail? -> }
                    }

                    is NavigationDestination.GameSessionDetail -> {
                        val isVisible = LocalKeptPageActive.current
                        // Like ActivityChapters, onDispose restores the ribbon and prompt whenever
                        // this branch leaves composition, and a visibility change back to inactive
                        // also restores them.
                        DisposableEffect(
                            destination.sessionId,
                            isVisible
                        ) {
                            if (isVisible) {
                                planetModel.hideGalaxyRibbonAndJoinPrompt()
                            } else {
                                planetModel.restoreGalaxyRibbonAndJoinPrompt()
                            }
                            onDispose { planetModel.restoreGalaxyRibbonAndJoinPrompt() }
                        }
                        // Unlike the ActivityChapters branch, no activityCodeOverride is passed
                        // here. The summary opens RoutePlayback for the same sessionId, and
                        // onEnterPlanetMap switches home to MainScreen.Planet.
                        GameSessionDetailPage(
                            viewModel = planetModel,
                            onOpenSummary = { model.navigate(NavigationDestination.RoutePlayback(destination.sessionId)) },
                            onEnterPlanetMap = { model.updateHome(MainScreen.Planet) }
                        )
                    }

                    NavigationDestination.ExperiencePurchases -> {
                        // Opening a purchase restores the ribbon and join prompt first. This branch
                        // has no effect that restores them when it leaves composition.
                        ExperiencePurchasesScreen(
                            viewModel = planetModel,
                            onOpenDetail = { game ->
                                planetModel.restoreGalaxyRibbonAndJoinPrompt()
                                model.navigate(NavigationDestination.PurchasedAdventureDetail(game.gameId))
                            }
                        )
                    }

                    is NavigationDestination.ExperienceDetail -> {
                        // ExperienceDetail and PurchasedAdventureDetail render the same composable
                        // with the same three arguments. Only the destination type that carries
                        // gameId differs.
                        ExperienceNavigationDetail(
                            viewModel = planetModel,
                            main = model,
                            gameId = destination.gameId
                        )
                    }

                    is NavigationDestination.PurchasedAdventureDetail -> {
                        ExperienceNavigationDetail(
                            viewModel = planetModel,
                            main = model,
                            gameId = destination.gameId
                        )
                    }

                    NavigationDestination.ExperienceSummary -> {
                        // Only the planet view model is passed in, so this page gets no navigation
                        // callbacks from this class.
                        ExperienceSummaryPage(viewModel = planetModel)
                    }
                }
            }
        }
    }
}
