package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.AvatarActionSection

/**
 * Avatar action menu of the chat contact, shown inside an animated visibility block.
 */
class AvatarMenuVisibilityContent(
    private val state: ChatPresentationState,
    private val onModeSelected: (Int) -> Unit,
    private val mode: Int
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The current mode is passed to the button so its badge follows the mode. The menu's
        // notification section applies a chosen mode itself (ChatViewModel.setNotificationMode).
        AvatarActionMenu(
            userCode = state.contactUser.userCode,
            section = AvatarActionSection.Notification,
            content = { open -> AvatarButtonContent(state, mode)(open) }
        )
    }
}
