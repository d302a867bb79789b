/*
 * Draws the chat contact's 45dp avatar inside a tappable wrapper Box. For two notification modes
 * it also overlays a small circular bell badge at the avatar's bottom-end corner. The caller
 * supplies onOpenMenu, and both the wrapper and the avatar button invoke it, so the menu opens
 * whichever of them takes the tap. The mode Int, compared against NotificationType mode values,
 * decides whether a badge appears and which bell it shows.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.NotificationType
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcAvatarImageButton

/**
 * Contact avatar button that opens the avatar action menu, with a bell badge
 * for the mandatory and reject notification modes.
 */
class AvatarButtonContent(
    private val state: ChatPresentationState,
    private val mode: Int
) {
    @Composable
    operator fun invoke(onOpenMenu: () -> Unit) {
        // Remembered so the wrapper keeps one interaction source across recompositions; with
        // indication set to null, the wrapper shows no press ripple of its own.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onOpenMenu
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Container and content colors are white in both the enabled and the disabled state,
            // so the button looks the same either way.
            FcAvatarImageButton(
                avatarImageUrl = state.contactUser.avatarImageUrl,
                size = 45.dp,
                shadow = FcShadows.createLayer(2, true, false),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.White,
                    disabledContainerColor = Color.White,
                    disabledContentColor = Color.White
                ),
                onClick = onOpenMenu
            )
            
            // Any other mode value leaves the avatar bare; both listed modes get the same badge
            // frame and differ only in the icon.
            if (mode == NotificationType.MANDATORY.mode || mode == NotificationType.REJECT.mode) {
                val appearance = ChatAppearance
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(scaledDimension(20.dp))
                        .background(appearance.contentPalette.surface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // MANDATORY shows the active bell, and REJECT, the only other mode that
                    // reaches here, gets the crossed-out bell. The icon is tinted with the accent
                    // at half alpha and has no content description.
                    Icon(
                        imageVector = if (mode == NotificationType.MANDATORY.mode) Icons.Rounded.NotificationsActive else Icons.Rounded.NotificationsOff,
                        contentDescription = null,
                        modifier = Modifier.size(scaledDimension(14.dp)),
                        tint = appearance.accent.copy(alpha = 0.5f)
                    )
                }
            }
        }
    }
}
