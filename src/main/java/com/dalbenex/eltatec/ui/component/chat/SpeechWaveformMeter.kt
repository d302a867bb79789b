package com.dalbenex.eltatec.ui.component.chat

class SpeechWaveformMeter(
    private val levelSource: () -> Any = ChatStateInitializer(7)
) {
    var level = 0.0

    fun jitter(): Double = levelSource() as Double

    companion object {
        // Bar heights when silent and at full level
        val RESTING = listOf(0.22, 0.32, 0.27, 0.20)
        val BAR_SCALES = listOf(0.75, 1.0, 0.90, 0.65)
    }
}
