/*
 * Shows a peer's avatar, loaded from the sender image URL in the location snapshot and clipped to
 * a circle, through the retrying image composable. The padding is one sixteenth of the avatar size
 * in dp, so a size of 48f gives 3.dp on each side, inside which the circle is clipped.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.utils.RetryingAvatarImage

internal class OnlinePeerAvatarContent(
    private val snapshot: OnlineModePeerLocationSnapshot,
    private val avatarSize: Float
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        RetryingAvatarImage(
            imageUrl = snapshot.payload.senderAvatarImageUrl,
            modifier = Modifier
                .padding(avatarSize.dp / 16)
                .clip(CircleShape),
        )
    }
}
