package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.chat.ConversationSession

/** 대화 세션을 모니터링한다. */
private suspend fun MainActivity.monitorConversation() {
    // The trailing block shows the speech-detecting warning text through showWarning.
    ConversationSession.monitorTyping(
        convSession = chatViewModel.conversation,
        updateWarning = ::updateWarning,
        showWarning = ::showWarning,
    ) {
        showWarning(getString(R.string.Warning_ChatRecordingSpeechDetecting))
    }
}
