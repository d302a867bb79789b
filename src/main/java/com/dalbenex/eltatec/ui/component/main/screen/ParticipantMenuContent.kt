/*
 * Draws one participant as a tilted avatar with the nickname below it, inside an action menu keyed
 * by the user's code. The look of the column depends on where it sits in the scroll viewport. When
 * visible is true, the column is revealed with a delay that depends on its index in the list.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.AvatarName
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.avatarSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.FcRoundedAvatarWithBorder
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant
import com.eltatec.ui.component.main.screen.hashToSignedFloat

@Composable
internal fun ParticipantMenuContent(
    participant: AnimatedEventParticipant,
    viewport: VerticalScrollTransitionViewport,
    visible: Boolean,
    index: Int,
) {
    // The tilt angle is computed only from the user id, so it does not change with the item's
    // index or its position in the list. The stagger uses index with a fixed per-item delay of
    // 20.6.
    AvatarActionMenu(participant.user.userCode) { show ->
        val modifier = Modifier
            .fillMaxWidth()
            .rotate(hashToSignedFloat(participant.user.id.toLong()))
            .verticalScrollEdgeTransition(
                viewport = viewport,
            ).staggeredAppearance(
                revealed = visible,
                staggerIndex = index,
                staggerDelayPerItem = 20.6,
            )

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The name's width comes from this size through scaledDimension, so changing it
            // resizes both the avatar and the label.
            val size = 64.dp
            // Passing show as onClick makes a tap on the avatar open the surrounding action menu.
            // The shadow is drawn behind the avatar in the squircle shape.
            FcRoundedAvatarWithBorder(
                avatarUrl = participant.user.avatarImageUrl,
                size = size,
                modifier = Modifier.shadowBehind(
                    shadow = FcShadows.layer2,
                    shape = avatarSquircleShape,
                ),
                onClick = show,
            )
            Spacer(modifier = Modifier.height(4.dp))
            AvatarName(
                name = participant.user.nickname,

                modifier = Modifier.width(scaledDimension(size)),
            )
        }
    }
}
