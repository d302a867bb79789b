/*
 * Shows the text label that matches the ribbon icon: the delete string when isDelete is true,
 * otherwise the reply string, both resolved from string resources.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.toSansSerifBodyStyle

internal class ContentThreadRibbonActionsTextContent(
    private val isDelete: Boolean
) {
    @Composable
    operator fun invoke() {
        // The style comes from toSansSerifBodyStyle applied to the current theme typography.
        Text(
            if (isDelete) stringResource(id = R.string.delete)
            else stringResource(id = R.string.reply),
            style = MaterialTheme.typography.toSansSerifBodyStyle()
        )
    }
}
