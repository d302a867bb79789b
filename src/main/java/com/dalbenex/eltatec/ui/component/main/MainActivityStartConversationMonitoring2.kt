package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 2초마다 볼륨과 유선 연결 상태를 채팅 코디네이터에 전달하는 폴링 루프 */
internal suspend fun MainActivity.pollConversationState(scope: CoroutineScope) {
    // Ends once the scope is cancelled; a cancelled delay also ends the loop.
    while (scope.isActive) {
        // Audio state is sent only while the sign is 1; otherwise this pass only waits.
        if (mainViewModel.frontLayerContentSign == 1) {
            chatCoordinator.updateVolumeState(getVolume(), checkIsWired())
        }
        // Fixed 2000 ms pause, so about 30 updates a minute at most.
        delay(2000)
    }
}
