/*
 * Adapts a one-int callback so each call forwards p1 to viewModel.openUnifiedContent.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ThreadPostCardOpenContentAction(
    private val viewModel: MainViewModel
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.openUnifiedContent(p1)
    }
}
