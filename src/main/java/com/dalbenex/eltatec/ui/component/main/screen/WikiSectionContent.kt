/*
 * Shows the scrollable body of one encyclopedia section, picked by id, or an empty full-size box
 * when the id is null or matches no item. The outer box scrolls vertically unless scrollLocked is
 * true, and the inner box sets a minimum height and vertical padding. Segments come from
 * openSectionState only when its pair's first element equals this section's id; otherwise they
 * come from displaySegments. The shared states scrollLocked, paragraphEdit and openSectionState
 * are passed to the callback objects that WikiSectionBody receives.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.eltatec.ui.component.main.screen.DispatchedLambda
import com.eltatec.ui.component.main.screen.MainScreenStateSetter
import com.eltatec.ui.component.main.screen.MultiCaseFunction1
import com.eltatec.ui.component.main.screen.SwitchLambda
import com.eltatec.ui.component.main.screen.WikiParagraphEdit
import com.eltatec.ui.component.main.screen.WikiSectionBody

/**
 * Layout values and shared states are fixed when the object is built; the composable invoke
 * operator lets callers use an instance like a composable function.
 */
internal class WikiSectionContent(
    private val startPadding: Dp,
    private val items: List<UserEncyclopediaItem>,
    private val scrollLocked: MutableState<Boolean>,
    private val minHeight: Dp,
    private val topPadding: Dp,
    private val bottomPadding: Dp,
    private val sectionsEditable: Boolean,
    private val openSectionState: MutableState<Pair<Int, List<WikiSegment>>?>,
    private val paragraphEdit: MutableState<WikiParagraphEdit?>,
    private val viewModel: MainViewModel
) {
    /**
     * The callback objects are cast to the function types WikiSectionBody expects, and those casts
     * are unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, targetId: Int?) {
        // If several items share the id, the first one wins.
        val section = targetId?.let { id -> items.firstOrNull { it.id == id } }
        // Filling the full size keeps the same footprint whether or not a section matches.
        if (section == null) {
            Box(modifier = Modifier.fillMaxSize())
        } else {
            val contentScrollState = rememberScrollState()
            // Reading scrollLocked.value here makes the box recompose, and scrolling switch on or
            // off, whenever the lock changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = startPadding, end = FcSpacing.loose)
                    .verticalScroll(contentScrollState, enabled = !scrollLocked.value),
                contentAlignment = Alignment.TopStart
            ) {
                // CenterStart centers content shorter than minHeight vertically.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minHeight)
                        .padding(top = topPadding, bottom = bottomPadding),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Pending segments only apply when they belong to this section
                    val segments = openSectionState.value
                        ?.takeIf { it.first == section.id }
                        ?.second
                        ?: section.displaySegments
                    // Only the drag setter is remembered across recompositions; the other
                    // callbacks are built again on each recomposition.
                    WikiSectionBody(
                        segments = segments,
                        isEditing = sectionsEditable,
                        onAdd = DispatchedLambda(section, paragraphEdit, 18) as () -> Unit,
                        onEdit = SwitchLambda(section, paragraphEdit, 13) as (Int) -> Unit,
                        onDragging = remember { MainScreenStateSetter<Unit>(scrollLocked, 9) },
                        onReorder = MultiCaseFunction1(section, 6, viewModel, openSectionState) as (List<WikiSegment>) -> Unit
                    )

                }
            }
        }
    }
}
