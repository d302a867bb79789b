package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Runs when a square's card has landed: opens that square. */
class SquareViewModelCallback(
    private val viewModel: MainViewModel,
    private val square: Square,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSquare(square)
    }
}
