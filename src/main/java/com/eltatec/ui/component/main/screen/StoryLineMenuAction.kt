package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies

/**
 * A storyline ribbon menu entry: the menu closes, then kind 11 saves [target] as the user's tree
 * species and any other kind saves it as the user's relationship page.
 */
internal class StoryLineMenuAction(
    private val onDismiss: () -> Unit,
    private val viewModel: MainViewModel,
    private val target: Any,
    private val expanded: MutableState<Boolean>,
    private val user: State<User>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        expanded.value = false
        when (kind) {
            11 -> viewModel.updateTreeSpecies(user.value.userCode, target as RelationshipTreeSpecies)
            else -> viewModel.persistRelationshipPage(user.value.userCode, target as RelationshipPageIndex)
        }
    }
}
