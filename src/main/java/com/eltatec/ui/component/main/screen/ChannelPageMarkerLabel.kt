/*
 * Draws a dot when the given page is the selected one, and two spaces otherwise.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex

@Composable
internal fun ChannelPageMarkerLabel(page: ChannelPageIndex, selectedPage: ChannelPageIndex) {
    // Both states use onBackground at half alpha.
    Text(
        text = if (page == selectedPage) "●" else "  ",
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
    )
}
