package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** 200ms 기다린 뒤 수동 입력 필드가 보이도록 스크롤. */
internal suspend fun bringFieldIntoView(requester: BringIntoViewRequester) {
    // Cancelling the caller during this wait skips the scroll entirely.
    delay(200)
    requester.bringIntoView()
}
