/*
 * Draws the rounded edit icon as row content, so a button can call it with its own RowScope and a
 * side length given in dp.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R

internal class EditIconRowLambda(
    private val size: Float
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(boxScope: RowScope) {
        // The Float becomes dp only here, so a value of 20f gives a 20dp square icon.
        Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = stringResource(R.string.edit_desc),
            modifier = Modifier.size(size.dp)
        )
    }
}
