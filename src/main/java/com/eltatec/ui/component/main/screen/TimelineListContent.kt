/*
 * Fills a lazy list with the timeline: a top spacer, an optional header, one entry per row, and an
 * optional footer dot. It serves as the content lambda of a lazy list. Each row's UI comes from a
 * TimelineItemContentLambda, which is built with the shared flags, view model, scroll viewport and
 * presentation state and invoked with the item scope and row index.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors

internal class TimelineListContent(
    private val headerContent: (@Composable () -> Unit)?,
    private val items: List<TimelineDisplayRow>,
    private val showFooter: Boolean,
    private val headerSpacing: Dp,
    private val isCompact: Boolean,
    private val isLoading: Boolean,
    private val isEditable: Boolean,
    private val itemSpacing: Dp,
    private val viewModel: MainViewModel,
    private val scrollViewport: VerticalScrollTransitionViewport,
    private val presentationState: TimelinePresentationState,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope): Unit = with(scope) {
        // The spacer goes first, so headerSpacing offsets the header, or the first row when there
        // is no header.
        item { Spacer(Modifier.height(headerSpacing)) }
        headerContent?.let { header ->
            item { header() }
        }
        // Keys come from MainScreenKeyMapper(8). The !! throws if the mapper returns null, and
        // Compose rejects duplicate keys, so each row needs a distinct non-null key. The row
        // argument itself is ignored; the content lambda receives the list and the index instead.
        itemsIndexed(
            items = items,
            key = { index, row -> MainScreenKeyMapper(8)(index, row)!! },
            itemContent = { index, _ ->
                TimelineItemContentLambda(
                    items,
                    isCompact,
                    isLoading,
                    showFooter,
                    items,
                    isEditable,
                    itemSpacing,
                    viewModel,
                    scrollViewport,
                    presentationState,
                )(this, index)
            },
        )
        // The footer is added only when showFooter is set. The same flag is also passed to every
        // row.
        if (showFooter) {
            item {
                ScrollTransitionFooter(
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        }
    }

    /** End mark under the last row, a timeline-coloured dot that fades at the viewport edge. */
    @Composable
    private fun ScrollTransitionFooter(modifier: Modifier) {
        Box(modifier.fillMaxWidth().verticalScrollEdgeTransition(scrollViewport), contentAlignment = Alignment.Center) {
            // The dot is 6dp wide, drawn in onBackground at 12.5% alpha and centred across the
            // full width.
            Box(Modifier.size(6.dp).background(FcColors.onBackground.copy(alpha = .125f), CircleShape))
        }
    }
}
