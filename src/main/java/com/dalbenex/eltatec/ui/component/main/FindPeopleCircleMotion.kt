/*
 * Measures animation time that advances only while running is true. updateRunning stamps a start
 * time on resume and adds the active span to accumulatedNanos on pause. elapsedSeconds adds the
 * saved and current spans, and reset clears both and stops.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.max

class FindPeopleCircleMotion(
    private val now: () -> Long = System::nanoTime
) {
    var running by mutableStateOf(false)
        private set
    private var accumulatedNanos = 0L
    private var startNanos: Long? = null

    val elapsedSeconds: Float
        get() {
            // A negative clock difference counts as zero.
            val activeNanos = startNanos?.let { start ->
                max(now() - start, 0L)
            } ?: 0L
            // Example: 1_500_000_000 saved plus 500_000_000 active gives 2.0 seconds.
            return (accumulatedNanos + activeNanos) / 1_000_000_000f
        }

    fun reset() {
        running = false
        accumulatedNanos = 0L
        startNanos = null
    }

    fun updateRunning(shouldRun: Boolean) {
        if (running == shouldRun) return

        if (shouldRun) {
            startNanos = now()
        } else {
            startNanos?.let { start ->
                accumulatedNanos += max(now() - start, 0L)
            }
            startNanos = null
        }
        running = shouldRun
    }
}
