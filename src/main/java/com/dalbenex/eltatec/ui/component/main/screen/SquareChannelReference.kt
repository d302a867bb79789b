/*
 * Adapts the view model into a four-String callback that passes all four arguments, in order and
 * unchanged, to getSquareChannelScreen.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class SquareChannelReference(private val viewModel: MainViewModel) :
    (String, String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String, p4: String) {
        viewModel.getSquareChannelScreen(p1, p2, p3, p4)
    }
}
