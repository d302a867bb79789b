package com.dalbenex.eltatec.ui.component.debug

// Mode 0 matches frame samples, any other mode matches animation session windows,
// whose session id is at or below the threshold.
class SessionIdFilter(
    private val mode: Int,
    private val threshold: Long,
) : (Any) -> Boolean {
    /**
     * Casts without checking, so an item of the wrong type for the mode throws ClassCastException.
     */
    override fun invoke(item: Any): Boolean =
        when (mode) {
            0 -> (item as DebugFrameSample).animationSessionId <= threshold
            else -> (item as DebugAnimationSessionWindow).id <= threshold
        }
}
