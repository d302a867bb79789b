package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu

/**
 * Avatar action menu of the chat contact, shown inside an animated visibility block.
 */
class AvatarMenuVisibilityContent(
    private val state: ChatPresentationState,
    private val onModeSelected: (Int) -> Unit,
    private val mode: Int
) : @Composable (AnimatedVisibilityScope.() -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The current mode is passed to the button so its badge follows the mode. Choosing an
        // entry in the menu goes only to onModeSelected.
        AvatarActionMenu(
            userCode = state.contactUser.userCode,
            isUserRegister = false,
            menuContent = NotificationModeMenuContent(onModeSelected = onModeSelected),
            content = AvatarButtonContent(state, mode)
        )
    }
}
