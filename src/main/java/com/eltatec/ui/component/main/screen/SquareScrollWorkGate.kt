package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 상호작용 소유자가 있는 동안, 그리고 소유자 변경 직후 잠시 동안 준비/복귀 작업을 보류한다.
 */
class SquareScrollWorkGate(
    private val nanoTime: () -> Long = System::nanoTime,
) {
    // 상호작용 소유자들. 비어 있지 않으면 작업 보류.
    private val owners = LinkedHashSet<Any>()
    private val busy = mutableStateOf(false)
    private val readyAt = mutableLongStateOf(0L)
    private val prepareAt = mutableLongStateOf(0L)

    fun setOwnerActive(owner: Any, active: Boolean) {
        // Adding an owner twice or removing an absent one changes nothing and moves no deadline.
        val changed = if (active) owners.add(owner) else owners.remove(owner)
        if (changed) {
            busy.value = owners.isNotEmpty()
            if (active) {
                // 소유자가 추가되면 준비 작업을 최소 48 ms 뒤로 미룬다.
                prepareAt.longValue = maxOf(prepareAt.longValue, nanoTime() + 48L * 1_000_000L)
            }
            if (!isBusy) {
                // 모든 소유자가 빠지면 복귀를 최소 120 ms 뒤로 미룬다.
                readyAt.longValue = maxOf(
                    readyAt.longValue,
                    nanoTime() + 120L * 1_000_000L,
                )
            }
        }
    }

    val isBusy: Boolean get() = busy.value

    /** A touch defers preparation as a new owner does, by at least 48 ms. */
    fun onUserTouch() {
        prepareAt.longValue = maxOf(prepareAt.longValue, nanoTime() + 48L * 1_000_000L)
    }

    fun extendDeadlines(millis: Long) {
        // Deadlines only ever move later; a shorter extension never shortens them.
        readyAt.longValue = maxOf(readyAt.longValue, nanoTime() + millis * 1_000_000L)
        prepareAt.longValue = maxOf(prepareAt.longValue, nanoTime() + millis * 1_000_000L)
    }

    /**
     * Rounds up to whole milliseconds, so 1 ns left returns 1 and only a passed deadline returns
     * 0.
     */
    fun preparationRemainingMillis(): Long =
        ((prepareAt.longValue - nanoTime()).coerceAtLeast(0L) + 999_999L) / 1_000_000L

    fun readyRemainingMillis(): Long =
        ((readyAt.longValue - nanoTime()).coerceAtLeast(0L) + 999_999L) / 1_000_000L

    suspend fun awaitPreparationReady() {
        while (true) {
            val remaining = preparationRemainingMillis()
            if (remaining == 0L) break
            delay(remaining)
        }
    }

    /** Waits only until no owner holds the gate, without the settle delay of [awaitReady]. */
    suspend fun awaitIdle() {
        snapshotFlow { isBusy }.first { !it }
    }

    suspend fun awaitReady() {
        while (true) {
            // Waits out busy first, then the 120 ms delay; both are rechecked since an owner may
            // arrive during the delay.
            snapshotFlow { isBusy }.first { !it }
            val remaining = readyRemainingMillis()
            if (remaining > 0L) delay(remaining)
            if (!isBusy && readyRemainingMillis() == 0L) break
        }
    }
}
