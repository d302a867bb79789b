/*
 * Builds the inner label layout for button content. A text style is provided to everything inside,
 * and then a row, at least as large as Material's button minimums, centers the caller's RowScope
 * content.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Label slot of FcButton: applies the labelLarge text style and lays the content
 * out in a centered row with Material's minimum button size.
 */
@Composable
internal fun FcButtonLabelContent(
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    // Text inside that sets no style of its own inherits labelLarge from this provider.
    ProvideTextStyle(value = MaterialTheme.typography.labelLarge) {
        // defaultMinSize comes before padding, so the minimum size includes the padding; content
        // smaller than it is centered, and larger content grows the row.
        Row(
            Modifier
                .defaultMinSize(
                    minWidth = ButtonDefaults.MinWidth,
                    minHeight = ButtonDefaults.MinHeight,
                )
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
