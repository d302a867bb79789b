/*
 * Turns the speech snapshot flow into waveform bar levels. Any change to enabled or sessionId
 * restarts collection through collectLatest, which cancels the previous loop. While enabled, the
 * loop uses a fresh SpeechWaveformMeter and reads the current volume every 400 ms. It shapes and
 * smooths that volume into bar heights and publishes them only when they differ from the last list
 * sent. Disabling publishes null once, and only if something was published before.
 */
package com.dalbenex.eltatec.ui.component.chat

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlin.math.floor
import kotlin.math.pow

val callSpeechState = CallSpeechState()

suspend fun collectSpeechWaveform(
    state: StateFlow<CallSpeechSnapshot>,
    motionAllowed: () -> Boolean,
    onLevels: (List<Double>?) -> Unit,
) {
    var published: List<Double>? = null
    state.map { it.enabled to it.sessionId }
        .distinctUntilChanged()
        .collectLatest { (enabled, _) ->
            if (!enabled) {
                if (published != null) onLevels(null)
                published = null
                return@collectLatest
            }
            val meter = SpeechWaveformMeter()
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                // Resetting level to 0 makes smoothing restart from silence once motion is allowed
                // again.
                val levels = if (!motionAllowed()) {
                    meter.level = 0.0
                    SpeechWaveformMeter.RESTING
                } else {
                    val sound = state.value.volume
                    // Volume 85 gives (85 − 10) / 150 = 0.5, and 0.5^0.6 ≈ 0.66. A volume of 10 or
                    // less gives 0, and 160 or more gives 1.
                    var measured = sound.minus(10).toDouble().div(150).coerceIn(0.0, 1.0).pow(0.6)
                    // 音量上升时立即跟随，回落时平滑衰减
                    if (measured <= meter.level) measured = measured * 0.55 + meter.level * 0.45
                    meter.level = measured
                    // At or below 0.04, the resting shape is shown, so faint sound leaves the bars
                    // still.
                    if (measured > 0.04) {
                        SpeechWaveformMeter.RESTING.mapIndexed { index, base ->
                            val lift = SpeechWaveformMeter.BAR_SCALES[index] * ((1 - base) * meter.level)
                            // Jitter is clamped to 0.55–1, so each bar rises 55–100% of its lift
                            // above its base. Rounding example: 0.613 × 50 + 0.5 = 31.15, floored
                            // to 31, gives 0.62.
                            val value = meter.jitter().coerceIn(0.55, 1.0) * lift + base
                            // 取整到 1/50 精度
                            floor(value * 50 + 0.5) / 50
                        }
                    } else {
                        SpeechWaveformMeter.RESTING
                    }
                }
                if (levels != published) {
                    onLevels(levels)
                    published = levels
                }
                delay(400)
            }
        }
}
