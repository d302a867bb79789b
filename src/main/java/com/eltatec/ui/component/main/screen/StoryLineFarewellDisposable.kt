package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Clears the pending farewell on dispose when it belongs to this user. */
class StoryLineFarewellDisposable(
    private val viewModel: MainViewModel,
    private val userCode: String
) : DisposableEffectResult {
    override fun dispose() {
        val vm = viewModel
        val code = userCode
        val relationshipFarewell = vm.relationshipFarewell
        // A farewell for a different user, or no farewell at all, is left untouched. Only this
        // user's pending farewell is cleared.
        if (relationshipFarewell?.userCode == code) {
            vm.relationshipFarewell = null
        }
    }
}
