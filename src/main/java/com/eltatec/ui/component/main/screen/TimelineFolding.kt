/*
 * Folds timeline rows into display rows and draws connectors.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.theme.FcColors

/**
 * Passes a 12.5% alpha onBackground colour and the selection flag to ItemOutlineDrawer.
 */
@Composable
fun TimelineConnector(modifier: Modifier, selected: Boolean) = Canvas(modifier, onDraw = ItemOutlineDrawer(FcColors.onBackground.copy(alpha = .125f), selected))

// Groups consecutive rows with the same timeline key; groups longer than three rows are folded after the third row unless expanded.
fun buildDisplayRows(rows: List<TimelinePresentationRow>, expanded: Set<String>): List<TimelineDisplayRow> {
    val out = mutableListOf<TimelineDisplayRow>(); var cursor = 0
    while (cursor < rows.size) { val anchor = rows[cursor]; var end = cursor + 1; while (end < rows.size && timelineGroupKey(rows[end].timeline) == timelineGroupKey(anchor.timeline)) end++
        val hidden = (end - cursor - 3).coerceAtLeast(0); val isExpanded = expanded.contains(anchor.id); val visibleEnd = if (hidden > 0 && !isExpanded) cursor + 3 else end
        // The fold always sits on the group's third row, keyed by the first row's id, so expansion
        // toggles the whole group.
        for (index in cursor until visibleEnd) out += TimelineDisplayRow(rows[index], if (hidden > 0 && index == cursor + 2) TimelineFold(anchor.id, hidden, isExpanded) else null); cursor = end
    }; return out
}
