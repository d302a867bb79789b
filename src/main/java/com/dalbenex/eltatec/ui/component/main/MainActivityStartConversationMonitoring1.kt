package com.dalbenex.eltatec.ui.component.main

/** 대화 세션을 모니터링한다. */
internal suspend fun MainActivity.monitorConversation() {
    // The draft is watched only while the chat is the front layer; each message it yields is
    // sent to the peer with the kind it gives.
    chatViewModel.conversation.monitorTyping(
        isTyping = { mainViewModel.frontLayerContentSign == 1 },
        quoteProvider = { mainViewModel.quotingUnifiedContent },
    ) { message, kind ->
        wsSendPeerMessage(message.content, kind, quotedUnifiedContent = message.quotedUnifiedContent)
    }
}
