/*
 * Dispatches one untyped argument to a MainViewModel action selected by actionId, casting the
 * argument to the type that action expects; a wrong type throws ClassCastException. Most ids act
 * for their side effect and return Unit. Id 0 returns the contact search result and id 8 returns a
 * Boolean. Ids 12, 17, 26 and 28 expect a DisposableEffectScope and return the dispose result they
 * register, so their cleanup runs when that effect is disposed. Any id outside 0 to 28 treats the
 * argument as an encoded string for applyCryptolalia.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import com.dalbenex.eltatec.data.model.Cryptolalia
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.filterNonRobotContacts
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage

class SquareActionHandler(
    private val viewModel: MainViewModel,
    private val actionId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (actionId) {
            0 -> return viewModel.userService.searchContactList(p1 as String)
            1 -> viewModel.onIndexSelected(p1 as Int)
            2 -> {
                val square = p1 as Square
                viewModel.selectSquare(square)
                viewModel.navigateTo("square_detail_screen")
            }
            3 -> {
                val share = p1 as String
                // A code equal to observableUser.userCode opens the profile screen route instead
                // of going through openUserProfile.
                if (share == viewModel.observableUser.userCode) {
                    viewModel.navigateTo("profile_screen")
                } else {
                    viewModel.openUserProfile(share)
                }
            }
            4 -> viewModel.onIndexSelected(p1 as Int)
            5 -> viewModel.openContent((p1 as Square).contentCode)
            6 -> viewModel.onSquareAction(p1 as Square)
            7 -> viewModel.openUserProfile(p1 as String)
            // True when nothing was selected, otherwise only if some contact has a user code.
            8 -> return (p1 as Int) == 0 || viewModel.filterNonRobotContacts().any { it.userCode.isNotBlank() }
            // Index 0 maps to setting 1 and any other index to 2, while excludeBlocked is passed
            // through from the current settings.
            9 -> viewModel.updatePublicationSettings(
                if (p1 as Int == 0) 1 else 2,
                viewModel.composerPublicationSettings.excludeBlocked,
            )
            10 -> {
                val page = p1 as ActivityPanelPage
                // Only the SearchNearby page applies a pending handoff token; other pages and a
                // null token do nothing.
                if (page == ActivityPanelPage.SearchNearby) {
                    val pageHandoffToken = viewModel.findPeople.presentation.pageHandoffToken
                    if (pageHandoffToken != null) {
                        viewModel.findPeople.presentation.applyPageHandoff(pageHandoffToken)
                    }
                }
            }
            11 -> viewModel.experienceShopPagerScrolling = p1 as Boolean
            12 -> {
                // Clears the ribbon date through the setter method, while id 17 assigns the
                // property directly.
                return (p1 as DisposableEffectScope).onDispose { viewModel.setOwnPostsRibbonDate(null) }
            }
            13 -> viewModel.onIndexSelected(p1 as Int)
            14 -> viewModel.openCreation((p1 as Square).id)
            15 -> viewModel.onSquareAction(p1 as Square)
            16 -> viewModel.openCreation((p1 as Square).id)
            17 -> {
                return (p1 as DisposableEffectScope).onDispose { viewModel.ownPostsRibbonDate = null }
            }
            18 -> viewModel.onIndexSelected(p1 as Int)
            19 -> viewModel.openDraft((p1 as Square).id)
            20 -> viewModel.openDraft((p1 as Square).id)
            21 -> {
                val user = p1 as NearbyUserSummary
                val state = viewModel.findPeople
                // The nearby state is reset first and the chosen user is stored after, so the
                // stored user is the last write.
                state.reset()
                state.selectedNearby = user
            }
            22 -> viewModel.onIndexSelected(p1 as Int)
            23 -> {
                val square = p1 as Square
                viewModel.selectSquare(square)
                viewModel.navigateTo("square_detail_screen")
            }
            24 -> {
                val square = p1 as Square
                viewModel.onSquareAction(square)
            }
            25 -> {
                val share = p1 as String
                viewModel.openUserProfile(share)
            }
            26 -> {
                return (p1 as DisposableEffectScope).onDispose {
                    // Both flags are cleared before reportPlanetMapState runs, so the report sees
                    // the map as hidden and not ready.
                    viewModel.planetMapVisible = false
                    viewModel.planetMapReady = false
                    viewModel.reportPlanetMapState()
                }
            }
            27 -> {
                val shares = p1 as String
                // Shown for 3000 ms, with null as the second argument.
                viewModel.showMessage(shares, null, 3000L)
            }
            28 -> {
                return (p1 as DisposableEffectScope).onDispose { viewModel.profileScreenshotMode = false }
            }
            else -> {
                // Reached by every id not listed above, so those ids need a String argument.
                val encoded = p1 as String
                viewModel.applyCryptolalia(Cryptolalia(encoded))
            }
        }
        // Shared result for every branch that does not return its own value.
        return Unit
    }
}
