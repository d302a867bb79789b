/*
 * Combines several parameterless screen callbacks in one Function0 class. kind picks the branch
 * that invoke runs, target holds the object that branch acts on, and condition is the one flag
 * each branch reads. Kinds 0 to 3 cast target to MainViewModel, and every other kind casts it to a
 * plain function. A target of the wrong type therefore throws ClassCastException when invoked, not
 * when the object is built.
 */
package com.eltatec.ui.component.main.screen

import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.ui.component.main.FindPeoplePresentation
import com.dalbenex.eltatec.ui.component.main.FindPeopleState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModelActions
import com.dalbenex.eltatec.ui.component.main.ProfileCardImport
import com.dalbenex.eltatec.ui.component.theme.FcMotion

// One action class shared by several screen callbacks; `kind` picks the behaviour.
class MainScreenAction(
    val kind: Int,
    val target: Any,
    val condition: Boolean
) : Function0<Unit> {

    /**
     * Shortcut for kind 1, the branch that ends by closing the find-people presentation.
     */
    constructor(viewModel: MainViewModel, condition: Boolean) : this(1, viewModel, condition)

    override operator fun invoke() {
        when (this.kind) {
            0 -> {
                val viewModel = this.target as MainViewModel
                // When condition is true this selects tab 3, otherwise tab 1. Both calls pass true
                // as the second argument.
                if (this.condition) {
                    viewModel.selectTab(3, true)
                } else {
                    viewModel.selectTab(1, true)
                }
            }
            1 -> {
                val viewModel = this.target as MainViewModel
                val findPeopleState: FindPeopleState = viewModel.findPeopleState
                // The state is reset first. The import is then cancelled unless its phase is
                // exactly "found", so an import in that phase is left alone.
                findPeopleState.reset()
                val profileCardImport: ProfileCardImport = viewModel.profileCardImport
                if (profileCardImport.phase != "found") {
                    profileCardImport.cancel()
                }
                viewModel.onFindPeopleClosed()
                val presentation: FindPeoplePresentation = findPeopleState.presentation
                // The presentation is read from the same state object after the reset. close
                // receives the view model's scope, the condition flag, the small-movement duration
                // as Long milliseconds, and a MainViewModelActions callback built with kind 6.
                presentation.close(viewModel.viewModelScope, this.condition, FcMotion.smallMovementDurationMillis.toLong(), MainViewModelActions(viewModel, 6) as () -> Unit)
            }
            2 -> {
                val viewModel = this.target as MainViewModel
                if (this.condition) {
                    val findPeople = viewModel.findPeople
                    findPeople.reset()
                    // This runs only when condition is true. Clearing selectedNearby after the
                    // reset leaves no nearby entry selected.
                    findPeople.selectedNearby = null
                }
            }
            3 -> {
                val viewModel = this.target as MainViewModel
                // condition is compared with squareCupSize, so the draft is updated only when both
                // are true or both are false.
                if (this.condition == viewModel.squareCupSize) {
                    viewModel.updateSquareDraft()
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val action = this.target as () -> Unit
                // Fallback for every other kind: target runs only when condition is true.
                if (this.condition) {
                    action()
                }
            }
        }
    }
}
