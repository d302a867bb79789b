/*
 * Lays out one column per group member, except the current user, inside a horizontally scrollable
 * Row. Each column holds the member's avatar menu and a presence dot. Presence is looked up in
 * state.userOnlineState by userCode and compared with localized strings. Online and away draw the
 * same two-layer dot in different colours, and any other value leaves a blank of equal height.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionAnchor
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.horizontalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcRoundedAvatarWithBorder

internal class ChatOnlineUsersRowContent(
    private val state: ChatPresentationState,
    private val user: User,
    private val viewport: VerticalScrollTransitionViewport
) {
    /**
     * The padding comes after horizontalScroll, so it sits inside the scrolled content and moves
     * with it.
     */
    @Composable
    operator fun invoke(scrollModifier: Modifier, scrollPadding: PaddingValues) = Row(
        modifier = scrollModifier
            .horizontalScroll(rememberScrollState())
            .padding(scrollPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // A null group or user list renders an empty row. Only the current user's userCode is
        // skipped, so a member listed twice appears twice.
        state.group?.users?.forEach { groupUser ->
            if (groupUser.userCode != user.userCode) {
                // Every column passes the shared viewport, a 4dp edge inset and the opposite-edge
                // anchor to horizontalScrollEdgeTransition, so the transition applies per member.
                Column(
                    modifier = Modifier.horizontalScrollEdgeTransition(
                        viewport = viewport,
                        0f,
                        edgeInset = 4.dp,
                        scaleAnchor = VerticalScrollTransitionAnchor.OppositeEdge
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The menu is keyed by userCode. Its content is the avatar from
                    // ChatAvatarMenuContent, which calls the supplied open lambda on tap.
                    AvatarActionMenu(
                        userCode = groupUser.userCode,
                        content = ChatAvatarMenuContent(groupUser)
                    )
                    // A null map entry equals neither localized string, so an unknown presence
                    // falls through to the blank spacer.
                    Spacer(modifier = Modifier.height(5.dp))
                    // Online indicator logic
                    if (state.userOnlineState[groupUser.userCode] == stringResource(R.string.online)) {
                        // This 10dp box centres the halo and the dot over each other.
                        Box(
                            modifier = Modifier.size(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // 6dp halo: an unclipped 1dp circular shadow in ChatAppearance.error,
                            // filled at 20% alpha.
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .shadow(
                                        elevation = 1.dp,
                                        shape = CircleShape,
                                        clip = false,
                                        ambientColor = ChatAppearance.error,
                                        spotColor = ChatAppearance.error
                                    )
                                    .background(
                                        color = ChatAppearance.error.copy(alpha = 0.2f),
                                        shape = CircleShape
                                    )
                            )
                            // Declared after the halo, so the 4dp solid dot is drawn on top of it.
                            Box(
                                modifier = Modifier
                                    .size(4.dp)
                                    .background(ChatAppearance.error, CircleShape)
                            )
                        }
                    } else if (state.userOnlineState[groupUser.userCode] == stringResource(R.string.away)) {
                        // This is the same two-layer structure as the online dot, chosen when the
                        // value equals the localized away string.
                        Box(
                            modifier = Modifier.size(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // This is the halo, tinted with goldenGlow instead.
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .shadow(
                                        elevation = 1.dp,
                                        shape = CircleShape,
                                        clip = false,
                                        ambientColor = ChatAppearance.goldenGlow,
                                        spotColor = ChatAppearance.goldenGlow
                                    )
                                    .background(
                                        color = ChatAppearance.goldenGlow.copy(alpha = 0.2f),
                                        shape = CircleShape
                                    )
                            )
                            // This is the solid dot, drawn over the halo.
                            Box(
                                modifier = Modifier
                                    .size(4.dp)
                                    .background(ChatAppearance.goldenGlow, CircleShape)
                            )
                        }
                    } else {
                        // Matches the 10dp indicator box, so every column keeps the same height
                        // whatever the presence.
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
                // The gap follows every column, including the last, so the row ends with 5dp of
                // trailing space.
                Spacer(modifier = Modifier.width(5.dp))
            }
        }
    }
}

/** The member's avatar, as tall as the row leaves room for; a tap opens the member's menu. */
private fun ChatAvatarMenuContent(user: User): @Composable (open: () -> Unit) -> Unit = { open ->
    FcRoundedAvatarWithBorder(user.avatarImageUrl, scaledDimension(40.dp), onClick = open)
}
