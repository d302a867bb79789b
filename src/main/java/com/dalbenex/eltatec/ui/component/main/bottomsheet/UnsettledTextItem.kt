/*
 * Shows the unsettled transcription text as a dimmed row that is indented from the start edge.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors

/**
 * Keeps the state object rather than its value, so each composition reads the current text and
 * changes to it recompose the row.
 */
class UnsettledTextItem(private val unsettled: MutableState<String>) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A fixed 24 dp indent placed before the text.
            Spacer(modifier = Modifier.width(24.dp))
            // The text is drawn at 40% opacity of the content colour. An empty string still
            // produces the row and its spacer.
            Text(
                text = unsettled.value,
                color = FcColors.contentText.copy(alpha = 0.4f),
                style = transcriptStyle(),
            )
        }
    }

}
