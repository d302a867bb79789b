/*
 * Turns raw pointer deltas into vertical sheet drag amounts. Deltas accumulate until an axis
 * passes the slop, then the instance either locks into dragging or rejects for good. Nothing
 * resets either flag, so each gesture needs a new instance.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.sign

/**
 * 누적 이동량으로 세로 드래그를 touchSlop 기준으로 확정한다.
 * 가로 이동이 먼저 슬롭을 넘으면 이후 입력은 무시한다.
 */
internal class ChatSheetDragGesture(
    private val touchSlop: Float,
    private val enabled: Boolean,
) {
    private var totalOffset: Offset = Offset.Zero
    var dragging: Boolean = false
        private set
    private var rejected: Boolean = false

    fun onDrag(delta: Offset): Float? {
        if (!enabled || rejected) return null
        if (dragging) return delta.y

        totalOffset += delta
        if (abs(totalOffset.x) > touchSlop && abs(totalOffset.x) > abs(totalOffset.y)) {
            rejected = true
            return null
        }
        if (abs(totalOffset.y) <= touchSlop || abs(totalOffset.y) < abs(totalOffset.x)) return null

        dragging = true
        // Removes the slop in the drag direction so movement starts from zero: with slop 8 and
        // total y -20, this returns -12.
        return totalOffset.y - totalOffset.y.sign * touchSlop
    }
}
