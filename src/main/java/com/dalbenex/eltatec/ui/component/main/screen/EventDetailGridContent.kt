/*
 * Lays out event participants in a vertically scrolling grid whose columns adapt to the available
 * width. The caller supplies the scroll modifier and padding at call time, while the grid's item
 * content comes from ComposeEffectLambda built over the shared participant list, viewport and
 * revealed flag.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.ComposeEffectLambda
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant
import androidx.compose.foundation.lazy.grid.LazyGridScope

internal class EventDetailGridContent(
    private val baseSize: Float,
    private val gridState: LazyGridState,
    private val participants: SnapshotStateList<AnimatedEventParticipant>,
    private val viewport: VerticalScrollTransitionViewport,
    private val revealed: Boolean
) {
    @Composable
    operator fun invoke(
        scrollModifier: Modifier,
        scrollPadding: PaddingValues
    ) {
        // Each column is at least baseSize times 1.414 dp wide, so a baseSize of 100 gives as many
        // 141.4 dp columns as the width allows, with leftover space shared among them; rows and
        // columns use the same tight spacing.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = (baseSize * 1.414f).dp),
            modifier = scrollModifier,
            state = gridState,
            contentPadding = scrollPadding,
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            content = remember(participants, viewport, revealed) {
                // Keyed on participants, viewport and revealed, so the content lambda is rebuilt
                // only when one of these changes, not on every recomposition.
                ComposeEffectLambda(participants, viewport, revealed, 2) as LazyGridScope.() -> Unit

            }
        )
    }
}
