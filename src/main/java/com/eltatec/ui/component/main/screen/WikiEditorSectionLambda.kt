/*
 * Draws a titled editor section as a padded column: a dimmed small label, a thin divider, then the
 * caller's content. Calling the instance inside a composition renders it, and the content lambda
 * runs in the column's scope.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

class WikiEditorSectionLambda(private val label: String, private val content: @Composable ColumnScope.() -> Unit)
{
    @Composable operator fun invoke()
    {
        Column(
            modifier = Modifier.padding(FcSpacing.loose),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
            horizontalAlignment = Alignment.Start
        )
        {
            // The label uses half-opacity onSurface, and the divider uses 12 percent.
            Text(text = label, color = FcColors.onSurface.copy(alpha = 0.50f), style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(thickness = 1.dp, color = FcColors.onSurface.copy(alpha = 0.12f))
            // The content runs inside the Column's scope, so it can use ColumnScope modifiers and
            // inherits the spacing.
            content()
        }
    }
}
