/*
 * Maps the current screen to a barista topic, turns that topic into at most one barista request
 * according to the speech guide state, and passes it to BaristaView, which is sized from the
 * ribbon's center context. The topic is worked out from MainViewModel and PlanetViewModel state:
 * the view state, the planet overlay and dialog, channel page indexes, and personal page indexes
 * through resolvePersonalTopic. A second part, driven by the lifecycle and speech availability,
 * runs the nickname welcome through two LaunchedEffects. Both effects share the
 * pendingBaristaWelcome flag on MainViewModel.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.barista.BaristaMotion
import com.dalbenex.eltatec.ui.component.common.barista.BaristaRequest
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.common.barista.BaristaView
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.delay

/**
 * The barista inside the ribbon's center zone, showing the line for the current screen.
 *
 * While `MainViewModel.pendingBaristaWelcome` is set and the home page is active and
 * resumed, the barista speaks the user's nickname once speech output is available,
 * then clears the flag. The flag is also cleared when the lifecycle drops below STARTED.
 */
@Composable
fun NavigationRibbonBarista(context: NavigationRibbonCenterContext) {
    // The cast throws if no ViewModelStoreOwner is provided. Both view models come from this one
    // owner, so recompositions get the same instances back while the owner lives.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current as ViewModelStoreOwner
    val mainViewModel = viewModel<MainViewModel>(viewModelStoreOwner = viewModelStoreOwner)
    val planetViewModel = viewModel<PlanetViewModel>(viewModelStoreOwner = viewModelStoreOwner)
    val currentAddUserEvent by mainViewModel.addUser.collectAsState()
    val speechOutput = LocalSpeechOutput.current
    val currentViewState = mainViewModel.viewState
    // The user code from the latest addUser event, used only to resolve the topic for the Contact
    // destination.
    val fallbackNicknameUserCode = currentAddUserEvent.userCode
    // Which barista topic the current screen maps to, if any.
    val destination = run {
            // Any view state that is not MainPage is cast to ViewState.Destination below, so the
            // view state must be one of these two types or composition throws.
            val screen = currentViewState as? ViewState.MainPage
            when {
                screen != null -> when (screen.page) {
                    MainScreen.Home -> BaristaTopic.HOME
                    MainScreen.Circles -> BaristaTopic.RELATIONSHIPS
                    MainScreen.Square -> BaristaTopic.SQUARE
                    MainScreen.Planet -> {
                        // Planet has no topic while its overlay or dialog is up, which hides the
                        // barista line there.
                        val onlineFeedShown = planetViewModel.isOverlayShown() || planetViewModel.isDialogShown()
                        if (onlineFeedShown) null else BaristaTopic.PLANET
                    }
                    else -> null
                }

                else -> (currentViewState as ViewState.Destination).destination.let { destination ->
                    when {
                        destination == NavigationDestination.CreatorStats -> BaristaTopic.INFLUENCE_SCORE
                        destination == NavigationDestination.Storyline -> BaristaTopic.INTIMACY
                        destination is NavigationDestination.ExperienceDetail || destination == NavigationDestination.EventDetail -> BaristaTopic.REAL_LIFE_EXPERIENCES
                        destination == NavigationDestination.ExperiencePurchases -> BaristaTopic.TETHERED_EXPERIENCES
                        // PersonalPage and PersonalWiki carry their own user code, so viewing
                        // someone else's overview page yields null.
                        destination is NavigationDestination.PersonalPage -> resolvePersonalTopic(
                            mainViewModel,
                            destination.userCode
                        )

                        destination is NavigationDestination.PersonalWiki -> resolvePersonalTopic(
                            mainViewModel,
                            destination.userCode
                        )

                        // Profile always resolves against the signed-in user's code, so its
                        // overview page maps to FINDING_PEOPLE.
                        destination == NavigationDestination.Profile -> resolvePersonalTopic(
                            mainViewModel,
                            mainViewModel.observableUser.userCode
                        )

                        destination == NavigationDestination.Contact -> resolvePersonalTopic(
                            mainViewModel,
                            fallbackNicknameUserCode
                        )

                        // Channel squares, owned or not, only get a topic on their OVERVIEW page.
                        destination is NavigationDestination.ChannelSquare -> if (mainViewModel.channelPageIndex(destination.channelCode) == ChannelPageIndex.OVERVIEW) BaristaTopic.CHANNEL_INTEREST else null

                        destination is NavigationDestination.OneselfChannelSquare -> if (mainViewModel.channelPageIndex(destination.channelCode) == ChannelPageIndex.OVERVIEW) BaristaTopic.CHANNEL_INTEREST else null
                        else -> null
                    }
                }
            }
        }
    // Requests are null when no topic applies or the guide is Unavailable, and otherwise a
    // single-element list. For example, Home with the guide Downloadable gives
    // listOf(BaristaRequest(R.string.barista_speech_fallback, HOME)), and any other
    // non-Unavailable guide uses R.string.barista_no_speech.
    val requests = destination?.let { resolvedDestination ->
            val topic = if (speechOutput.guide == SpeechData.Unavailable) null else resolvedDestination
            if (topic != null) {
                val message = if (speechOutput.guide == SpeechData.Downloadable) R.string.barista_speech_fallback else R.string.barista_no_speech
                listOf(BaristaRequest(message, topic))
            } else {
                null
            }
        }
    // Width is freeWidth only when the zone is wide, so isWide true with freeWidth 120f gives
    // 120.dp, and isWide false gives 0.dp.
    BaristaView(
        isActive = context.isActive,
        width = (if (context.isWide) context.freeWidth else 0f).dp,
        requests = requests.orEmpty(),
    )
    val appContext = LocalContext.current.applicationContext
    val lifecycleScope = LocalLifecycleOwner.current
    // Read as state so the welcome condition and the first effect re-run on every lifecycle
    // change.
    val lifecycleState by lifecycleScope.lifecycle.currentStateAsState()
    val currentViewState2 = mainViewModel.viewState
    val isCurrentHome = currentViewState2 is ViewState.MainPage && currentViewState2.page == MainScreen.Home
    // All four must hold: the flag is pending, the zone is active, the lifecycle is RESUMED and
    // the Home page is shown.
    val isWelcoming = mainViewModel.pendingBaristaWelcome && context.isActive && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && isCurrentHome
    // Keyed on the lifecycle state, so it re-checks on each transition. A pending welcome is
    // therefore dropped if the app is stopped before the welcome fires.
    LaunchedEffect(lifecycleState) {
        if (!lifecycleState.isAtLeast(Lifecycle.State.STARTED)) mainViewModel.pendingBaristaWelcome = false
    }
    // A change in any key cancels a running block. Leaving Home during the delay stops the
    // coroutine before the flag is cleared, so the welcome stays pending.
    LaunchedEffect(isWelcoming, speechOutput.available || speechOutput.guide == SpeechData.Ready, speechOutput.guide) {
        if (!isWelcoming) return@LaunchedEffect
        // Waits until output is available or the guide is Ready. Both are effect keys, so the
        // block runs again when either changes.
        if (!speechOutput.available && speechOutput.guide != SpeechData.Ready) return@LaunchedEffect
        delay(FcMotion.scaleMillisToBpm(1000.0).toLong())
        // The flag is cleared before speaking, so the nickname is announced at most once per
        // setting of the flag. If output is available but the guide is not Ready, the flag is
        // still cleared and nothing is spoken.
        mainViewModel.pendingBaristaWelcome = false
        if (speechOutput.guide == SpeechData.Ready) BaristaSpeaker.announceNickname(
            appContext,
            mainViewModel.observableUser.nickname,
            BaristaMotion.noticeLeadMillis
        )
    }
}

/**
 * Looks up the page index stored under personalPageKey(code) for the signed-in user. Overview
 * gives FINDING_PEOPLE only on the user's own page, while Wiki and Channels give their topic for
 * any user's page.
 */
fun resolvePersonalTopic(mainViewModel: MainViewModel, code: String): BaristaTopic? {
    val currentUserCode = mainViewModel.observableUser.userCode
    val index = mainViewModel.personalPages.currentIndex(mainViewModel.personalPageKey(code), currentUserCode)
    return when (index) {
        PersonalPageIndex.Overview -> if (code == currentUserCode) BaristaTopic.FINDING_PEOPLE else null
        PersonalPageIndex.Wiki -> BaristaTopic.PERSONAL_WIKI
        PersonalPageIndex.Channels -> BaristaTopic.CHANNELS
    }
}
