/*
 * Plays the close sound and dismisses the publication-completion state, passing the completion's
 * generation. Kind 0 passes `false` and navigates only when the dismissal returns true. Every
 * other kind passes `true` and does nothing more.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context

import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class CreateActionHandler(
    val context: Context,
    val viewModel: MainViewModel,
    val completion: ComposerPublicationCompletion,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> {
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
            // A false result ends the call with no navigation, so a completion from an older
            // generation leaves the screen as it is.
            if (!viewModel.dismissPublicationCompletion(false, completion.generation)) {
                Unit
            } else {
                // A completion with a location opens the planet map in posts mode. Without one,
                // the Square main screen is selected before navigating to Creations.
                if (completion.hasLocation) {
                    viewModel.navigateTo(NavigationDestination.PlanetMap(PlanetMapMode.POSTS))
                } else {
                    viewModel.selectMainScreen(MainScreen.Square)
                    viewModel.navigateTo(NavigationDestination.Creations)
                }
                Unit
            }
        }
        else -> {
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
            viewModel.dismissPublicationCompletion(true, completion.generation)
            Unit
        }
    }

}
