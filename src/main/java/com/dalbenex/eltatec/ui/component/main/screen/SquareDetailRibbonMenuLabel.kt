/*
 * Shows the text of the given string resource id, as used for each action's label in the ribbon
 * menu.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun SquareDetailRibbonMenuLabel(@StringRes labelRes: Int) {
    Text(text = stringResource(id = labelRes))
}
