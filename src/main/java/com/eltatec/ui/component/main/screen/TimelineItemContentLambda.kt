/*
 * Draws one timeline entry of a lazy list, picked by index from items. The entry is a Column that
 * fades in and staggers its appearance. It holds the TimelineItemRow and, when the row carries a
 * fold, a tappable control with connectors beside and below it. Tapping the control adds or
 * removes fold.id in presentation.expanded, and fold.expanded chooses the label, the connector
 * highlight and the direction of the toggle. Whether the line continues past the entry is judged
 * against rows.lastIndex, not items.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.textStyle

/**
 * One instance holds the shared settings, and invoke is called with each index, which must lie
 * within items or the lookup throws.
 */
internal class TimelineItemContentLambda(
    private val items: List<TimelineDisplayRow>,
    private val revealed: Boolean,
    private val isCanClick: Boolean,
    private val showBottomOrnament: Boolean,
    private val rows: List<TimelineDisplayRow>,
    private val useEventIcons: Boolean,
    private val horizontalInset: Dp,
    private val mainViewModel: MainViewModel,
    private val viewport: VerticalScrollTransitionViewport,
    private val presentation: TimelinePresentationState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // row.row carries the presentation data (timeline, showLeading), while row.fold is the
        // optional fold-control state checked below.
        val presentationRow = row.row
        val motion = FcMotion
        // Only fade-in is animated per item: the placement and fade-out specs are null, so
        // animateItem does not animate moves or removals. The item index doubles as the stagger
        // index.
        Column(
            modifier = with(scope) { Modifier.animateItem(fadeInSpec = motion.tweenSpecWithDefaults(), placementSpec = null, fadeOutSpec = null) }.staggeredAppearance(
                revealed = revealed,
                staggerIndex = index,
                animationSpec = motion.springSpecWithDefaults(),
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The connector under the row is drawn when a fold control follows, when a bottom
            // ornament follows, or when this is not the last of rows. For example, with three
            // rows, index 2, no fold and no ornament, it is hidden. It is highlighted only above a
            // collapsed fold.
            TimelineItemRow(
                timeline = presentationRow.timeline,
                interactive = isCanClick,
                showAvatar = presentationRow.showLeading,
                showConnector = row.fold != null || showBottomOrnament || index < rows.lastIndex,
                showEventIcon = useEventIcons,
                highlightConnector = row.fold != null && !row.fold.expanded,
                horizontalPadding = horizontalInset,
                mainViewModel = mainViewModel,
                modifier = Modifier.verticalScrollEdgeTransition(viewport, edgeInset = 1.dp),
            )
            row.fold?.let { fold ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalInset)
                        .verticalScrollEdgeTransition(viewport, edgeInset = 1.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // IntrinsicSize.Min makes the row as tall as its tallest child, so the
                    // fillMaxHeight connector spans the whole height of the tap box, which is at
                    // least 44dp.
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Highlighted while the fold is collapsed, which matches
                        // highlightConnector on the row above.
                        TimelineConnector(
                            modifier = Modifier.width(scaledDimension(45.dp)).fillMaxHeight(),
                            selected = !fold.expanded,
                        )
                        Spacer(modifier = Modifier.width(FcSpacing.tight))
                        // Remembered so the same interaction source survives recomposition; with
                        // indication null, a tap shows no visual feedback.
                        val foldInteractionSource = remember { MutableInteractionSource() }
                        // weight(1f) gives the tap area all the width left after the connector and
                        // spacer, and heightIn keeps it at least 44dp tall even when the text is
                        // shorter.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 44.dp)
                                .clickable(
                                    interactionSource = foldInteractionSource,
                                    indication = null,
                                ) {
                                    // Toggle this fold's membership in the expanded set
                                    presentation.expanded =
                                        if (fold.expanded) {
                                            // fold.expanded being true means this tap collapses
                                            // the fold, so the id is removed.
                                            presentation.expanded - fold.id
                                        } else {
                                            presentation.expanded + fold.id
                                        }
                                },
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // hiddenCount is the format argument for whichever string is chosen,
                            // and the label is drawn at half the opacity of onBackground.
                            Text(
                                text = stringResource(if (fold.expanded) R.string.timeline_collapse else R.string.timeline_show_more, fold.hiddenCount),
                                color = FcColors.onBackground.copy(alpha = 0.5f),
                                style = FcTextStyle.SMALL.textStyle(),
                            )
                        }
                    }
                    // Uses the same continuation test as showConnector but without the fold term,
                    // so this short connector is drawn only when another entry or the ornament
                    // follows.
                    if (showBottomOrnament || index < rows.lastIndex) {
                        TimelineConnector(
                            modifier = Modifier
                                .width(scaledDimension(45.dp))
                                .height(FcSpacing.tight),
                            selected = !fold.expanded,
                        )
                    }
                }
            }
        }
    }
}
