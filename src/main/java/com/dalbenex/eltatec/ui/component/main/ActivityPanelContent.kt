package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage

/**
 * Exactly one variant is shown; Creation also carries the shared composer session.
 */
sealed interface ActivityPanelContent {
    data class Conversation(val session: ChatPresentationState) : ActivityPanelContent

    data class Creation(val page: ActivityPanelPage, val session: ComposerSession) : ActivityPanelContent

    data class Page(val page: ActivityPanelPage) : ActivityPanelContent
}
