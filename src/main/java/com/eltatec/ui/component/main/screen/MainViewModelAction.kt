package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** A check on the view model handed on as a callback; kind 0 tells whether the socket is connected. */
class MainViewModelAction(
    private val viewModel: MainViewModel,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        else -> viewModel.isConnected()
    }
}
