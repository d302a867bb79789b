/*
 * Renders an experience's play notice as a column: an optional title, then one block per visible
 * item. An absent notice and an empty item list both return before any layout. Blank titles and
 * bodies are skipped piece by piece rather than dropping the whole item.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.websocket.GamePlayNotice
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

/**
 * The "things to know" of an experience or event: the notice title, then each visible item's title
 * and body. A null notice or one without visible items draws nothing.
 */
@Composable
fun ExperiencePlayNoticeSection(notice: GamePlayNotice?, modifier: Modifier = Modifier) {
    // The safe call and orEmpty fold a null notice and an empty list into one empty case.
    val items = notice?.visibleItems.orEmpty()
    if (items.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank notice title is skipped while the items still show.
        notice?.title?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, style = FcTextStyle.LARGE.textStyle(), color = MaterialTheme.colorScheme.onBackground)
        }
        // An item whose title and body are both blank still adds an empty column, which takes a
        // slot in the outer spacing.
        items.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.tight)) {
                if (item.title.isNotBlank()) {
                    Text(text = item.title, style = FcTextStyle.BOLD.textStyle(), color = MaterialTheme.colorScheme.onBackground)
                }
                if (item.body.isNotBlank()) {
                    Text(text = item.body, style = FcTextStyle.NORMAL.textStyle(), color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}
