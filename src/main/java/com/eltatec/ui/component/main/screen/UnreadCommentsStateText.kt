/*
 * Shows a full-width, padded text line in the given color, and below it a text button that runs
 * the action.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/** A state line of the unread comments list (loading, empty, error), with an optional action button. */
@Composable
fun UnreadCommentsStateText(
    text: String,
    color: Color = FcColors.muted,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = FcSpacing.tight, vertical = FcSpacing.compact)) {
        Text(text = text, color = color)
        // The button needs both a label and a handler; with either one missing, only the text
        // shows.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}
