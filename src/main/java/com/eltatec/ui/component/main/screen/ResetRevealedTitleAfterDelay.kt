/*
 * Clears the revealed title after a pause; cancelling the coroutine during the delay skips the
 * clear.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 100ms 뒤 [revealedTitle]을 비웁니다. */
internal suspend fun resetRevealedTitleAfterDelay(
    revealedTitle: MutableState<WikiRevealedTitle?>,
) {
    delay(100L)
    revealedTitle.value = null
}
