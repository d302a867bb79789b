/*
 * Adapts a one-string callback so each call passes p1 straight to viewModel.searchUser.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ThreadPostCardSearchUserAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.searchUser(p1)
    }
}
