package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlinx.coroutines.delay

// Clears the skip-chat flag after two seconds.
suspend fun skipChatDelay(mainViewModel: MainViewModel) {
    // If the coroutine is cancelled during this wait, the flag stays set.
    delay(2000L)
    mainViewModel.setChatSkipping(false)
}
