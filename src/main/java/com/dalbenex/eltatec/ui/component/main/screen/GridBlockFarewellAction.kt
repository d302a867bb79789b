/*
 * Wraps the view model's continueRelationshipFarewell call as a no-argument function object; each
 * invoke forwards exactly one call.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.continueRelationshipFarewell

internal class GridBlockFarewellAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.continueRelationshipFarewell()
    }
}
