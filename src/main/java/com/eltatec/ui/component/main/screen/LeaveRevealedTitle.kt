package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * [stage]만큼 기다린 뒤 [revealedTitle]을 숨김 상태로 바꾸고, 다시 [stage]만큼 기다린 뒤 값을 비웁니다.
 */
internal suspend fun leaveRevealedTitle(
    stage: Long,
    revealedTitle: MutableState<WikiRevealedTitle?>
) {
    delay(stage)
    revealedTitle.value = revealedTitle.value?.copy(leaving = true)
    delay(stage)
    revealedTitle.value = null
}
