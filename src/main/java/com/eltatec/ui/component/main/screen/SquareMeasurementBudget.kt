package com.eltatec.ui.component.main.screen

import kotlin.math.min

class SquareMeasurementBudget(
    val hasDeadline: Boolean = false,
    start: Long? = null,
    frameNanos: Long = 16_666_667L,
    nanoTime: () -> Long = System::nanoTime
) {
    val clock: () -> Long = nanoTime

    init {
        // The clock is read once when the budget is created.
        clock()
    }

    /**
     * With the default 16,666,667 ns frame the margin is 2,000,000 ns, so deadline = start +
     * 14,666,667. A null start gives no deadline.
     */
    val deadline: Long? = start?.let {
        it + (frameNanos - min(2_000_000L, frameNanos / 3))
    }

    /** True once the clock has passed the deadline; never without one. */
    fun isExhausted(): Boolean = deadline?.let { clock() >= it } ?: false
}
