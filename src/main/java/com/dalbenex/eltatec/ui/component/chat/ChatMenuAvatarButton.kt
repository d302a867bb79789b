/*
 * Renders the given user's avatar as a 40 dp image button with a shadow layer from FcShadows, and
 * calls the supplied openMenu callback when it is tapped.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.utils.FcAvatarImageButton

internal class ChatMenuAvatarButton(
    private val user: User,
) {
    @Composable
    fun Content(openMenu: () -> Unit) {
        // All four colors are white, so the button looks the same in enabled and disabled states.
        // enabled is fixed to true in any case.
        FcAvatarImageButton(
            avatarImageUrl = user.avatarImageUrl,
            size = 40.dp,
            enabled = true,
            shadow = FcShadows.createLayer(2, true, false),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.White,
                disabledContainerColor = Color.White,
                disabledContentColor = Color.White,
            ),
            onClick = openMenu,
        )
    }
}
