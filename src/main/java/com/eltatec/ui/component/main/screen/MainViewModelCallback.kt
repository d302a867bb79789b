/*
 * Combines several one-argument square-screen callbacks in one Function1 class. kind picks the
 * view model call, and value is cast to the type that call expects. An argument of the wrong type
 * throws ClassCastException when invoked.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.ui.component.main.MainViewModel

// One callback class shared by several square screen inputs; `kind` picks the view model call.
class MainViewModelCallback(
    val viewModel: MainViewModel,
    val kind: Int
) : Function1<Any?, Unit> {
    override operator fun invoke(value: Any?) {
        when (this.kind) {
            0 -> { this.viewModel.selectSquareIndex(value as Int) }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                this.viewModel.updateInterestList(value as List<String>)
            }
            2 -> { this.viewModel.toggleInterest(value as UserInterest) }
            3 -> {
                val square = value as Square
                // The square is stored before navigating, so the selection is already set when the
                // navigation call runs.
                this.viewModel.setSelectedSquare(square)
                this.viewModel.navigateTo("square_detail_screen")
            }
            4 -> { this.viewModel.onSquareAction(value as Square) }
            else -> { this.viewModel.updateSquareText(value as String) }
        }
    }
}
