/*
 * Draws one group cell in a lazy grid: a collage of member avatars above a two-line group name.
 * The whole cell is clickable. A click runs a GroupChatOpenAction, which reports the group code,
 * removes the group from the view model's userGroups, plays a sound and starts a group chat. The
 * cell's reveal is staggered by its index, and its scroll-edge effect is tied to groupsViewport.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.common.NaturalGroupAvatar
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

class ContactsViewGroupItem(private val items: List<UserGroupResponse>, private val groupsRevealed: Boolean, private val groupsViewport: VerticalScrollTransitionViewport, private val messagsOnclickAdditional: (String) -> Unit,private val mainViewModel: MainViewModel, private val activity: MainActivity, private val startChatOnclick: (ChatPresentationState) -> Unit) {

    /**
     * Builds a new GroupChatOpenAction on each composition, so a click always acts on the group at
     * this index as it stands in the current items.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope,index: Int) {
        val response= items[index]
        val groupStartChatClicked=
            GroupChatOpenAction(
                messagsOnclickAdditional,
                response,
                mainViewModel,
                activity,
                startChatOnclick
            )
        // The stagger uses the raw index, so group cells count their delay from 0. The ripple is
        // turned off (indication null), and the interaction source is remembered so it lasts
        // across recompositions.
        val sectionRevealModifier = Modifier
            .fillMaxWidth()
            .staggeredAppearance(groupsRevealed, index, 20.6)
            .verticalScrollEdgeTransition(groupsViewport)
            .clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null,
                onClick = groupStartChatClicked
            )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = sectionRevealModifier
        ) {
            // Passes at most the first 15 members. Groups with fewer members are passed in full,
            // and an empty member list gives an empty list.
            NaturalGroupAvatar(
                users = response.users.take(15),
                avatarSize = 90.dp
            )

            Spacer(Modifier.height(FcSpacing.compact))

            // With minLines and maxLines both set to 2, every name takes exactly two lines. Short
            // names keep the same height and long ones end in an ellipsis, so the cells in a row
            // stay aligned.
            Text(
                modifier=Modifier.fillMaxWidth(),
                text = response.groupName,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = 2
            )
        }
    }
}
