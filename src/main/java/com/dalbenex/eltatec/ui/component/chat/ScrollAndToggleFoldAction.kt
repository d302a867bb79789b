/*
 * Click action that clears bottom-following and the user-scrolling flag, then toggles the fold
 * request for the message's stableKey.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.dalbenex.eltatec.data.model.Message

private class ScrollAndToggleFoldAction(
    private val followState: ChatBottomFollowState,
    private val fold: ChatFold,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        followState.followsBottom = false
        followState.userScrolling = false
        fold.toggleRequestedKey(message.stableKey)
    }
}
