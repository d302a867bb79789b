package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 플래닛 말풍선 마운트/열림 상태 묶음.
 *
 * [updateOpen] 은 open 값이 실제로 바뀔 때만 [revision] 을 증가시킨다.
 * open 이 true 이고 호출부가 마운트를 허용하면 [mounted] 를 true 로 세운다.
 */
internal class PlanetBubblePresentation {
    var mounted: Boolean by mutableStateOf(false)
        private set
    var open: Boolean by mutableStateOf(false)
        private set
    var revision: Long by mutableLongStateOf(0L)
        private set

    /**
     * 닫혀 있고, 대기를 시작한 revision([waitingSince])이 현재 값과 같으며, 마운트되어 있을 때만
     * 마운트를 해제한다. 그 사이 open 이 열렸다 다시 닫히면 revision 이 달라지므로 해제하지 않는다.
     */
    fun tryUnmount(waitingSince: Long): Boolean {
        // Example: closing at revision 4 starts a wait. Reopening makes it 5 and closing makes it
        // 6, so tryUnmount(4) returns false.
        val stale = !open && waitingSince == revision && mounted
        if (stale) {
            mounted = false
            return true
        }
        return false
    }

    fun updateOpen(newOpen: Boolean, shouldMount: Boolean) {
        // Repeating the same value keeps revision, so a pending unmount stays valid.
        if (open != newOpen) {
            revision += 1
        }
        open = newOpen
        // 열리고 호출부가 마운트를 허용할 때만 마운트를 세운다.
        if (newOpen && shouldMount) {
            // Closing never clears mounted. Only tryUnmount does.
            mounted = true
        }
    }
}
