/*
 * Adapts a four-string callback so each call passes p1 through p4, in that order, to
 * viewModel.getSquareChannelScreen.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ThreadPostCardSquareAction(
    private val viewModel: MainViewModel
) : (String, String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String, p4: String) {
        viewModel.getSquareChannelScreen(p1, p2, p3, p4)
    }
}
