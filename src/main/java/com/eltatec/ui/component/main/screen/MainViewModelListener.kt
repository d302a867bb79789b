package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Sends a contact search for the code it is given; false when the request could not be sent. */
class MainViewModelListener(
    private val viewModel: MainViewModel,
    private val kind: Int,
) : (String) -> Boolean {
    override fun invoke(code: String): Boolean = viewModel.userService.searchContactList(code)
}
