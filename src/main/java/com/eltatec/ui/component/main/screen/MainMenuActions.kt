/*
 * Maps an integer action code to one or more MainViewModel calls, so a single class can serve as
 * the click handler for many menu entries. Code 0 returns the result of closeTopPanel. Every other
 * code returns Unit. Codes 1, 6 and 8 all open the side menu, codes 2 and 7 both open the activity
 * panel, and codes 13 and 14 both stop channel editing. Any code outside 0..24, including negative
 * ones, falls into the else branch and opens the planet map in drafts mode.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/**
 * 主界面各入口的点击动作，按编号分派到 MainViewModel。
 */
class MainMenuActions(
    private val viewModel: MainViewModel,
    private val action: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (action) {
            0 -> return viewModel.closeTopPanel()
            1 -> viewModel.setSideMenuOpen(true)
            2 -> viewModel.openActivityPanel()
            3 -> viewModel.openActivityPanel(ActivityPanelPage.SearchNearby)
            4 -> viewModel.openActivityPanel(ActivityPanelPage.MediaPlayer)
            // The side menu is closed before navigating to purchases.
            5 -> {
                viewModel.setSideMenuOpen(false)
                viewModel.navigate(NavigationDestination.ExperiencePurchases)
            }
            6 -> viewModel.setSideMenuOpen(true)
            7 -> viewModel.openActivityPanel()
            8 -> viewModel.setSideMenuOpen(true)
            // Opens the create page and then sets a new, default Square as the one being edited.
            9 -> {
                viewModel.openActivityPanel(ActivityPanelPage.Create)
                viewModel.setEditingSquare(Square())
            }
            10 -> viewModel.selectContentTab(0, true)
            11 -> viewModel.setPanelExpanded(false)
            12 -> viewModel.setPanelExpanded(true)
            13 -> viewModel.setOneselfChannelEditing(false)
            14 -> viewModel.setOneselfChannelEditing(false)
            15 -> viewModel.closeOverlay()
            // After opening the panel, one level is popped, but only when the panel depth is
            // exactly 1.
            16 -> {
                viewModel.openActivityPanel()
                if (viewModel.panelDepth.intValue == 1) viewModel.popPanel()
            }
            17 -> viewModel.onSettingsEntryClick()
            18 -> viewModel.navigateToScreen("privacy_policy_screen")
            // Flips the mode, then plays the Open cue if it is now on and the Close cue if it is
            // now off.
            19 -> {
                viewModel.profileScreenshotMode = !viewModel.profileScreenshotMode
                SemanticInterfaceSounds.play(
                    EltaTecApplication.context,
                    if (viewModel.profileScreenshotMode) InterfaceSoundCue.Open else InterfaceSoundCue.Close
                )
            }
            // The undo runs only when tryStartSquareUpdate returns true; it is passed a string
            // resource id. The result of undoEdit is handed straight to finishPublish.
            20 -> viewModel.composerSession.let { session ->
                if (session.tryStartSquareUpdate(R.string.dialog_cannot_quit_capturing_edit_label)) {
                    session.finishPublish(session.studioService.undoEdit(getMeasuredSize()))
                }
            }
            // Toggles the subtype between 1 and 0. Any current value other than 1 becomes 1.
            21 -> viewModel.setComposerContentSubtypeWs(if (viewModel.composerContentSubtype == 1) 0 else 1)
            22 -> viewModel.navigateToScreen("creations_screen")
            // Switches to content tab 1 with the flag false before opening the drafts screen.
            23 -> {
                viewModel.selectContentTab(1, false)
                viewModel.navigateToScreen("drafts_screen")
            }
            24 -> {
                val mode = PlanetMapMode.POSTS
                viewModel.navigate(NavigationDestination.PlanetMap(mode))
            }
            else -> {
                val mode = PlanetMapMode.DRAFTS
                viewModel.navigate(NavigationDestination.PlanetMap(mode))
            }
        }
        return Unit
    }
}
