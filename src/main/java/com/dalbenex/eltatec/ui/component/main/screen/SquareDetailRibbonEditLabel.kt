/*
 * Shows the ribbon's label: the edit_square string only when the action is Edit, and add_square
 * for any other action.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.eltatec.ui.component.main.screen.ContentDetailAction

@Composable
internal fun SquareDetailRibbonEditLabel(action: ContentDetailAction) {
    Text(
        text = stringResource(
            id = if (action == ContentDetailAction.Edit) R.string.edit_square else R.string.add_square
        )
    )
}
