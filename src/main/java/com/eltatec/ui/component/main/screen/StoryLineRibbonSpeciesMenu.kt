/*
 * Lists every tree species as a ribbon menu row with a localized label, and marks the row that
 * equals the selected species. Each row's click goes to a StoryLineMenuAction built with that
 * species, so the view model and shared expanded flag are handled in one place.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.layout.RibbonPageMenuItem
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies

/** Menu section listing every tree species, with the current one marked as selected. */
@Composable
internal fun ColumnScope.StoryLineRibbonSpeciesMenu(
    selectedSpecies: RelationshipTreeSpecies,
    onDismiss: () -> Unit,
    viewModel: MainViewModel,
    expanded: MutableState<Boolean>,
    user: State<User>
) {
    Column {
        // Rows follow the enum's declaration order.
        for (species in RelationshipTreeSpecies.entries) {
            // The when has no else branch, so adding a species breaks compilation until it gets a
            // string here.
            val label = stringResource(
                when (species) {
                    RelationshipTreeSpecies.OAK -> R.string.screen_storyline_tree_oak
                    RelationshipTreeSpecies.CHERRY -> R.string.screen_storyline_tree_cherry
                    RelationshipTreeSpecies.WILLOW -> R.string.screen_storyline_tree_willow
                    RelationshipTreeSpecies.PINE -> R.string.screen_storyline_tree_pine
                    RelationshipTreeSpecies.GINKGO -> R.string.screen_storyline_tree_ginkgo
                }
            )
            // selectedSpecies is a non-null entry, so exactly one row is shown as selected.
            RibbonPageMenuItem(
                label,
                species == selectedSpecies,
                StoryLineMenuAction(onDismiss, viewModel, species, expanded, user, 11)
            )
        }
    }
}
