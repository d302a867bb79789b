/*
 * Builds the entries of a grid item's dropdown menu: a report entry that hands the activity to the
 * view model, and a delete entry. Each click first sets the shared expanded state to false, which
 * closes the menu, and only then acts.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.data.model.canRequestUnifiedDelete
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import androidx.activity.ComponentActivity

internal class PillMenuItemsLambda(
    private val response: GridContentResponse,
    private val activity: ComponentActivity,
    private val model: MainViewModel,
    private val state: MutableState<Boolean>,
    private val onSelected: (Int) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Report is always listed, whatever the content allows.
        FcDropdownMenuItem(
            onClick = {
                state.value = false
                model.reportContent(activity)
            },
            text = { Text(stringResource(R.string.report)) }
        )
        // Delete entry is only offered when the content allows it
        if (response.squareContent.canRequestUnifiedDelete()) {
            // Nothing is deleted here; the item's squareContent id is passed to onSelected, and
            // the caller decides what follows.
            FcDropdownMenuItem(
                onClick = {
                    state.value = false
                    onSelected(response.squareContent.id)
                },
                text = { Text(stringResource(R.string.delete)) }
            )
        }
    }
}
