/*
 * Callback object that forwards each user interest it receives straight to the view model's square
 * interest update, adding no logic.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.ui.component.main.MainViewModel

private class SquareInterestHandler(
    private val viewModel: MainViewModel
) : (UserInterest) -> Unit {
    override fun invoke(interest: UserInterest) {
        viewModel.squareInterestUpdate(interest)
    }
}
