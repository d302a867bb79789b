/*
 * Wraps the view model as a (String) -> Unit callback that forwards its argument to searchUser.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class SearchUserReference(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.searchUser(p1)
    }
}
