/*
 * Builds one story line ribbon dropdown entry. Its click is handled by a StoryLineMenuAction
 * holding the dismiss callback, view model, target page, expanded flag and user state.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex

@Composable
internal fun ColumnScope.StoryLineRibbonMenuItem(
    text: @Composable () -> Unit,
    onDismiss: () -> Unit,
    viewModel: MainViewModel,
    pageIndex: RelationshipPageIndex,
    expanded: MutableState<Boolean>,
    user: State<User>
) {
    // The species menu builds the same action type with a species and 11 instead of a page index
    // and 12, so both menus share one action class.
    FcDropdownMenuItem(
        text,
        StoryLineMenuAction(onDismiss, viewModel, pageIndex, expanded, user, 12)
    )
}
