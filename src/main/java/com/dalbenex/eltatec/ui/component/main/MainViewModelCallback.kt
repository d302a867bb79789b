/*
 * Single-argument callback whose action is chosen by the kind fixed at construction. Kind 0 opens
 * the planet map in scheduled mode for true and in drafts mode for false. Kind 1 sets the
 * draft-posts scheduled flag, and kinds 2 and 3 apply a DynamicLayout. Every other kind shows the
 * value as an error message, passing 3000 as the third argument. Casts do not check against kind,
 * so a value of the wrong type throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue

class MainViewModelCallback(
    private val viewModel: MainViewModel,
    private val kind: Int
) : Function1<Any, Unit> {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> {
                viewModel.navigateTo(
                    NavigationDestination.PlanetMap(
                        if (value as Boolean) PlanetMapMode.SCHEDULED else PlanetMapMode.DRAFTS
                    )
                )
            }
            1 -> {
                viewModel.setDraftPostsScheduled(value as Boolean)
            }
            2 -> {
                viewModel.applyLayout(value as DynamicLayout)
            }
            3 -> {
                viewModel.applyLayout(value as DynamicLayout)
            }
            else -> {
                viewModel.showMessage(
                    value as String,
                    InterfaceSoundCue.Error,
                    3000
                )
            }
        }
    }
}
