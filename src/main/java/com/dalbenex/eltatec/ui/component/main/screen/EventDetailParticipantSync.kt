package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import com.dalbenex.eltatec.data.model.User
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

/**
 * 이벤트 참여자 목록 동기화: 사라진 항목은 제거 요청 후 퇴장 애니메이션, 신규 항목은 추가 후 등장 애니메이션.
 */
internal suspend fun syncParticipants(
    fresh: List<User>,
    animated: SnapshotStateList<AnimatedEventParticipant>
) {
    // With duplicate userCodes in fresh, associateBy keeps the last one.
    val freshKeys = fresh.associateBy { it.userCode }

    // 기존 항목 갱신 — freshKeys에 없는 항목은 제거 요청 후 exit 애니메이션 시작
    for (item in animated) {
        freshKeys[item.user.userCode]?.let { item.user = it }
        // This is reset on every pass, so an item that comes back in fresh loses its removal
        // request.
        val removalRequested = item.user.userCode !in freshKeys
        item.setRemovalRequested(removalRequested)
        item.visibility.targetState = !removalRequested

    }

    // 신규 항목 추가 — 비어있지 않을 때만 frame 대기
    val newOnes = fresh
        .filter { user -> animated.none { it.user.userCode == user.userCode } }
        .map { user -> AnimatedEventParticipant(user, false).also { animated.add(it) } }
    if (newOnes.isEmpty()) return
    // Waits one frame so new items compose with their initial state before the enter target is
    // set.
    withFrameNanos { }
    for (item in newOnes) {
        item.visibility.targetState = true
    }
}
