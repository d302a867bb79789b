/*
 * Chooses the relationship page body for the given RelationshipPageIndex and passes the current
 * user snapshot, top inset and view model to it. The storyline page wraps the user's timeline in a
 * padded box and hands TimelineScreen a header built from StoryLineDateDaysLabel.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

@Composable
internal fun StoryLineRelationshipPage(
    target: RelationshipPageIndex,
    topInset: Dp,
    viewModel: MainViewModel,
    user: State<User>
) {
    when (target) {
        RelationshipPageIndex.OVERVIEW -> RelationshipOverview(user.value, topInset, viewModel)
        RelationshipPageIndex.RECENT_INTERACTIONS -> RecentInteractions(user.value, topInset, viewModel)
        RelationshipPageIndex.STORYLINE -> {
            // Top inset is a separate padding applied before the side and vertical spacing, so the
            // two amounts add up rather than replace each other.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = topInset)
                    .padding(
                        horizontal = readableSideInset(FcSpacing.loose),
                        vertical = FcSpacing.loose
                    )
            ) {
                // The key string embeds the user code, so each contact gets a distinct value. The
                // header lambda captures the State rather than its value, so it reads the latest
                // user.
                TimelineScreen(
                    user.value.timeline,
                    0.dp,
                    true,
                    true,
                    false,
                    "relationship:${user.value.userCode}",
                    { StoryLineDateDaysLabel(user) },
                    0.dp
                )
            }
        }
    }
}
